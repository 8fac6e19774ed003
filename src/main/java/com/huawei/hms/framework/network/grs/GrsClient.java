/*
 * Resolves service URLs by service name and key, either asynchronously through callbacks or
 * synchronously by return value, and lets callers clear or expire the stored results. The
 * constructor shares one GrsClientImpl per package name and GrsBaseInfo unique code through
 * GrsClientManager.clients, under GrsClientManager.lock. Each query first asks the impl's
 * GrsUrlQuery for stored URLs, passing a QueryStatus that the lookup updates. A state of 1 means
 * the stored value answers the query. Otherwise the async methods hand the work to the
 * GrsServerRequester, and the sync methods query the server and then fall back to the stored value
 * or the local JSON file. clearSp and forceExpire remove entries keyed by getGrsParasKey from
 * preferences, the in-memory caches and the requester.
 */
package com.huawei.hms.framework.network.grs;

import request.GrsRequestTask;

import query.GrsUrlQuery;

import grsstatus.QueryStatus;

import app.grs.GrsClientImpl;
import app.grs.GrsClientManager;

import storage.GrsCache;
import storage.GrsRequestConfig;

import android.content.Context;
import android.text.TextUtils;

import app.grs.local.LocalAddressManager;

import server.GrsServerRequester;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import keys.GrsKeyBuilder;

import grscontext.GrsQueryContext;

import org.json.JSONObject;

/**
 * Each instance only holds a possibly shared GrsClientImpl and a timeout. Every public method
 * returns early, with an error code, an empty value or false, when the impl is missing or not yet
 * initialized.
 */
public class GrsClient {

    private static final String TAG = "c";

    private static final String EMPTY_STRING = "";

    /**
     * This impl can be shared with other GrsClient objects built with the same package name and
     * unique code, so clearSp or forceExpire through one client affects them all.
     */
    private final GrsClientImpl grsClientGlobal;

    /**
     * Read once in the constructor and passed unchanged to every server request made by this
     * instance.
     */
    private int queryTimeout;

    public GrsClient(Context ctx, GrsBaseInfo grsBaseInfo) {
        // check the invalid params for null.
        if (ctx == null || grsBaseInfo == null) {
            throw new NullPointerException("invalid init params for "
                    + "context is null or GrsBaseInfo instance is null Object.");
        }

        GrsClientImpl grsClientImpl;
        // The lookup and put on the shared map happen under one lock so that two threads building
        // the same key cannot both create and store separate impls.
        synchronized (GrsClientManager.lock) {
            int grsBaseInfoIdentifierCode = grsBaseInfo.uniqueCode();
            // The map key is the package name with the unique code appended, so package "pkg" and
            // code 42 give "pkg42".
            grsClientImpl =
                    (GrsClientImpl) GrsClientManager.clients.get(ctx.getPackageName() + grsBaseInfoIdentifierCode);
            if (grsClientImpl == null) {
                Logger.i("GrsClientManager", "grsClientImpl == null, and new GrsClientImpl");
                GrsClientImpl grsClientImplTemp = new GrsClientImpl(ctx, grsBaseInfo);

                GrsClientManager.clients.put(
                        ctx.getPackageName() + grsBaseInfoIdentifierCode,
                        grsClientImplTemp);
                grsClientImpl = grsClientImplTemp;
            } else {
                // the cached client is reused only if the whole GrsBaseInfo matches
                GrsClientImpl grsClientImplTemp = new GrsClientImpl();
                grsClientImplTemp.pendingCallback = null;
                try {
                    // Cloning is tried first, and copy() is the fallback when cloning is not
                    // supported.
                    grsClientImplTemp.baseInfo = grsBaseInfo.clone();
                } catch (CloneNotSupportedException e) {
                    Logger.w(TAG, "GrsClient catch CloneNotSupportedException", e);
                    grsClientImplTemp.baseInfo = grsBaseInfo.copy();
                }

                // A cached impl with the same key is kept only when the full GrsBaseInfo compares
                // equal. Otherwise it is replaced.
                boolean isEqual =
                        (grsClientImpl == grsClientImplTemp)
                                ? true
                                : grsClientImpl.baseInfo.compare(grsClientImplTemp.baseInfo);

                if (!isEqual) {
                    Logger.i(
                            "GrsClientManager",
                            "The app_name, ser_country, reg_country and issue_country is equal, but other not.");
                    // The replacement overwrites the map entry. GrsClient objects that already
                    // hold the old impl keep using it.
                    GrsClientImpl grsClientImplNew = new GrsClientImpl(ctx, grsBaseInfo);
                    GrsClientManager.clients.put(
                            ctx.getPackageName() + grsBaseInfoIdentifierCode,
                            grsClientImplNew);
                    grsClientImpl = grsClientImplNew;
                }
            }
        }
        grsClientGlobal = grsClientImpl;
        queryTimeout = grsBaseInfo.getQueryTimeout();
    }

