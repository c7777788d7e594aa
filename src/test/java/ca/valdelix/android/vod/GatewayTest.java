/*
 * Exercises the gateway layer directly: JwtValidator claim checks, RestClient failure and
 * parameter handling, and SodApiClient result codes for sign-in, session check and log-out. Each
 * helper wraps a callback API, records the outcome in a one-element array, then drains the main
 * looper or polls with Host.waitFor before returning it. StubServer.stop makes every later request
 * in the test fail as unreachable, which drives the network-error paths.
 */
package ca.valdelix.android.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ca.valdelix.android.vod.gateway.ApiCallback;
import ca.valdelix.android.vod.gateway.JsonResponseListener;
import ca.valdelix.android.vod.gateway.JwtValidator;
import ca.valdelix.android.vod.gateway.RestClient;
import ca.valdelix.android.vod.gateway.SodApiClient;
import ca.valdelix.android.vod.gateway.VodAdapterGateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The gateway's rules and error paths: ID token checks, request failures, sign-in result codes. */
@RunWith(Host.Runner.class)
public class GatewayTest {
    private static final String API = "https://vod.provider.example";
    private static final String COLLECTOR = "https://collector.vod.provider.example/rest";

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Builds a JWT from base64url header and claims without padding and a literal "sig" signature;
     * the first check shows such a token still completes, so here only the claims decide the
     * outcome. The audience may be a string or a JSONArray, and exp is in epoch seconds.
     */
    private static String token(String subject, Object audience, long expires) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("sub", subject).put("aud", audience).put("exp", expires).toString();
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * Returns "valid" on onComplete, the error message on onError, or null if neither ran.
     */
    private static String verify(String jwt) {
        String[] outcome = new String[1];
        JwtValidator validator = new JwtValidator();
        validator.setJwt(jwt);
        validator.setSubject("alice-sub");
        validator.setAudience("YOUR_AUDIENCE_ID");
        validator.setCallback(new ApiCallback() {
            @Override
            public void onComplete() {
                outcome[0] = "valid";
            }

            @Override
            public void onError(Throwable error, String message) {
                outcome[0] = message;
            }
        });
        validator.verifyAsync();
        // Draining the main looper delivers the callback before outcome is read.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    /** JwtValidator: a valid ID token completes; wrong subject, missing audience and expiry each fail sign-in. */
    @Test
    public void idTokenChecks() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray audiences = new JSONArray().put("YOUR_CLIENT_ID").put("YOUR_AUDIENCE_ID");
        assertEquals("valid", verify(token("alice-sub", audiences, now + 3600)));
        // An audience given as one string passes just like an array that contains the expected
        // value.
        assertEquals("valid", verify(token("alice-sub", "YOUR_AUDIENCE_ID", now + 3600)));
        assertEquals("JWT subject mismatch", verify(token("bob-sub", audiences, now + 3600)));
        assertEquals("JWT audience mismatch", verify(token("alice-sub", new JSONArray().put("YOUR_CLIENT_ID"), now + 3600)));
        // An exp one minute in the past must fail.
        assertEquals("JWT expired", verify(token("alice-sub", audiences, now - 60)));
    }

