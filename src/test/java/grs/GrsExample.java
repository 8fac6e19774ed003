/*
 * Starts the local GRS server on port 18480, builds a base info whose three countries all come
 * from the country system property, and prints one sync URL map, one sync URL and one async
 * callback result for a reader to look at rather than asserting them.
 */
package grs;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;

import grsserver.GrsServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host app's part, with Robolectric as the app: an example, not a test.
// Run by: mvn -q test -Dtest=GrsExample -Dcountry=CN
@RunWith(RobolectricTestRunner.class)
public class GrsExample {
    @Test
    public void run() throws Exception {
        GrsServerStub server = new GrsServerStub(18480);
        GrsBaseInfo info = new GrsBaseInfo();
        info.appName = "demoapp";
        // Without -Dcountry the queries run for DE.
        info.serCountry = System.getProperty("country", "DE");
        info.regCountry = info.serCountry;
        info.issueCountry = info.serCountry;
        GrsClient client = new GrsClient(RuntimeEnvironment.getApplication(), info);
        System.out.println("synGetGrsUrls(demo.service): " + client.synGetGrsUrls("demo.service"));
        System.out.println("synGetGrsUrl(push.service, ROOT): " + client.synGetGrsUrl("push.service", "ROOT"));
        Results results = new Results();
        client.ayncGetGrsUrl("demo.service", "ROOT", results);
        // Prints null if no callback arrives within next()'s ten-second wait.
        System.out.println("ayncGetGrsUrl(demo.service, ROOT) called back with: " + results.next());
        server.stop();
    }
}
