/*
 * Specialises the object handler for the home screen response, giving Gson the HomeInfoObject type
 * to parse the JSON into.
 */
package cn.renrador.client.handler;

import cn.renrador.model.HomeInfoObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class GetHomeInfoHandler<C> extends GetObjectHandler<HomeInfoObject, C> {

    public GetHomeInfoHandler(C target) {
        super(target);
    }

    @Override
    protected Type getObjectType() {
        return new TypeToken<HomeInfoObject>() {
        }.getType();
    }
}
