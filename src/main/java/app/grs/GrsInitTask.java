/*
 * Initializes a GrsClientImpl in the background: it creates the requester, two preference stores,
 * the cache and the URL query and stores them on the owner before later steps read them back. It
 * then loads the bundled route configuration into LocalAddressManager once per package, merges the
 * scanned service list into the stored one and asks the server again when that list changes. At
 * most once per window shared by all clients it prunes stale timestamped entries from the config
 * store. Last, it seeds the shared URL cache and expiry time from stored data and requests fresh
 * data when CacheValidator reports the time expired.
 */
package app.grs;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.hms.framework.common.AssetsUtil;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.PLSharedPreferences;
import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import expiry.CacheValidator;
import files.FileUtil;
import keys.GrsKeyBuilder;
import app.grs.local.LocalAddressManager;
import local.LocalConfig;
import merge.ServiceListMerger;
import query.GrsUrlQuery;
import request.GrsRequestTask;
import server.GrsServerRequester;
import storage.GrsCache;
import storage.GrsRequestConfig;

public final class GrsInitTask implements Callable {
    public final Context context;
    public final GrsBaseInfo baseInfo;
    /**
     * Client whose fields call() fills in; the owner assignments at the top of call() must stay
     * first because the remaining steps read those fields.
     */
    public final GrsClientImpl owner;

    public GrsInitTask(GrsClientImpl owner, Context context, GrsBaseInfo baseInfo) {
        this.owner = owner;
        this.context = context;
        this.baseInfo = baseInfo;
    }

