/*
 * Turns server replies into service, key and URL maps and answers URL lookups for one base info.
 * getServiceUrls prefers the in-memory cache filled by GrsCache.store and falls back to the route
 * files through LocalAddressManager. requestFromServer sends a blocking request through the shared
 * requester and returns the body, and the reply it stores is what later lookups read.
 */
package query;

import android.content.Context;
import android.text.TextUtils;

import app.grs.local.LocalAddressManager;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import expiry.CacheValidator;

import grsstatus.QueryStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import request.GrsRequestTask;
import server.GrsResponse;
import server.GrsServerRequester;
import storage.GrsCache;
import storage.GrsRequestConfig;

public class GrsUrlQuery {
    public final GrsBaseInfo baseInfo;
    public final GrsCache cache;
    public final GrsServerRequester requester;
    public final GrsRequestConfig config;

    public GrsUrlQuery(GrsBaseInfo baseInfo, GrsCache cache, GrsServerRequester requester, GrsRequestConfig config) {
        this.baseInfo = baseInfo;
        this.cache = cache;
        this.requester = requester;
        this.config = config;
    }

    // {"services":{"name":{"key":"url"}}} -> name -> key -> url
    public static HashMap parse(String body) {
        HashMap services = new HashMap();
        // Null or "" (what failed requests return) gives an empty map.
        if (TextUtils.isEmpty(body)) {
            return services;
        }
        try {
            // On any JSON error the services parsed so far are kept: a service is only added after
            // all its keys parse, so a bad one is left out.
            JSONObject json = new JSONObject(body).getJSONObject("services");
            for (Iterator names = json.keys(); names.hasNext(); ) {
                String name = (String) names.next();
                JSONObject addresses = json.getJSONObject(name);
                HashMap urls = new HashMap();
                for (Iterator keys = addresses.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    urls.put(key, addresses.getString(key));
                }
                services.put(name, urls);
            }
        } catch (JSONException e) {
            Logger.w("GrsUrlQuery", "parse server reply failed.", e);
        }
        return services;
    }

    public static HashMap parseServiceUrls(String body, String serviceName) {
        // Parses the whole body on each call, then picks one service; a missing service gives a
        // new empty map.
        HashMap urls = (HashMap) parse(body).get(serviceName);
        return urls == null ? new HashMap() : urls;
    }

    // The cached URLs of the service (state 1 when unexpired), else the route files' URLs.
    public Map getServiceUrls(String serviceName, QueryStatus status, Context context) {
        // Same key, with app name and countries, that GrsServerRequester stores replies under.
        String grsParasKey = baseInfo.getGrsParasKey(true, true, context);
        Map services = (Map) GrsCache.urlCache.get(grsParasKey);
        Map urls = services == null ? null : (Map) services.get(serviceName);
        if (urls != null && !urls.isEmpty()) {
            // expireTimes belongs to this GrsCache while urlCache is shared, so URLs stored
            // through another instance have no expiry here and count as expired; expired URLs are
            // still returned, only state stays unchanged.
            if (!CacheValidator.isExpired((Long) cache.expireTimes.get(grsParasKey))) {
                status.state = 1;
            }
            return urls;
        }
        // A cache miss or an empty map falls back to the route files, leaving status untouched.
        return LocalAddressManager.getInstance(context.getPackageName()).getUrls(context, cache, baseInfo, serviceName, true);
    }

    public String requestFromServer(Context context, int timeout, String serviceName) {
        // No listener, so this blocks until the reply arrives or joins a request already in flight
        // for the same key; config's "services" list is merged into the body, and a failure
        // returns "".
        GrsResponse response = requester.request(new GrsRequestTask(context, baseInfo), null, serviceName, config, timeout);
        return response.body;
    }
}
