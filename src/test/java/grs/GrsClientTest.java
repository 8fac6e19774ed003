/*
 * Checks GrsClient and its helpers under Robolectric with no HTTP server listening, so every URL
 * has to come from the route files among the app's assets. Before each test the shared client map
 * and URL cache are emptied, so no test sees a client or URL left by another. The tests cover sync
 * and async queries, the failure codes and log line for bad input, when the client map reuses an
 * entry, and smaller helpers for merging service lists, reading local config files and copying
 * extras.
 */
package grs;

import static grs.Results.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ImageReader;

import app.extras.CopyExtras;
import app.extras.EmptyExtras;
import app.grs.GrsClientManager;

import com.huawei.hms.framework.common.a;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;

import core.Extras;

import java.util.List;
import java.util.Map;

import local.LocalConfig;
import merge.ServiceListMerger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The jobs answered from the route files in the assets, with no GRS server running.
@RunWith(RobolectricTestRunner.class)
public class GrsClientTest {
    /**
     * Robolectric's application supplies the assets and shared preferences the clients read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, a client built from equal base info in an earlier test would be reused
        // along with its cached URLs.
        Results.reset();
    }

    @Test
    public void syncQueriesAnswerFromRouteFilesByEachServicesCountry() {
        // The same service gives different hosts per country pair: with DE then CN, demo.service
        // follows the first country (eu) and push.service the second (push-as); with JP then FR
        // both flip, to as and push-eu, the latter with a BACKUP entry too.
        GrsClient client = new GrsClient(context, info("DE", "CN"));
        assertEquals("https://eu.local.example", client.synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(Map.of("ROOT", "https://push-as.local.example"), client.synGetGrsUrls("push.service"));
        GrsClient other = new GrsClient(context, info("JP", "FR"));
        assertEquals("https://as.local.example", other.synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(Map.of("ROOT", "https://push-eu.local.example", "BACKUP", "https://push-eu2.local.example"),
                other.synGetGrsUrls("push.service"));
    }

    @Test
    public void asyncQueriesCallBackWithRouteFileUrls() throws Exception {
        GrsClient client = new GrsClient(context, info("FR", "JP"));
        Results url = new Results();
        Results urls = new Results();
        // Each call hands its result to its own Results queue, and next() blocks until that
        // callback arrives, so the assertions do not depend on which call finishes first.
        client.ayncGetGrsUrl("demo.service", "ROOT", url);
        client.ayncGetGrsUrls("push.service", urls);
        assertEquals("https://eu.local.example", url.next());
        assertEquals(Map.of("ROOT", "https://push-as.local.example"), urls.next());
    }

    @Test
    public void unknownServiceAndNullArgumentsGiveNoUrl() throws Exception {
        GrsClient client = new GrsClient(context, info("DE", "DE"));
        assertNull(client.synGetGrsUrl("no.service", "ROOT"));
        assertTrue(client.synGetGrsUrls("no.service").isEmpty());
        Results results = new Results();
        client.ayncGetGrsUrl("no.service", "ROOT", results);
        // The test expects -5 when the service has no route and -6 when the service or key is
        // null, while the sync calls give null or an empty map instead of a code.
        assertEquals(-5, results.next());
        client.ayncGetGrsUrls("no.service", results);
        assertEquals(-5, results.next());
        client.ayncGetGrsUrl("demo.service", null, results);
        assertEquals(-6, results.next());
        client.ayncGetGrsUrls(null, results);
        assertEquals(-6, results.next());
        assertNull(client.synGetGrsUrl(null, "ROOT"));
        assertTrue(client.synGetGrsUrls(null).isEmpty());
        // Null arguments are also expected to be logged as "invalid para!" under the log tag c.
        assertTrue(ShadowLog.getLogsForTag("c").stream().anyMatch(log -> log.msg.equals("invalid para!")));
    }

    @Test
    public void clientIsReusedOnlyWhenTheWholeBaseInfoMatches() {
        new GrsClient(context, info("DE", "DE"));
        // Only one client exists at this point, so the first map value is the one just built.
        Object first = GrsClientManager.clients.values().iterator().next();
        new GrsClient(context, info("DE", "DE"));
        assertSame(first, GrsClientManager.clients.values().iterator().next());
        GrsBaseInfo slower = info("DE", "DE");
        slower.queryTimeout = 5;
        new GrsClient(context, slower);
        // Changing only queryTimeout keeps one entry but swaps its value for a new client, so the
        // key leaves out the timeout while reuse needs the whole base info to match; a different
        // serCountry then adds a second entry.
        assertEquals(1, GrsClientManager.clients.size());
        assertNotSame(first, GrsClientManager.clients.values().iterator().next());
        new GrsClient(context, info("FR", "DE"));
        assertEquals(2, GrsClientManager.clients.size());
    }

    @Test
    public void serviceListsMergeInOrderWithoutRepeats() throws Exception {
        // b is in both lists and is kept once, at its first position; an empty first input gives
        // an empty string back rather than the second list.
        assertEquals("{\"services\":[\"a\",\"b\",\"c\"]}",
                ServiceListMerger.merge("{\"services\":[\"a\",\"b\"]}", "{\"services\":[\"b\",\"c\"]}"));
        assertEquals("", ServiceListMerger.merge("", "{\"services\":[]}"));
    }

    @Test
    public void localConfigReadsEitherGroupKeyAndRejectsBrokenFiles() throws Exception {
        LocalConfig app = new LocalConfig(1);
        // load gives 0 on success and -1 for a missing asset or malformed JSON; the app config
        // built with 1 fills appGrs, and the SDK push config built with 0 fills services and
        // countryGroups, whose entries hold a country list as value.
        assertEquals(0, app.load(context, "grs_app_global_route_config.json"));
        assertEquals("demoapp", app.appGrs);
        LocalConfig sdk = new LocalConfig(0);
        assertEquals(0, sdk.load(context, "grs_sdk_global_route_config_push.json"));
        assertEquals(List.of("DE", "FR"), ((Map.Entry) sdk.countryGroups.get(0)).getValue());
        assertTrue(sdk.services.containsKey("push.service"));
        assertEquals(-1, sdk.parse("{\"services\":[{]"));
        assertEquals(-1, new LocalConfig(0).load(context, "missing.json"));
    }

    @Test
    public void extrasAreCopiedOrEmpty() {
        Extras source = new Extras();
        source.map.put("key", "value");
        // CopyExtras ends up with an equal map and rejects a null source with
        // NullPointerException.
        assertEquals(source.map, new CopyExtras(source).map);
        assertTrue(EmptyExtras.EMPTY.map.isEmpty());
        assertThrows(NullPointerException.class, () -> new CopyExtras(null));
    }

    @Test
    public void imageReadersAndInsets() {
        // The expected sizes and image counts are read straight off these calls; a.i() only has to
        // return without throwing.
        ImageReader five = a.e(64, 32);
        assertEquals(64, five.getWidth());
        assertEquals(32, five.getHeight());
        assertEquals(5, five.getMaxImages());
        assertEquals(4, a.t(64, 32).getMaxImages());
        assertEquals(7, a.d(7).bottom);
        a.i();
    }
}
