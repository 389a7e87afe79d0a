/*
 * Base class holding a shared Gson and the thread pool that every request class submits its
 * network calls to.
 */
package cn.renrador.client;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonClient {
    protected static final Gson GSON = new Gson();

    private static ExecutorService mExecutor;

    protected static ExecutorService getExecutor() {
        // A shut-down pool is replaced, so a usable one is always returned; three calls run at
        // once and others queue.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newFixedThreadPool(3);
        }
        return mExecutor;
    }
}