    /**
     * Returns Boolean.TRUE whenever it completes; JSON errors while reading country groups are
     * caught and logged rather than thrown.
     */
    @Override
    public final Object call() throws JSONException {
        this.owner.requester = new GrsServerRequester();
        // The two store names both start with the brand string from getBrand("_"), so config data
        // and the services list are kept in separate stores.
        this.owner.configPrefs = new GrsRequestConfig(this.context, GrsApp.getInstance().getBrand("_") + "share_pre_grs_conf_");
        this.owner.servicesPrefs = new GrsRequestConfig(this.context, GrsApp.getInstance().getBrand("_") + "share_pre_grs_services_");
        // The cache and URL query are given the same requester and store objects that sit on
        // owner, so all of them work on shared instances.
        this.owner.cache = new GrsCache(this.owner.configPrefs, this.owner.servicesPrefs, this.owner.requester);
        this.owner.urlQuery = new GrsUrlQuery(this.owner.baseInfo, this.owner.cache, this.owner.requester, this.owner.servicesPrefs);

        // Load the bundled route configs once per package.
        if (LocalAddressManager.getInstance(this.context.getPackageName()) == null) {
            Context appContext = this.context;
            LocalAddressManager manager = new LocalAddressManager();
            long listStart = System.currentTimeMillis();
            String fileListContent = FileUtil.readFile(appContext, "grs_route_config_files_list.txt");
            Logger.i("LocalManagerProxy", "initLocalManager configFileListContent TimeCost:%d  Content:%s",
                    Long.valueOf(System.currentTimeMillis() - listStart), fileListContent);
            String[] fileNames;
            // The text file lists names separated by '#'; when it is missing or empty, the brand
            // asset directory is listed instead.
            if (TextUtils.isEmpty(fileListContent)) {
                long assetsStart = System.currentTimeMillis();
                fileNames = AssetsUtil.list(appContext, GrsApp.getInstance().getBrand(""));
                Logger.i("LocalManagerProxy", "list by AssetsManager, timeCost:" + (System.currentTimeMillis() - assetsStart));
            } else {
                fileNames = fileListContent.split("#");
            }

            List configFiles;
            // A null listing becomes an empty list, so the contains and size checks below need no
            // null test.
            if (fileNames == null) {
                configFiles = new ArrayList();
            } else {
                configFiles = Arrays.asList(fileNames);
            }

            String appConfigName = GrsApp.getInstance().getAppConfigName();
            Logger.i("LocalManagerProxy", "appConfigName is: " + appConfigName);
            // Default config of type 1, active but not loaded, which stays in place when neither
            // global file applies.
            LocalConfig config = new LocalConfig(1);
            config.active = true;
            config.loaded = false;
            manager.config = config;
            // The app config is used when the list holds the app global file or a name is
            // configured, and a configured name wins; e.g. with an empty appConfigName and the
            // file listed, "grs_app_global_route_config.json" is loaded, and a result of 0 marks
            // it loaded.
            if (configFiles.contains("grs_app_global_route_config.json") || !TextUtils.isEmpty(appConfigName)) {
                config = new LocalConfig(1);
                config.active = true;
                String appConfigFile = appConfigName;
                if (TextUtils.isEmpty(appConfigName)) {
                    appConfigFile = "grs_app_global_route_config.json";
                }

                if (config.load(appContext, appConfigFile) == 0) {
                    config.loaded = true;
                }

                manager.config = config;
            }

            // Falls back to the SDK global config of type 0 only when the app config did not load;
            // manager.config is replaced even if this load fails.
            if (!manager.config.loaded && configFiles.contains("grs_sdk_global_route_config.json")) {
                config = new LocalConfig(0);
                config.active = true;
                if (config.load(appContext, "grs_sdk_global_route_config.json") == 0) {
                    config.loaded = true;
                }

                manager.config = config;
            }

            // The selected config then takes in every per-SDK file in the list.
            config = manager.config;
            if (configFiles.size() > 0) {
                for (String fileName : (List<String>) configFiles) {
                    Logger.d("AbstractLocalManager", "getBatchLoadSdkSuccessFlag file:" + fileName);
                    // Only names with an underscore and letters after the base name pass, e.g.
                    // "grs_sdk_global_route_config_ab.json" is loaded while
                    // "grs_sdk_global_route_config.json" is skipped.
                    if (TextUtils.isEmpty(fileName)
                            || !Pattern.matches("^grs_sdk_global_route_config_[a-zA-Z]+\\.json$", fileName)) {
                        Logger.d("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, skipped.", fileName);
                        continue;
                    }

                    String content = FileUtil.readFile(appContext, GrsApp.getInstance().getBrand("/") + fileName);
                    // Stays -1 when the file is empty, so the file is logged as a failure.
                    int result = -1;
                    if (!TextUtils.isEmpty(content)) {
                        if (config.active) {
                            ArrayList countryGroups = config.countryGroups;
                            // An active config with no country groups first takes them from this
                            // file's "countryOrAreaGroups" array, or else from "countryGroups";
                            // the list is reset to empty first, so a file that lacks both leaves
                            // it empty and the next matching file tries again.
                            if (countryGroups == null || countryGroups.isEmpty()) {
                                config.countryGroups = new ArrayList(16);
                                try {
                                    JSONObject json = new JSONObject(content);
                                    JSONArray groups;
                                    if (json.has("countryOrAreaGroups")) {
                                        groups = json.getJSONArray("countryOrAreaGroups");
                                    } else if (json.has("countryGroups")) {
                                        groups = json.getJSONArray("countryGroups");
                                    } else {
                                        Logger.e("AbstractLocalManager", "maybe local config json is wrong because the default countryOrAreaGroups isn't config.");
                                        groups = null;
                                    }

                                    if (groups != null) {
                                        config.countryGroups.addAll(LocalConfig.parseCountryGroups(groups));
                                        result = 0;
                                    }
                                } catch (JSONException e) {
                                    Logger.w("AbstractLocalManager", "parse countrygroup failed maybe json style is wrong. %s", StringUtils.anonymizeMessage(e.getMessage()));
                                }

                                // The rest of the file is parsed only after its groups were read;
                                // a failed group read keeps result at -1 and skips parse.
                                if (result == 0) {
                                    result = config.parse(content);
                                }
                            } else {
                                result = config.parse(content);
                            }
                        } else {
                            result = config.parse(content);
                        }
                    }

                    // The outcome is only logged; a failing file neither stops the loop nor
                    // prevents the manager from being registered.
                    if (result == 0) {
                        Logger.d("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, sucess.", fileName);
                    } else {
                        Logger.w("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, failure.", fileName);
                    }
                }
            }

            Logger.i("LocalManagerProxy", "on initLocalManager finish, check appGrs: " + (manager.config.appGrs == null));
            // Registering under the package name makes later tasks for the same package skip this
            // whole block, even when nothing loaded.
            LocalAddressManager.instances.put(appContext.getPackageName(), manager);
        }

        String scannedServices = (new GrsRequestTask(this.context, this.baseInfo)).scanServices();
        Logger.v("c", "scan serviceSet is: " + scannedServices);
        String currentServices = this.owner.servicesPrefs.get("services", "");
        String postList = ServiceListMerger.merge(currentServices, scannedServices);
        // An empty merged list leaves the stored "services" value untouched.
        if (!TextUtils.isEmpty(postList)) {
            this.owner.servicesPrefs.put("services", postList);
            Logger.i("c", "postList is:" + StringUtils.anonymizeMessage(postList));
            Logger.d("c", "currentServices:" + StringUtils.anonymizeMessage(currentServices));
            // A changed list drops the cached server result for this parameter key and requests
            // again with the query timeout, e.g. a stored "" against any non-empty merged list.
            if (!postList.equals(currentServices)) {
                String grsParasKey = this.owner.baseInfo.getGrsParasKey(true, true, this.context);
                GrsServerRequester.clearCache(grsParasKey);
                GrsServerRequester requester = this.owner.requester;
                GrsRequestTask requestTask = new GrsRequestTask(this.context, this.baseInfo);
                requester.request(requestTask, null, null, this.owner.servicesPrefs, this.owner.baseInfo.getQueryTimeout());
            }
        }

        // Clear stale cached entries at most once a day.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // lastClearTime is static on GrsClientImpl, so every client shares it, and 0 means no
        // pruning yet in this process; toHours truncates, so a gap of 24h59m gives 24 and pruning
        // waits until at least 25 whole hours have passed.
        long lastClearTime = GrsClientImpl.lastClearTime;
        long expireTime = 0L;
        if (lastClearTime == 0L || TimeUnit.MILLISECONDS.toHours(elapsedRealtime - lastClearTime) > 24L) {
            Logger.i("c", "Try to clear unUsed sp data.");
            // The timestamp is set before scanning, so the next run waits a full window.
            GrsClientImpl.lastClearTime = SystemClock.elapsedRealtime();
            GrsClientImpl client = this.owner;
            GrsRequestConfig configPrefs = client.configPrefs;
            PLSharedPreferences prefs = configPrefs.prefs;
            Map entries;
            if (prefs == null) {
                entries = new HashMap();
            } else {
                // getAll is read while holding the lock on the preferences object.
                synchronized (prefs) {
                    entries = configPrefs.prefs.getAll();
                }
            }

            if (entries != null && !entries.isEmpty()) {
                Set keys = entries.keySet();
                for (String key : (Set<String>) keys) {
                    // Only timestamp keys, which end in the package name plus "time", are checked;
                    // cutting the last 4 characters gives the data key, e.g. "Kpkgtime" becomes
                    // "Kpkg".
                    if (!key.endsWith(client.context.getPackageName() + "time")) {
                        continue;
                    }

                    String savedTime = client.configPrefs.get(key, "");
                    long savedAt;
                    // An empty or non-numeric timestamp counts as 0, which is older than a week,
                    // so that entry is removed.
                    if (!TextUtils.isEmpty(savedTime) && savedTime.matches("\\d+")) {
                        try {
                            savedAt = Long.parseLong(savedTime);
                        } catch (NumberFormatException e) {
                            Logger.w("c", "convert expire time from String to Long catch NumberFormatException.", e);
                            savedAt = 0L;
                        }
                    } else {
                        savedAt = 0L;
                    }

                    String dataKey = key.substring(0, key.length() - 4);
                    String etagKey = GrsKeyBuilder.etagKey(dataKey, "ETag");
                    // Entries older than a week or missing their data or ETag are removed.
                    if (System.currentTimeMillis() - savedAt > 604800000L || !keys.contains(dataKey) || !keys.contains(etagKey)) {
                        // 604800000 ms is 7 × 24 × 3600 × 1000, seven days.
                        Logger.i("c", "init interface auto clear some invalid sp's data: " + key);
                        // The data, timestamp and ETag keys are always removed together.
                        client.configPrefs.remove(dataKey);
                        client.configPrefs.remove(key);
                        client.configPrefs.remove(etagKey);
                    }
                }
            } else {
                Logger.v("c", "sp's content is empty.");
            }
        }

        GrsCache cache = this.owner.cache;
        GrsBaseInfo info = this.baseInfo;
        Context appContext = this.context;
        // Same parameter key as used for the request when the service list changed.
        String grsParasKey = info.getGrsParasKey(true, true, appContext);
        GrsRequestConfig cachePrefs = cache.configPrefs;
        String cachedUrls = cachePrefs.get(grsParasKey, "");
        // The "0" default gives a missing timestamp an expiry time of 0.
        String cachedTime = cachePrefs.get(grsParasKey + "time", "0");
        if (!TextUtils.isEmpty(cachedTime) && cachedTime.matches("\\d+")) {
            try {
                expireTime = Long.parseLong(cachedTime);
            } catch (NumberFormatException e) {
                Logger.w("a", "convert urlParamKey from String to Long catch NumberFormatException.", e);
            }
        }

        // urlCache is static on GrsCache, so every client reads this entry, which is replaced with
        // the parsed stored URLs.
        ConcurrentHashMap urlCache = GrsCache.urlCache;
        urlCache.put(grsParasKey, GrsUrlQuery.parse(cachedUrls));
        Logger.d("a", "Cache size is: " + urlCache.size());
        ConcurrentHashMap expireTimes = cache.expireTimes;
        expireTimes.put(grsParasKey, expireTime);
        // When expired, a request is sent with a timeout of -1 instead of the query timeout.
        if (CacheValidator.isExpired((Long) expireTimes.get(grsParasKey))) {
            GrsRequestTask requestTask = new GrsRequestTask(appContext, info);
            cache.requester.request(requestTask, null, null, cache.servicesPrefs, -1);
        }

        return Boolean.TRUE;
    }
}
