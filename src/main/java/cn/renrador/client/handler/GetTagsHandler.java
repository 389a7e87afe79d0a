/*
 * Specialises the list handler so Gson parses the response array into TagObject elements, each of
 * which is decoded before onSuccess.
 */
package cn.renrador.client.handler;

import cn.renrador.model.TagObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class GetTagsHandler<C> extends GetListHandler<TagObject, C> {

    public GetTagsHandler(C target) {
        super(target);
    }

    @Override
    protected Type getListType() {
        return new TypeToken<List<TagObject>>() {
        }.getType();
    }
}
