/*
 * Plays two roles. It carries the context and base info that GrsServerRequester reads to build its
 * key and URL. It is also the listener that answers a map of URLs from the server reply, else from
 * cachedUrls, else fails with -5. scanServices builds a request body from the names in the
 * package's loaded route config.
 */
package request;

import android.content.Context;

import app.grs.ConfigLoadListener;
import app.grs.local.LocalAddressManager;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.IQueryUrlsCallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import query.GrsUrlQuery;
import server.GrsResponse;

// A request to the server (context, baseInfo), or the listener that answers a map of URLs.
public class GrsRequestTask implements ConfigLoadListener {
    public Context context;
    public GrsBaseInfo baseInfo;
    public String serviceName;
    public Map cachedUrls;
    public IQueryUrlsCallBack callback;

    public GrsRequestTask(Context context, GrsBaseInfo baseInfo) {
        this.context = context;
        this.baseInfo = baseInfo;
    }

    /**
     * Leaves context and baseInfo null, so this object can serve only as a listener, not as the
     * task argument of request.
     */
    public GrsRequestTask(int ignored) {
    }

    // The services of the loaded route files, as the body posted to the server.
    public String scanServices() throws JSONException {
        // Names follow the config's insertion order: services "a" then "b" give
        // {"services":["a","b"]}.
        JSONArray services = new JSONArray(LocalAddressManager.getInstance(context.getPackageName()).config.services.keySet());
        return new JSONObject().put("services", services).toString();
    }

    @Override
    public void onResult(GrsResponse grsResponse) {
        Map urls = GrsUrlQuery.parseServiceUrls(grsResponse.body, serviceName);
        // An empty server result falls back to cachedUrls, which may be null, hence the null check
        // below.
        if (urls.isEmpty()) {
            urls = cachedUrls;
        }
        if (urls == null || urls.isEmpty()) {
            Logger.i("a", "ayncGetGrsUrls: no urls for [%s]", serviceName);
            callback.onCallBackFail(-5);
            return;
        }
        callback.onCallBackSuccess(urls);
    }

    @Override
    public void onStart() {
    }
}
