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
                    ResultObject status = null;
                    try {
                        status = new Gson().fromJson(jsonData, ResultObject.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (status != null) {
                        if (status.error < 0) {
                            onFailure(target, status.error);
                            break;
                        } else if (status.status < 0) {
                            onFailure(target, status.status);
                            break;
                        }
                        if (status.error > 0) {
                            onSuccess(target, status.error);
                            break;
                        } else if (status.status > 0) {
                            onSuccess(target, status.status);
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
