/*
 * Starts a client's initialisation in the background and lets callers wait for its outcome. The
 * constructor copies the base info and submits an init task to the shared executor, keeping its
 * Future. isInitialized later blocks on that Future.
 */
package app.grs;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import query.GrsUrlQuery;
import server.GrsServerRequester;
import storage.GrsCache;
import storage.GrsRequestConfig;

public class GrsClientImpl {
    /**
     * Unbounded cached thread pool shared by every client; GrsServerRequester.submitRequest also
     * runs its requests here.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    // elapsedRealtime of the last clean-up of stored replies
    public static long lastClearTime;

    public Context context;
    public GrsBaseInfo baseInfo;
    public Future pendingCallback;
    public GrsServerRequester requester;
    public GrsRequestConfig configPrefs;
    public GrsRequestConfig servicesPrefs;
    public GrsCache cache;
    public GrsUrlQuery urlQuery;

    /**
     * Leaves pendingCallback null, so isInitialized returns false at once.
     */
    public GrsClientImpl() {
    }

    public GrsClientImpl(Context context, GrsBaseInfo baseInfo) {
        this.context = context;
        // Works on a copy, so later changes to the caller's object don't reach the init task.
        this.baseInfo = baseInfo.copy();
        pendingCallback = executor.submit(new GrsInitTask(this, context, this.baseInfo));
    }

    // Waits, bounded, for the init task.
    public boolean isInitialized() {
        try {
            // Only a Boolean.TRUE result counts; a timeout, interruption or exception in the task
            // is caught below and gives false, and each call can block up to 30 seconds while the
            // task runs.
            return pendingCallback != null && Boolean.TRUE.equals(pendingCallback.get(30, TimeUnit.SECONDS));
        } catch (Exception e) {
            Logger.w("GrsClientImpl", "grs init task failed.", e);
            return false;
        }
    }
}
