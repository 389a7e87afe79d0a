/*
 * Specialises the list handler for comments: its type token makes Gson build each array element as
 * a CommentObject before that element is decoded.
 */
package cn.renrador.client.handler;

import cn.renrador.model.CommentObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class GetCommentListHandler<C> extends GetListHandler<CommentObject, C> {

    public GetCommentListHandler(C target) {
        super(target);
    }

    @Override
    protected Type getListType() {
        return new TypeToken<List<CommentObject>>() {
        }.getType();
    }
}
