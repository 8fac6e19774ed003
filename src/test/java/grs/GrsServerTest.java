/*
 * Tests GrsClient against the local HTTP server, started fresh on port 18480 before each test and
 * stopped after it, by counting the requests that reach it, reading the If-None-Match it last
 * received and checking the conf shared preferences. A stored reply sits there under a key made of
 * appName, the three countries and the package name, with the same key plus "time" and "ETag"
 * beside it. Services the server gives no address for come from the route files, and a stored
 * reply keeps answering while the server is down.
 */
package grs;

import static grs.Results.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.grs.GrsClientImpl;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;

import grsserver.GrsServerStub;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The jobs against the GRS server's stand-in, on the port that the test assets' server config names.
@RunWith(RobolectricTestRunner.class)
public class GrsServerTest {
    /**
     * GrsExample starts its server on this same port.
     */
    private static final int PORT = 18480;

    private static final String SERVER_EU = "https://eu.grs-server.example";

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences conf = context.getSharedPreferences("share_pre_grs_conf_", 0);

    private GrsServerStub server;

    @Before
    public void setUp() throws Exception {
        Results.reset();
        server = new GrsServerStub(PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncQueriesAskTheServerThenUseTheCache() throws Exception {
        // The server is down when the client is built, so the first push.service query is answered
        // from the route files; the restarted server's request counter starts again at 0.
        server.stop();
        GrsClient client = new GrsClient(context, info("DE", "DE"));
        assertEquals("https://push-eu.local.example", client.synGetGrsUrl("push.service", "ROOT"));
        server = new GrsServerStub(PORT);
        assertEquals(SERVER_EU, client.synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(Map.of("ROOT", SERVER_EU), client.synGetGrsUrls("demo.service"));
        // One request serves both demo.service queries: the URL map is read from the reply the
        // single URL query stored.
        assertEquals(1, server.requests.get());
        // a service that the server doesn't know comes from the route files
        assertEquals("https://push-eu.local.example", client.synGetGrsUrl("push.service", "ROOT"));
    }

    @Test
    public void expiredReplyIsAskedAgainWithItsETagAndKeptOn304() throws Exception {
        // A max-age of 0 makes each stored reply expire at once, so the URLs query after the async
        // URL query has to ask again, sending the stored ETag.
        server.maxAge = 0;
        GrsClient client = new GrsClient(context, info("CN", "CN"));
        Results url = new Results();
        Results urls = new Results();
        client.ayncGetGrsUrl("demo.service", "ROOT", url);
        assertEquals("https://as.grs-server.example", url.next());
        client.ayncGetGrsUrls("demo.service", urls);
        assertEquals(Map.of("ROOT", "https://as.grs-server.example"), urls.next());
        // For info("CN", "CN") the key is demoapp followed by CN three times and the package name.
        String key = "demoappCNCNCN" + context.getPackageName();
        assertEquals(conf.getString(key + "ETag", null), server.lastIfNoneMatch);
        // the server stopped: the expired cached URL, else the route files'
        server.stop();
        assertEquals("https://as.grs-server.example", client.synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(Map.of("ROOT", "https://push-as.local.example"), client.synGetGrsUrls("push.service"));
    }

    @Test
    public void forceExpireAsksAgainAndClearSpRemovesTheStoredReply() {
        GrsClient client = new GrsClient(context, info("FR", "FR"));
        assertEquals(SERVER_EU, client.synGetGrsUrl("demo.service", "ROOT"));
        int asked = server.requests.get();
        // forceExpire makes the next query ask the server exactly once more, although max-age is
        // an hour here.
        assertTrue(client.forceExpire());
        assertEquals(SERVER_EU, client.synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(asked + 1, server.requests.get());
        String key = "demoappFRFRFR" + context.getPackageName();
        assertTrue(conf.contains(key + "ETag"));
        client.clearSp();
        // clearSp is expected to remove all three entries of key demoappFRFRFR plus the package
        // name.
        assertFalse(conf.contains(key) || conf.contains(key + "time") || conf.contains(key + "ETag"));
    }

    @Test
    public void initMergesTheServiceListAndDropsStaleReplies() {
        SharedPreferences services = context.getSharedPreferences("share_pre_grs_services_", 0);
        services.edit().putString("services", "{\"services\":[\"old.service\"]}").commit();
        String pkg = context.getPackageName();
        long now = System.currentTimeMillis();
        // Three stored replies: old is 8 days (691,200,000 ms) old with an ETag, noETag is fresh
        // without an ETag, kept is fresh with an ETag; only kept is expected to survive init.
        conf.edit().putString("old" + pkg, "{}").putString("old" + pkg + "time", String.valueOf(now - 8 * 86400000L))
                .putString("old" + pkg + "ETag", "e").putString("noETag" + pkg, "{}")
                .putString("noETag" + pkg + "time", String.valueOf(now)).putString("kept" + pkg, "{}")
                .putString("kept" + pkg + "time", String.valueOf(now)).putString("kept" + pkg + "ETag", "e").commit();
        // Reset before the client is built so that its init performs the cleanup checked below.
        GrsClientImpl.lastClearTime = 0;
        assertEquals(SERVER_EU, new GrsClient(context, info("DE", "FR")).synGetGrsUrl("demo.service", "ROOT"));
        // The stored list keeps old.service first and appends demo.service and push.service after
        // it.
        assertEquals("{\"services\":[\"old.service\",\"demo.service\",\"push.service\"]}", services.getString("services", ""));
        assertEquals(1, server.requests.get());
        assertFalse(conf.contains("old" + pkg) || conf.contains("noETag" + pkg + "time"));
        assertTrue(conf.contains("kept" + pkg));
        // the same list again, with the reply unexpired: the server is not asked
        GrsBaseInfo other = info("DE", "FR");
        // A different queryTimeout forces a new client for the same stored key, so the unchanged
        // request count shows it answered from the stored unexpired reply.
        other.queryTimeout = 3;
        assertEquals(SERVER_EU, new GrsClient(context, other).synGetGrsUrl("demo.service", "ROOT"));
        assertEquals(1, server.requests.get());
    }
}