    /**
     * Runs one GET or POST, records whether onError came on the main looper, asserts it did, and
     * returns the exception; a success would fail the cast, so every call here must end in
     * onError.
     */
    private static IOException failure(String url, Map<String, String> params, boolean post) {
        Object[] result = new Object[2];
        RestClient client = new RestClient();
        client.setUrl(url);
        client.setParams(params);
        client.setResponseListener(new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                result[0] = json;
            }

            @Override
            public void onError(IOException e) {
                result[0] = e;
                result[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        if (post) {
            client.post();
        } else {
            client.get();
        }
        Host.waitFor(() -> result[0] != null);
        assertEquals(true, result[1]);
        return (IOException) result[0];
    }

    /** RestClient: error status, a non-JSON page and an unreachable server each reach onError; GET params go in the query, POST in a form. */
    @Test
    public void requestFailuresAndParams() {
        IOException denied = failure(API + "/adapter/customer/info/", null, false);
        // An error status arrives as HttpResponseException with its code, here 401.
        assertEquals(401, ((HttpResponseException) denied).getStatusCode());
        IOException html = failure(API + "/data/ipad/help/en/faq.html", null, false);
        // A page that is not JSON fails as a ClientProtocolException that is not a status error.
        assertTrue(html instanceof ClientProtocolException && !(html instanceof HttpResponseException));

        // These collector calls still end in onError; they are used only to see how params were
        // sent.
        failure(COLLECTOR, Collections.singletonMap("q", "alice"), false);
        failure(COLLECTOR, Collections.singletonMap("q", "bob"), true);
        // GET puts q in the query string, while POST sends it in the form body.
        assertTrue(StubServer.analyticsHits().contains("GET /rest?q=alice"));
        assertTrue(StubServer.analyticsHits().contains("POST /rest q=bob"));

        StubServer.stop();
        // An unreachable server gives a plain IOException, distinct from both kinds above.
        assertFalse(failure(API + "/adapter/content/languages", null, false) instanceof ClientProtocolException);
    }

    private static int code(Consumer<ApiCallback> call) {
        Integer[] code = new Integer[1];
        call.accept(new ApiCallback() {
            @Override
            public void onCode(Integer result) {
                code[0] = result;
            }
        });
        Host.waitFor(() -> code[0] != null);
        return code[0];
    }

    /** SodApiClient: with no saved sign-in, and for an account without VOD, the answer is the non-customer code; onStart comes last. */
    @Test
    public void nonCustomerCodes() {
        Application app = RuntimeEnvironment.getApplication();
        // With no saved sign-in the session check answers the non-customer code.
        assertEquals(SodApiClient.RESULT_NON_SHAW_CUSTOMER, code(cb -> SodApiClient.checkSession(app, cb)));
        // carol's account has no VOD, so signing in yields the non-customer code and leaves her
        // signed out.
        Host.signIn("carol");
        assertEquals(SodApiClient.RESULT_NON_SHAW_CUSTOMER, code(cb -> SodApiClient.signIn(app, true, cb)));
        assertFalse(SodApiClient.customer.isSignedIn());

        List<String> calls = new CopyOnWriteArrayList<String>();
        ApiCallback record = new ApiCallback() {
            @Override
            public void onCode(Integer code) {
                calls.add("code");
            }

            @Override
            public void onStart() {
                calls.add("start");
            }
        };
        VodAdapterGateway.getCustomerInfo(app, SodApiClient.customer, record);
        Host.waitFor(() -> calls.size() == 2);
        // getCustomerInfo reports onCode first and onStart after it.
        assertEquals(Arrays.asList("code", "start"), calls);
    }

    /** SodApiClient: an unreachable server gives the network code on sign-in, unknown on the session check; logOut forgets all. */
    @Test
    public void unreachableServerAndLogOut() {
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn("alice");
        assertTrue(SodApiClient.customer.isSignedIn());
        StubServer.stop();
        // An unreachable server reads as a network error on sign-in, but the session check reports
        // unknown.
        assertEquals(SodApiClient.RESULT_NETWORK_ERROR, code(cb -> SodApiClient.signIn(app, true, cb)));
        assertEquals(SodApiClient.RESULT_UNKNOWN_ERROR, code(cb -> SodApiClient.checkSession(app, cb)));

        // Setting non-null lists first lets the nulls after logOut prove that logOut cleared them.
        SodApiClient.customer.items = new ArrayList<>();
        SodApiClient.customer.rentals = new ArrayList<>();
        SodApiClient.logOut(app);
        assertFalse(SodApiClient.customer.isSignedIn());
        assertNull(SodApiClient.customer.items);
        assertNull(SodApiClient.customer.rentals);
        // After logOut the session check answers as if no one had ever signed in.
        assertEquals(SodApiClient.RESULT_NON_SHAW_CUSTOMER, code(cb -> SodApiClient.checkSession(app, cb)));
    }
}
