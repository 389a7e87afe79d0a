/*
 * Parses a finished HTTP response into one object of the type from getObjectType and sorts it into
 * success or failure by its error and status fields. On success decodeString runs and onSuccess
 * gets the object. Every other outcome calls onFailure with a code, and HttpHandler then runs
 * onFinish.
 */
package cn.renrador.client.handler;

import android.os.Message;

import cn.renrador.client.util.Http;
import cn.renrador.model.HttpResponseObject;
import cn.renrador.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class GetObjectHandler<T, C> extends HttpHandler<C> {

    protected final Type mType;

    public GetObjectHandler(C target) {
        super(target);
        mType = getObjectType();
    }

    public abstract void onSuccess(C target, T t);

    public abstract void onFailure(C target, int status);

    protected Type getObjectType() {
        return new TypeToken<Object>() {
        }.getType();
    }

    @Override
    public void handleMessage(Message msg) {
        C target = getTarget();
        if (target == null) return;
        switch (msg.what) {
            case Http.MESSAGE_WHAT_OK: {
                // Outcome codes: 0 means a blank or unparsable body, -1 means the parsed object is
                // not an HttpResponseObject, and any other negative is the server's own code. 1
                // marks success, so the onFailure check below is skipped.
                int status = 0;
                String jsonData = msg.obj.toString();
                if (StringUtil.isNotEmpty(jsonData)) {
                    T obj = null;
                    try {
                        obj = new Gson().fromJson(jsonData, mType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (obj != null) {
                        HttpResponseObject response = null;
                        try {
                            response = (HttpResponseObject) obj;
                            // error takes precedence over status: {error:-1001, status:-2003}
                            // reports -1001, and {error:0, status:-2003} reports -2003.
                            // Non-negative values in both give 0, which means success.
                            status = response.error < 0 ? response.error : (response.status < 0 ? response.status : 0);
                        } catch (ClassCastException e) {
                            status = -1;
                            e.printStackTrace();
                        }
                        if (status == 0) {
                            status = 1;
                            response.decodeString();
                            onSuccess(target, obj);
                        }
                    }
                }
                if (status <= 0) {
                    onFailure(target, status);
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
