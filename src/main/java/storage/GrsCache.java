/*
 * Stores server replies twice: as raw strings in the config prefs, and parsed into the static
 * in-memory URL map with a per-instance expiry map. The constructor links itself into the
 * requester so GrsServerRequester.query can read ETags and call store.
 */
package storage;

import java.util.concurrent.ConcurrentHashMap;

import query.GrsUrlQuery;
import server.GrsServerRequester;

public class GrsCache {
    // grsParasKey -> service -> key -> URL
    public static final ConcurrentHashMap urlCache = new ConcurrentHashMap(16);

    // grsParasKey -> expiry time (epoch ms)
    public final ConcurrentHashMap expireTimes = new ConcurrentHashMap(16);

    public final GrsRequestConfig configPrefs;
    public final GrsRequestConfig servicesPrefs;
    public final GrsServerRequester requester;

    public GrsCache(GrsRequestConfig configPrefs, GrsRequestConfig servicesPrefs, GrsServerRequester requester) {
        this.configPrefs = configPrefs;
        this.servicesPrefs = servicesPrefs;
        this.requester = requester;
        // Must happen before the requester queries, since query reads cache.configPrefs and calls
        // store.
        requester.cache = this;
    }

    // Stores a server reply in the prefs and in memory.
    public void store(String grsParasKey, String body, String eTag, long expireTime) {
        // Three entries per key: the key for the body, key plus "time" for the expiry in ms, key
        // plus "ETag" for the ETag.
        configPrefs.put(grsParasKey, body);
        configPrefs.put(grsParasKey + "time", String.valueOf(expireTime));
        configPrefs.put(grsParasKey + "ETag", eTag);
        // The body is parsed again; an empty or bad body replaces the earlier entry with a map
        // missing those services.
        urlCache.put(grsParasKey, GrsUrlQuery.parse(body));
        expireTimes.put(grsParasKey, expireTime);
    }
}
