/*
 * Runs a login through HttpComManager against a local WebService under Robolectric. It checks that
 * the listener sees the reply under the BASE_URL form of the URL, and that the service received
 * the posted form.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.alvania.bt.model.User;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebService;

@RunWith(RobolectricTestRunner.class)
public class HttpComManagerTest {
    private final WebService webService;
    private HttpComManager.LicenceInfo reply;
    private String replyUrl;

    public HttpComManagerTest() throws Exception {
        webService = new WebService(0);
    }

    @After
    public void stop() {
        webService.stop();
    }

    @Test
    public void aLoginIsRefusedByTheStandInAndReachesTheListenerUnderTheComparedUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored server is in place before sendUser reads it.
        // sendRequest then posts to the local service while listeners still get the BASE_URL
        // address.
        new SharedPrefsManager(context).preferences.edit().putString(HttpComManager.SERVER_KEY, webService.baseUrl()).commit();
        HttpComManager manager = new HttpComManager(new CryptoHelper());
        manager.addListener(new HttpComManager.ResponseListener() {
            public void onLicence(int index, Object object, String url, HttpComManager.LicenceInfo response) {
                replyUrl = url;
                reply = response;
            }
            public void onConnectionDisabled(int index, Object object, String url, Map<String, String> params) { }
            public void onError(int index, Object object, String url, Map<String, String> params, Exception e, String body) { }
        });
        User user = new User();
        user.email = "ann@example.org";
        user.uid = "phone-1";
        manager.sendUser(0, context, user);

        // Volley delivers replies through the main looper, which Robolectric holds paused, so the
        // loop idles it every 50 ms for up to about 5 seconds until the listener sets reply.
        for (int i = 0; i < 100 && reply == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("https://service.example/webservice/login", replyUrl);
        // The login is expected to be refused, so the code is anything other than 1, which means
        // OK.
        assertNotEquals(1, reply.code);
        // The first recorded request's mail field holds the email that sendUser put into the form.
        assertEquals("ann@example.org", webService.requests.get(0).get("mail"));
    }
}
