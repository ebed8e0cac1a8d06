/*
 * Checks CommonUtils.signRequest and a request class that uses it. The signature header is
 * HMAC-SHA256 in lower-case hex, keyed by the developer secret, over the developer key, user
 * token, device token and body joined in that order, skipping what is absent. A correctly signed
 * comment is accepted by the server and stored.
 */
package app.util;

import static org.junit.Assert.*;

import com.norratia.android.SettingsManager;
import com.norratia.android.server.request.PostCommentRequest;
import com.norratia.android.testsupport.StandIn;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignRequestTest extends StandIn.PerClass {

    /**
     * Runs before and after each test, so the key and secret changed by the second test are reset.
     */
    @Before
    @After
    public void setUp() {
        StandIn.initSdk(RuntimeEnvironment.getApplication());
    }

    /** HMAC-SHA256 as 64 lower-case hex digits, computed with javax.crypto. */
    private static String hmac(String secret, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // %064x pads to 64 digits, keeping leading zeros that BigInteger's own toString would
        // drop.
        return String.format("%064x", new BigInteger(1, mac.doFinal(message.getBytes(StandardCharsets.UTF_8))));
    }

    private static int send(HttpPost request) throws Exception {
        return new DefaultHttpClient().execute(request).getStatusLine().getStatusCode();
    }

    @Test
    public void signedRequestIsAccepted() throws Exception {
        // The sign-in's auth token is what requests carry as user-token.
        String token = StandIn.signIn("player1", "secret123").auth_token;
        int comments = server.commentCount("v1");
        PostCommentRequest request = new PostCommentRequest("v1", "Nice run!");
        assertEquals(token, request.getFirstHeader("user-token").getValue());
        // The expected message joins key, user token, device token and body, in that order.
        assertEquals(hmac(StandIn.DEVELOPER_SECRET, StandIn.DEVELOPER_KEY + token + request.getFirstHeader("device-token")
                .getValue() + EntityUtils.toString(request.getEntity())), request.getFirstHeader("signature").getValue());
        assertEquals(200, send(request));
        assertEquals(comments + 1, server.commentCount("v1"));
    }

    @Test
    public void signatureCoversWhatIsPresentWithLineBreaksDroppedAndLeadingZerosKept() throws Exception {
        String secret = new String(new char[100]).replace('\0', 's');   // over the 64-byte block: hashed first
        SettingsManager.setDeveloperKey("key-1");
        SettingsManager.setDeveloperSecret(secret);
        HttpGet get = new HttpGet("http://127.0.0.1/");
        CommonUtils.signRequest(get);
        // A GET with no user token, device token or body is signed over the key alone.
        assertEquals(hmac(secret, "key-1"), get.getFirstHeader("signature").getValue());

        int n = 0;   // a body whose signature starts with a zero byte
        // About one digest in 256 begins with a zero byte, so the search ends after a few hundred
        // tries on average.
        while (!hmac(secret, "key-1dev-1line oneline two " + n).startsWith("00")) {
            n++;
        }
        HttpPost post = new HttpPost("http://127.0.0.1/");
        post.addHeader("device-token", "dev-1");
        post.setEntity(new StringEntity("line one\r\nline two " + n + "\n", "UTF-8"));
        CommonUtils.signRequest(post);
        // The expected message has the CR and LF characters removed from the body.
        assertEquals(hmac(secret, "key-1dev-1line oneline two " + n), post.getFirstHeader("signature").getValue());
    }
}
