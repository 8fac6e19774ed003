/*
 * Queues every value the URL and URLs callbacks receive, so a test can wait for them one by one,
 * and offers two static helpers: reset, run before each test, and info, which builds the base info
 * the tests use.
 */
package grs;

import app.grs.GrsClientImpl;
import app.grs.GrsClientManager;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.IQueryUrlCallBack;
import com.huawei.hms.framework.network.grs.IQueryUrlsCallBack;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import storage.GrsCache;

// Collects what the app's callbacks are given.
class Results extends LinkedBlockingQueue implements IQueryUrlCallBack, IQueryUrlsCallBack {
    public void onCallBackSuccess(String url) {
        add(url);
    }

    public void onCallBackSuccess(Map urls) {
        add(urls);
    }

    public void onCallBackFail(int code) {
        // The code is boxed to Integer, so assertEquals(-5, next()) compares equal objects.
        add(code);
    }

    Object next() throws InterruptedException {
        // Gives null after ten seconds with no callback, so a missing callback fails the assertion
        // instead of hanging the test.
        return poll(10, TimeUnit.SECONDS);
    }

    // Waits for the clients' init tasks, then drops the clients and the cached URLs that outlive a test.
    static void reset() {
        GrsClientManager.clients.values().forEach(impl -> ((GrsClientImpl) impl).isInitialized());
        GrsClientManager.clients.clear();
        // The URL cache is static, so without clearing it a URL stored in one test would answer
        // the next.
        GrsCache.urlCache.clear();
    }

    static GrsBaseInfo info(String serCountry, String regCountry) {
        GrsBaseInfo info = new GrsBaseInfo();
        info.appName = "demoapp";
        info.serCountry = serCountry;
        info.regCountry = regCountry;
        // issueCountry always copies serCountry, and queryTimeout is 2 unless a test changes it.
        info.issueCountry = serCountry;
        info.queryTimeout = 2;
        return info;
    }
}