    /**
     * The checks run in order: missing impl gives -8, a null callback only logs, a null baseInfo,
     * service or key gives -6, and an uninitialized impl gives -7. Only then are the stored URLs
     * consulted.
     */
    public void ayncGetGrsUrl(String serviceName, String key, IQueryUrlCallBack callBack) {
        if (grsClientGlobal == null) {
            callBack.onCallBackFail(-8);
            return;
        }
        int rcvQueryTimeout = queryTimeout;
        if (callBack == null) {
            Logger.w(TAG, "IQueryUrlCallBack is must not null for process continue.");
            return;
        }
        if (grsClientGlobal.baseInfo == null || serviceName == null || key == null) {
            callBack.onCallBackFail(-6);
            return;
        }
        if (!grsClientGlobal.isInitialized()) {
            Logger.i(TAG, "grs init task has not completed.");
            callBack.onCallBackFail(-7);
            return;
        }
        GrsUrlQuery urlQuery = grsClientGlobal.urlQuery;
        // The status starts at state 2 and is updated by getServiceUrls. Only state 1 lets the
        // stored value answer without a server request.
        QueryStatus status = new QueryStatus(2, false);
        Context context = grsClientGlobal.context;
        // The lookup returns every URL for the service, and the key selects one. The result is
        // null when the key is absent.
        String cachedUrl = (String) urlQuery.getServiceUrls(serviceName, status, context).get(key);
        // state 1: the cached result is still valid
        if (status.state == 1) {
            // A stored result that is still valid but has no URL for this key fails with -5 and
            // never reaches the server.
            if (TextUtils.isEmpty(cachedUrl)) {
                Logger.i("a", "GrsClientManager.ayncGetGrsUrl\uff1aReturn [%s][%s] Url is Empty", serviceName,
                        key);
                callBack.onCallBackFail(-5);
                return;
            }
            Logger.i("a", "GrsClientManager.ayncGetGrsUrl\uff1aReturn [%s][%s] Url: %s", serviceName, key,
                    StringUtils.anonymizeMessage(cachedUrl));
            callBack.onCallBackSuccess(cachedUrl);
            return;
        }
        GrsBaseInfo baseInfo;
        // On a non-valid state, the query context carries the callback together with the possibly
        // stale stored URL. This method does not call the callback itself on this path.
        GrsRequestTask requestTask = new GrsRequestTask(context, baseInfo = (GrsBaseInfo) urlQuery.baseInfo);
        GrsQueryContext queryContext = new GrsQueryContext(0);
        queryContext.serviceName = serviceName;
        queryContext.key = key;
        queryContext.callback = callBack;
        queryContext.cachedUrl = cachedUrl;
        queryContext.context = context;
        queryContext.baseInfo = baseInfo;
        queryContext.cache = (GrsCache) urlQuery.cache;
        GrsRequestConfig requestConfig = (GrsRequestConfig) urlQuery.config;
        ((GrsServerRequester) urlQuery.requester).submitRequest(requestTask, queryContext, serviceName,
                requestConfig, rcvQueryTimeout);
    }

    /**
     * This method follows the same check order and codes as ayncGetGrsUrl, without a key, and
     * returns the whole service map instead of one URL.
     */
    public void ayncGetGrsUrls(String serviceName, IQueryUrlsCallBack urlsCallBack) {
        if (grsClientGlobal == null) {
            urlsCallBack.onCallBackFail(-8);
            return;
        }
        int rcvQueryTimeout = queryTimeout;
        if (urlsCallBack == null) {
            Logger.w(TAG, "IQueryUrlsCallBack is must not null for process continue.");
            return;
        }
        if (grsClientGlobal.baseInfo == null || serviceName == null) {
            urlsCallBack.onCallBackFail(-6);
            return;
        }
        if (!grsClientGlobal.isInitialized()) {
            Logger.i(TAG, "grs init task has not completed.");
            urlsCallBack.onCallBackFail(-7);
            return;
        }
        GrsUrlQuery urlQuery = grsClientGlobal.urlQuery;
        QueryStatus status = new QueryStatus(2, false);
        Context context = grsClientGlobal.context;
        Map urls = urlQuery.getServiceUrls(serviceName, status, context);
        // state 1: the cached result is still valid
        if (status.state == 1) {
            // A valid but empty map fails with -5 instead of asking the server.
            if (urls.isEmpty()) {
                Logger.i("a", "GrsClientManager.ayncGetGrsUrls\uff1aReturn [%s] Urls is Empty", serviceName);
                urlsCallBack.onCallBackFail(-5);
                return;
            }
            Logger.i("a", "GrsClientManager.ayncGetGrsUrls\uff1aReturn [%s] Urls: %s", serviceName,
                    StringUtils.anonymizeMessage(new JSONObject(urls).toString()));
            Logger.i("a", "ayncGetGrsUrls: %s",
                    StringUtils.anonymizeMessage(new JSONObject(urls).toString()));
            urlsCallBack.onCallBackSuccess(urls);
            return;
        }
        GrsRequestTask requestTask = new GrsRequestTask(context, (GrsBaseInfo) urlQuery.baseInfo);
        // The second task carries the service name, the stored map and the callback, and it is
        // submitted with the request task.
        GrsRequestTask urlsTask = new GrsRequestTask(16);
        urlsTask.serviceName = serviceName;
        urlsTask.cachedUrls = urls;
        urlsTask.callback = urlsCallBack;
        GrsRequestConfig requestConfig = (GrsRequestConfig) urlQuery.config;
        ((GrsServerRequester) urlQuery.requester).submitRequest(requestTask, urlsTask, serviceName, requestConfig,
                rcvQueryTimeout);
    }

