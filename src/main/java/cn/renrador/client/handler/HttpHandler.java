/*
 * Base class for the response handlers. It holds its target only weakly, so a pending HTTP reply
 * does not keep that object alive, and after the subclass has reported the result it calls
 * onFinish.
 */
package cn.renrador.client.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Note: This class must be put into an object that will be garbage collected
 * when handler object will be garbage collected.
 */
public abstract class HttpHandler<C> extends Handler {
    protected WeakReference<C> mObject;

    public abstract void onFinish(C target);

    /**
     * The implicit no-argument Handler constructor binds to the creating thread's Looper, so
     * construct this on a Looper thread; messages are then handled there.
     */
    public HttpHandler(C target) {
        mObject = new WeakReference<C>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        onFinish(getTarget());
    }

    protected C getTarget() {
        if (mObject != null && mObject.get() != null) {
            return mObject.get();
        }
        return null;
    }
}
