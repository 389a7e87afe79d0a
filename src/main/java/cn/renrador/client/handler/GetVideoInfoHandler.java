/*
 * Specialises the object handler so the response JSON is parsed into a single VideoObject and then
 * checked for error codes.
 */
package cn.renrador.client.handler;

import cn.renrador.model.VideoObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class GetVideoInfoHandler<C> extends GetObjectHandler<VideoObject, C> {

    public GetVideoInfoHandler(C target) {
        super(target);
    }

    @Override
    protected Type getObjectType() {
        return new TypeToken<VideoObject>() {
        }.getType();
    }
}
