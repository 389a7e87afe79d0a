/*
 * Specialises the list handler so Gson parses the response array into VideoObject elements, each
 * decoded before onSuccess receives the list.
 */
package cn.renrador.client.handler;

import cn.renrador.model.VideoObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class GetVideoListHandler<C> extends GetListHandler<VideoObject, C> {

    public GetVideoListHandler(C target) {
        super(target);
    }

    @Override
    protected Type getListType() {
        return new TypeToken<List<VideoObject>>() {
        }.getType();
    }
}
