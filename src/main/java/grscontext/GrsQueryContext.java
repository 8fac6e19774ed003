/*
 * Implements the listener passed to GrsServerRequester.request for a one-URL query. onStart does
 * nothing, and onResult ends the query with one callback call. Its public fields are read only in
 * onResult, so they must be set before the request finishes.
 */
package grscontext;

import android.content.Context;
import android.text.TextUtils;

import app.grs.ConfigLoadListener;
import app.grs.local.LocalAddressManager;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.IQueryUrlCallBack;

import query.GrsUrlQuery;
import server.GrsResponse;
import storage.GrsCache;

// The listener that answers one URL: the server's, else the cached one, else the route files'.
public class GrsQueryContext implements ConfigLoadListener {
    public String serviceName;
    public String key;
    public IQueryUrlCallBack callback;
    public String cachedUrl;
    public Context context;
    public GrsBaseInfo baseInfo;
    public GrsCache cache;

    /**
     * Ignores its argument and leaves every field null.
     */
    public GrsQueryContext(int ignored) {
    }

    @Override
    public void onResult(GrsResponse grsResponse) {
        // An empty or unparsable body gives an empty map, so url is null and the cached URL is
        // tried next.
        String url = (String) GrsUrlQuery.parseServiceUrls(grsResponse.body, serviceName).get(key);
        if (TextUtils.isEmpty(url)) {
            url = cachedUrl;
        }
        if (TextUtils.isEmpty(url)) {
            // Needs a LocalAddressManager stored for this package name.
            url = LocalAddressManager.getInstance(context.getPackageName()).getUrl(context, cache, baseInfo, serviceName, key);
        }
        if (TextUtils.isEmpty(url)) {
            Logger.i("a", "ayncGetGrsUrl: no url for [%s][%s]", serviceName, key);
            // -5 is reported when neither the server, the cache nor the route files give a URL.
            callback.onCallBackFail(-5);
            return;
        }
        callback.onCallBackSuccess(url);
    }

    @Override
    public void onStart() {
    }
}
