/*
 * Turns a finished HTTP message into a typed list for the caller. Http posts the response text;
 * this handler parses it with Gson into the type from getListType, decodes each element and
 * reports onSuccess or onFailure, and HttpHandler then runs onFinish. Subclasses only supply the
 * element type, and the list is handed over whatever codes its elements carry.
 */
package cn.renrador.client.handler;

import android.os.Message;

import cn.renrador.client.util.Http;
import cn.renrador.model.HttpResponseObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class GetListHandler<T, C> extends HttpHandler<C> {
    protected final Type mListType;

    /**
     * getListType is called from this constructor, before any subclass fields are set, so
     * overrides must return a constant type.
     */
    public GetListHandler(C target) {
        super(target);
        mListType = getListType();
    }

    public abstract void onSuccess(C target, List<T> list);

    public abstract void onFailure(C target, int status);

    protected Type getListType() {
        return new TypeToken<List<Object>>() {
        }.getType();
    }

    @Override
    public void handleMessage(Message msg) {
        // If the target has been collected the method returns here, so neither the result
        // callbacks nor onFinish run.
        C target = getTarget();
        if (target == null) return;
        switch (msg.what) {
            case Http.MESSAGE_WHAT_OK: {
                boolean isSuccess = false;
                String jsonData = msg.obj.toString();
                if (jsonData != null && !jsonData.isEmpty()) {
                    List<T> list = null;
                    try {
                        list = new Gson().fromJson(jsonData, mListType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty JSON array still counts as success and gives onSuccess an empty
                    // list. A blank body or a parse failure ends in onFailure with status 0.
                    if (list != null) {
                        isSuccess = true;
                        // Decoding stops at the first element that is not an HttpResponseObject,
                        // and under the default List<Object> type no element is one. onSuccess
                        // still gets the list.
                        for (T obj : list) {
                            try {
                                ((HttpResponseObject) obj).decodeString();
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        onSuccess(target, list);
                    }
                }
                if (!isSuccess) {
                    onFailure(target, 0);
                }
            }
            break;
            case Http.MESSAGE_WHAT_ERROR:
                onFailure(target, 0);
                break;
        }
        super.handleMessage(msg);
    }

}