    /**
     * Silently does nothing when there is no impl or it is not initialized. For a parameter key
     * "K", it removes "K", "KETag" and "Ktime" from the preferences, then drops "K" from the
     * requester's cache.
     */
    public void clearSp() {
        if (grsClientGlobal == null) {
            return;
        }
        if (!grsClientGlobal.isInitialized()) {
            return;
        }

        // Both flags true yield the same key that forceExpire builds, so the two methods act on
        // the same entries.
        String grsParamKey =
                grsClientGlobal.baseInfo.getGrsParasKey(true, true, grsClientGlobal.context);
        String eTagKey = grsParamKey + "ETag";
        String expireKey = grsParamKey + "time";

        grsClientGlobal.configPrefs.remove(grsParamKey);

        grsClientGlobal.configPrefs.remove(expireKey);

        grsClientGlobal.configPrefs.remove(eTagKey);

        grsClientGlobal.requester.removeCache(grsParamKey);
    }

    /**
     * Returns false, changing nothing, when the impl is missing or uninitialized or when its
     * baseInfo or context is null. Otherwise it returns true after updating every store.
     */
    public boolean forceExpire() {
        if (grsClientGlobal == null) {
            return false;
        }
        if (!grsClientGlobal.isInitialized()) {
            return false;
        }
        GrsBaseInfo grsBaseInfo = grsClientGlobal.baseInfo;
        Context context = grsClientGlobal.context;
        if (grsBaseInfo == null || context == null) {
            return false;
        }
        GrsCache cache = grsClientGlobal.cache;
        String grsParamKey = grsBaseInfo.getGrsParasKey(true, true, context);
        String expireKey = GrsKeyBuilder.concat(grsParamKey, "time");
        // Writing "0" as the stored expiry keeps the preference entry but records an expiry time
        // of zero instead of removing it.
        cache.configPrefs.put(expireKey, "0");
        cache.expireTimes.remove(grsParamKey + "time");
        // urlCache is a static map, so removing the key here affects every GrsCache instance.
        ConcurrentHashMap cachedUrls = GrsCache.urlCache;
        cachedUrls.remove(grsParamKey);
        Logger.d("a", "Cache size is: " + cachedUrls.size());
        cache.requester.removeCache(grsParamKey);
        return true;
    }

