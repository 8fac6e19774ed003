/*
 * Resolves a service's addresses from a route config held per package name. getUrl narrows getUrls
 * to one key. getUrls picks the country that the service routes by, finds the group listing that
 * country, and collects the addresses of each serving tagged with that group.
 */
package app.grs.local;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import local.LocalConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.GrsCache;

// The route files of one package.
public class LocalAddressManager {
    // package name -> its manager
    public static final ConcurrentHashMap instances = new ConcurrentHashMap(16);

    /**
     * Route config whose services map and countryGroups list getUrls reads.
     */
    public LocalConfig config;

    public static LocalAddressManager getInstance(String packageName) {
        // Returns null when no manager is stored under the name.
        return (LocalAddressManager) instances.get(packageName);
    }

    public String getUrl(Context context, GrsCache cache, GrsBaseInfo info, String serviceName, String key) {
        // Null when the resolved addresses lack the key or the service is unknown.
        return (String) getUrls(context, cache, info, serviceName, true).get(key);
    }

    // The addresses of the serving whose group holds the country that the service is routed by.
    public Map getUrls(Context context, GrsCache cache, GrsBaseInfo info, String serviceName, boolean checked) {
        HashMap urls = new HashMap();
        JSONObject service = (JSONObject) config.services.get(serviceName);
        // An unknown service gives an empty map.
        if (service == null) {
            return urls;
        }
        String routeBy = service.optString("routeBy");
        // "reg_country" picks regCountry and "issue_country" picks issueCountry; any other value,
        // including a missing routeBy (optString gives ""), falls back to serCountry.
        String country = "reg_country".equals(routeBy) ? info.regCountry
                : "issue_country".equals(routeBy) ? info.issueCountry : info.serCountry;
        String groupId = null;
        // The loop doesn't stop at the first match, so when two groups both list "CN", the id of
        // the later group is used.
        for (Map.Entry group : (List<Map.Entry>) config.countryGroups) {
            if (((List) group.getValue()).contains(country)) {
                groupId = (String) group.getKey();
            }
        }
        JSONArray servings = service.optJSONArray("servings");
        for (int i = 0; servings != null && i < servings.length(); i++) {
            JSONObject serving = servings.optJSONObject(i);
            JSONObject addresses = serving.optJSONObject("addresses");
            // When no group held the country, groupId stays null and no serving's group string
            // equals it, so the map stays empty; matching servings that share a key overwrite
            // earlier values.
            if (serving.optString("countryOrAreaGroup").equals(groupId) && addresses != null) {
                for (Iterator keys = addresses.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    urls.put(key, addresses.optString(key));
                }
            }
        }
        return urls;
    }
}
