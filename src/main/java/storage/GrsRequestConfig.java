/*
 * Names one private preferences file and exposes string get, put and remove on it. GrsCache keeps
 * reply data in one, and GrsServerRequester.query reads the "services" entry of the one passed to
 * request.
 */
package storage;

import android.content.Context;

import com.huawei.hms.framework.common.PLSharedPreferences;

public class GrsRequestConfig {
    public final PLSharedPreferences prefs;

    public GrsRequestConfig(Context context, String name) {
        prefs = new PLSharedPreferences(context, name);
    }

    public String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void put(String key, String value) {
        prefs.putString(key, value);
    }

    public void remove(String key) {
        prefs.remove(key);
    }
}