    /**
     * Returns "" when there is no impl. It returns null for null parameters or an uninitialized
     * impl.
     */
    public String synGetGrsUrl(String serviceName, String key) {
        if (grsClientGlobal == null) {
            return EMPTY_STRING;
        }
        int tempQueryTimeout = queryTimeout;
        String url = null;
        if (grsClientGlobal.baseInfo != null && serviceName != null && key != null) {
            if (grsClientGlobal.isInitialized()) {
                GrsUrlQuery urlQuery = grsClientGlobal.urlQuery;
                QueryStatus status = new QueryStatus(2, false);
                Context context = grsClientGlobal.context;
                String cachedUrl = (String) urlQuery.getServiceUrls(serviceName, status, context).get(key);
                // A valid, non-empty stored URL is used as is. Any other case goes to the server
                // with this instance's timeout.
                if (status.state == 1 && !TextUtils.isEmpty(cachedUrl)) {
                    Logger.i("a", "GrsClientManager.synGetGrsUrl: Return [%s][%s] Url: %s", serviceName,
                            key, StringUtils.anonymizeMessage(cachedUrl));
                } else {
                    String serverResponse = urlQuery.requestFromServer(context, tempQueryTimeout, serviceName);
                    url = (String) GrsUrlQuery.parseServiceUrls(serverResponse, serviceName).get(key);
                    // A non-empty URL from the server is returned at once and takes priority over
                    // any stored value.
                    if (!TextUtils.isEmpty(url)) {
                        Logger.i("a",
                                "GrsClientManager.synGetGrsUrl: Get URL from Current Called GRS Server, Return [%s][%s] Url: %s",
                                serviceName, key, StringUtils.anonymizeMessage(url));
                        return url;
                    }
                    // The local JSON file is consulted only when the stale stored URL is also
                    // empty. A non-empty server response without this key is logged as a
                    // configuration error first.
                    if (TextUtils.isEmpty(cachedUrl)) {
                        if (!TextUtils.isEmpty(serverResponse)) {
                            Logger.e("a", "The serviceName[%s][%s] is not configured on the GRS server.",
                                    serviceName, key);
                        }
                        Logger.i("a", "GrsClientManager.synGetGrsUrl: Get URL from Local JSON File.");
                        cachedUrl = LocalAddressManager.getInstance(context.getPackageName()).getUrl(context,
                                (GrsCache) urlQuery.cache, (GrsBaseInfo) urlQuery.baseInfo, serviceName, key);
                        if (cachedUrl == null || cachedUrl.isEmpty()) {
                            Logger.e("a",
                                    "The serviceName[%s][%s] is not configured in the JSON configuration files to reveal all the details",
                                    serviceName, key);
                        }
                    }
                    Logger.i("a", "GrsClientManager.synGetGrsUrl: Return [%s][%s] Url: %s", serviceName,
                            key, StringUtils.anonymizeMessage(cachedUrl));
                }
                // The result is the valid stored URL, the stale stored URL or the local file's
                // value, and the local file's value may be null or empty.
                url = cachedUrl;
            }
        } else {
            Logger.w(TAG, "invalid para!");
        }
        return url;
    }

    /**
     * Returns an empty HashMap when there is no impl, for a null service name, or for an
     * uninitialized impl. Otherwise the order is: valid non-empty stored map, then server map,
     * then stale stored map, then local JSON.
     */
    public Map<String, String> synGetGrsUrls(String serviceName) {
        if (grsClientGlobal == null) {
            return new HashMap<>();
        }
        int tempQueryTimeout = queryTimeout;
        Map returnUrls;
        if (grsClientGlobal.baseInfo != null && serviceName != null) {
            if (grsClientGlobal.isInitialized()) {
                GrsUrlQuery urlQuery = grsClientGlobal.urlQuery;
                QueryStatus status = new QueryStatus(2, false);
                Context context = grsClientGlobal.context;
                returnUrls = urlQuery.getServiceUrls(serviceName, status, context);
                if (status.state == 1 && !returnUrls.isEmpty()) {
                    Logger.i("a", "Return [%s] Urls: %s", serviceName,
                            StringUtils.anonymizeMessage(new JSONObject(returnUrls).toString()));
                } else {
                    String serverResponse = urlQuery.requestFromServer(context, tempQueryTimeout, serviceName);
                    HashMap serverUrls = GrsUrlQuery.parseServiceUrls(serverResponse, serviceName);
                    if (!serverUrls.isEmpty()) {
                        Logger.i("a",
                                "GrsClientManager.synGetGrsUrls: Get URL from Current Called GRS Server Return [%s] Urls: %s",
                                serviceName, StringUtils.anonymizeMessage(new JSONObject(serverUrls).toString()));
                        // A non-empty server map replaces the stored map entirely. Entries are not
                        // merged.
                        returnUrls = serverUrls;
                    } else {
                        if (returnUrls.isEmpty()) {
                            if (!TextUtils.isEmpty(serverResponse)) {
                                Logger.e("a", "The serviceName[%s] is not configured on the GRS server.",
                                        serviceName);
                            }
                            Logger.i("a", "GrsClientManager.synGetGrsUrls: Get URL from Local JSON File.");
                            // The local manager's result may be null, which the log line below
                            // guards against. In that case this method returns null.
                            returnUrls = LocalAddressManager.getInstance(context.getPackageName()).getUrls(context,
                                    (GrsCache) urlQuery.cache, (GrsBaseInfo) urlQuery.baseInfo, serviceName, true);
                            if (returnUrls == null || returnUrls.isEmpty()) {
                                Logger.e("a",
                                        "The serviceName[%s] is not configured in the JSON configuration files to reveal all the details",
                                        serviceName);
                            }
                        }
                        Logger.i("a", "GrsClientManager.synGetGrsUrls: Return [%s] Urls: %s", serviceName,
                                StringUtils.anonymizeMessage(
                                        returnUrls != null ? new JSONObject(returnUrls).toString() : ""));
                    }
                }
            } else {
                returnUrls = new HashMap<>();
            }
        } else {
            Logger.w(TAG, "invalid para!");
            returnUrls = new HashMap<>();
        }
        return returnUrls;
    }
}
