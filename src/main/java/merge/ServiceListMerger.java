/*
 * Merges two JSON service-name lists into one request body, dropping duplicates and keeping the
 * order names first appear in.
 */
package merge;

import android.text.TextUtils;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceListMerger {
    // The union of two {"services":[...]} lists, in order; "" when both are empty.
    public static String merge(String current, String scanned) throws JSONException {
        LinkedHashSet services = new LinkedHashSet();
        for (String list : new String[] {current, scanned}) {
            // A null or empty string counts as an empty list; any other string must hold a
            // "services" array, or JSONException reaches the caller.
            JSONArray names = TextUtils.isEmpty(list) ? new JSONArray() : new JSONObject(list).getJSONArray("services");
            for (int i = 0; i < names.length(); i++) {
                services.add(names.getString(i));
            }
        }
        // {"services":["a","b"]} and {"services":["b","c"]} give {"services":["a","b","c"]}.
        return services.isEmpty() ? "" : new JSONObject().put("services", new JSONArray(services)).toString();
    }
}
