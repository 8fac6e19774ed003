/*
 * Loads a route config asset into country groups and a map of services, which LocalAddressManager
 * then queries. load reads the asset under the brand folder and parses the groups, then hands the
 * same text to parse for the services and, for type 1, the application name. Both return 0 on
 * success and -1 on empty or malformed input, logging the JSON error.
 */
package local;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsApp;

import files.FileUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A route config file: 1 for the app's (with "applications"), 0 for an SDK's.
public class LocalConfig {
    public final int type;
    public boolean active;
    public boolean loaded;
    // entries of group id -> list of its countries
    public ArrayList countryGroups = new ArrayList(16);
    // service name -> its JSON (routeBy, servings)
    public final LinkedHashMap services = new LinkedHashMap(16);
    public String appGrs;

    public LocalConfig(int type) {
        this.type = type;
    }

    // Reads the asset with its country groups and services; 0 on success.
    public int load(Context context, String fileName) {
        // With an empty brand the plain fileName is read; with brand "x" it is "x/" plus fileName.
        String content = FileUtil.readFile(context, GrsApp.getInstance().getBrand("/") + fileName);
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(content);
            JSONArray groups = json.optJSONArray("countryOrAreaGroups");
            // Prefers "countryOrAreaGroups" and otherwise requires "countryGroups"; when neither
            // exists getJSONArray throws and load returns -1. Groups are appended, so groups added
            // by an earlier call stay.
            countryGroups.addAll(parseCountryGroups(groups != null ? groups : json.getJSONArray("countryGroups")));
        } catch (JSONException e) {
            Logger.w("LocalConfig", "load %s failed: %s", fileName, e.getMessage());
            return -1;
        }
        // The text is parsed again for services; a failure there returns -1 even though the groups
        // were already added.
        return parse(content);
    }

    // Reads the services (and the application of an app config, when it names one); 0 on success.
    public int parse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            JSONArray applications = json.optJSONArray("applications");
            // Only the first application's name is taken; an empty array throws and makes parse
            // return -1.
            if (type == 1 && applications != null) {
                appGrs = applications.getJSONObject(0).getString("name");
            }
            // A missing "services" array returns -1; services added before a bad entry stay in the
            // map.
            JSONArray list = json.getJSONArray("services");
            for (int i = 0; i < list.length(); i++) {
                JSONObject service = list.getJSONObject(i);
                // A duplicate name replaces the earlier JSON but keeps its first insertion
                // position in the LinkedHashMap.
                services.put(service.getString("name"), service);
            }
            return 0;
        } catch (JSONException e) {
            Logger.w("LocalConfig", "parse services failed: %s", e.getMessage());
            return -1;
        }
    }

    /**
     * Each group needs an "id" and either "countriesOrAreas" or "countries"; anything missing
     * throws to the caller.
     */
    public static List parseCountryGroups(JSONArray groups) throws JSONException {
        List result = new ArrayList(groups.length());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray countries = group.has("countriesOrAreas") ? group.getJSONArray("countriesOrAreas") : group.getJSONArray("countries");
            List names = new ArrayList(countries.length());
            for (int j = 0; j < countries.length(); j++) {
                names.add(countries.getString(j));
            }
            // {"id":"g1","countries":["CN","DE"]} becomes the entry g1 -> [CN, DE], in file order.
            result.add(new AbstractMap.SimpleEntry(group.getString("id"), names));
        }
        return result;
    }
}
