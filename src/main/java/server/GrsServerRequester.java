/*
 * Posts route queries to the GRS server and runs at most one query per grsParasKey at a time.
 * request builds the key from the task, runs a FutureTask for it unless one is already pending,
 * waits for the result and passes it to the listener; submitRequest does the same on the shared
 * executor. query reads the server address from an asset, posts the merged service list with the
 * stored ETag, and stores the reply with its expiry through GrsCache.store. cache must be set
 * first, which the GrsCache constructor does.
 */
package server;

import android.text.TextUtils;

import app.grs.ConfigLoadListener;
import app.grs.GrsClientImpl;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import files.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import merge.ServiceListMerger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.GrsRequestTask;
import storage.GrsCache;
import storage.GrsRequestConfig;

public class GrsServerRequester {
    private static final String TAG = "GrsServerRequester";

    /**
     * Captures the seconds of a max-age directive in Cache-Control.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    // grsParasKey -> the request in flight for it
    private static final ConcurrentHashMap PENDING = new ConcurrentHashMap(16);

    public GrsCache cache;

    public static void clearCache(String grsParasKey) {
        // Drops the pending entry so the next request starts a new query; threads already holding
        // the FutureTask still wait on it.
        PENDING.remove(grsParasKey);
    }

    public void removeCache(String grsParasKey) {
        clearCache(grsParasKey);
    }

    public void submitRequest(GrsRequestTask task, ConfigLoadListener listener, String serviceName,
            GrsRequestConfig servicesPrefs, int timeout) {
        // The returned response is discarded, so results reach the caller only through the
        // listener.
        GrsClientImpl.executor.execute(() -> request(task, listener, serviceName, servicesPrefs, timeout));
    }

    // Asks the server, or joins the request in flight for the same key, and tells the listener.
    public GrsResponse request(GrsRequestTask task, ConfigLoadListener listener, String serviceName,
            GrsRequestConfig servicesPrefs, int timeout) {
        if (listener != null) {
            // Runs on the calling thread before any network work.
            listener.onStart();
        }
        String grsParasKey = task.baseInfo.getGrsParasKey(true, true, task.context);
        FutureTask call = new FutureTask(() -> query(task, grsParasKey, serviceName, servicesPrefs, timeout));
        // putIfAbsent is atomic: the first caller inserts its task and runs it, while callers
        // arriving during the query get the same FutureTask and block on it.
        FutureTask pending = (FutureTask) PENDING.putIfAbsent(grsParasKey, call);
        if (pending == null) {
            pending = call;
            // Runs on the current thread, not the executor, so a direct caller blocks for the
            // whole query.
            call.run();
            // The two-argument remove deletes only this task, so an entry put after clearCache
            // isn't dropped; results aren't kept here, GrsCache holds them.
            PENDING.remove(grsParasKey, call);
        }
        GrsResponse response;
        try {
            response = (GrsResponse) pending.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.w(TAG, "request to grs server failed.", e);
            response = new GrsResponse(0, "");
        }
        if (listener != null) {
            // The listener gets failure responses too, so it must handle an empty body.
            listener.onResult(response);
        }
        return response;
    }

    private GrsResponse query(GrsRequestTask task, String grsParasKey, String serviceName,
            GrsRequestConfig servicesPrefs, int timeout) throws IOException, JSONException {
        String serverConfig = FileUtil.readFile(task.context, "grs_sdk_server_config.json");
        if (TextUtils.isEmpty(serverConfig)) {
            Logger.w(TAG, "grs_sdk_server_config.json is missing.");
            // Without the asset no connection is made.
            return new GrsResponse(0, "");
        }
        JSONObject server = new JSONObject(serverConfig).getJSONObject("grs_server");
        GrsBaseInfo info = task.baseInfo;
        String url = server.getString("grs_base_url") + server.getString("grs_query_endpoint")
                + "?app_name=" + encode(info.appName) + "&ser_country=" + encode(info.serCountry)
                + "&reg_country=" + encode(info.regCountry) + "&issue_country=" + encode(info.issueCountry);
        // With no service name, "" counts as an empty list, so the body holds only the stored
        // services, or is "" when there are none.
        String asked = serviceName == null ? "" : new JSONObject().put("services", new JSONArray().put(serviceName)).toString();
        String body = ServiceListMerger.merge(servicesPrefs.get("services", ""), asked);
        // ETag saved by GrsCache.store from the previous reply for this key.
        String eTag = cache.configPrefs.get(grsParasKey + "ETag", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // timeout is in seconds; 5 gives 5000 ms, and 0 or less gives 10 seconds, for both connect
        // and read.
        int timeoutMs = (timeout > 0 ? timeout : 10) * 1000;
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (!TextUtils.isEmpty(eTag)) {
            // A conditional request lets the server answer 304 when nothing changed.
            connection.setRequestProperty("If-None-Match", eTag);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        Logger.i(TAG, "grs server answered %d for %s", code, grsParasKey);
        if (code != 200 && code != 304) {
            // Other codes store nothing, so the earlier cached reply stays.
            return new GrsResponse(code, "");
        }
        // A 304 has no body, so the reply stored under the bare key is reused; a 200 reads the
        // stream.
        String reply = code == 304 ? cache.configPrefs.get(grsParasKey, "") : read(connection);
        // String.valueOf turns a missing header into "null", which doesn't match, instead of
        // passing null to the matcher.
        Matcher maxAge = MAX_AGE.matcher(String.valueOf(connection.getHeaderField("Cache-Control")));
        // max-age=3600 gives now plus 3,600,000 ms; without max-age the expiry is now, so the
        // reply counts as expired at once.
        long expireTime = System.currentTimeMillis() + (maxAge.find() ? Long.parseLong(maxAge.group(1)) * 1000 : 0L);
        String newETag = connection.getHeaderField("ETag");
        // Keeps the old ETag when the reply has none; a 304 rewrites the same body with a fresh
        // expiry.
        cache.store(grsParasKey, reply, newETag == null ? eTag : newETag, expireTime);
        return new GrsResponse(code, reply);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) {
        // String.valueOf sends a null country as "null"; encoding is UTF-8 form encoding, so a
        // space becomes '+'.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
