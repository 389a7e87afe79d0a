/*
 * Interprets responses that carry only result codes. The body is parsed as a ResultObject, and the
 * first nonzero value of error and status, with negatives checked before positives, is passed to
 * onFailure or onSuccess.
 */
package cn.renrador.client.handler;

import android.os.Message;

import cn.renrador.client.util.Http;
import cn.renrador.model.ResultObject;
import cn.renrador.utils.StringUtil;

import com.google.gson.Gson;

public abstract class GetResponseStatusHandler<C> extends HttpHandler<C> {

    public GetResponseStatusHandler(C target) {
        super(target);
    }

    public abstract void onSuccess(C target, int status);

    public abstract void onFailure(C target, int status);

    @Override
    public void handleMessage(Message msg) {
        C target = getTarget();
        if (target == null) return;
        switch (msg.what) {
            case Http.MESSAGE_WHAT_OK: {
                String jsonData = msg.obj.toString();
                if (StringUtil.isNotEmpty(jsonData)) {
                    ResultObject result = null;
                    try {
                        result = new Gson().fromJson(jsonData, ResultObject.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result != null) {
                        // Negatives win over positives: {error:-1001, status:1} fails with -1001,
                        // while {error:0, status:1} succeeds with 1. Each break leaves the whole
                        // switch, so the fallback onFailure(target, 0) runs only when both fields
                        // are zero or parsing failed.
                        if (result.error < 0) {
                            onFailure(target, result.error);
                            break;
                        } else if (result.status < 0) {
                            onFailure(target, result.status);
                            break;
                        }
                        if (result.error > 0) {
                            onSuccess(target, result.error);
                            break;
                        } else if (result.status > 0) {
                            onSuccess(target, result.status);
                            break;
                        }
                    }
                }
                onFailure(target, 0);
            }
            break;
            case Http.MESSAGE_WHAT_ERROR:
                onFailure(target, 0);
                break;
        }
        super.handleMessage(msg);
    }

}
