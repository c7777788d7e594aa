package ca.valdelix.android.vod.gateway;

import android.content.Context;
import android.util.Log;

import ca.valdelix.android.vod.model.Session;

import net.openid.appauth.AuthState;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * Signs the customer in and out. The signed-in customer is the shared static session.
 */
public class SodApiClient {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_UNKNOWN_ERROR = 1;
    public static final int RESULT_NETWORK_ERROR = 2;
    public static final int RESULT_NON_SHAW_CUSTOMER = 3;

    /**
     * The one customer session. logOut resets it in place, since screens keep references to it.
     */
    public static Session customer = new Session();

    /**
     * Loads the user info (checking the ID token when verify is set), then the customer info, and
     * reports one result code through callback.onCode.
     */
    public static void signIn(Context context, boolean verify, ApiCallback callback) {
        runSignIn(context, verify, RESULT_NETWORK_ERROR, callback);
    }

    /**
     * Restores the sign-in saved on this device. Without one, answers RESULT_NON_SHAW_CUSTOMER; an
     * unreachable server answers RESULT_UNKNOWN_ERROR.
     */
    public static void checkSession(Context context, ApiCallback callback) {
        AuthState authState = customer.loadAuthState(context);
        if (authState == null || authState.getAccessToken() == null) {
            callback.onCode(RESULT_NON_SHAW_CUSTOMER);
            return;
        }
        runSignIn(context, false, RESULT_UNKNOWN_ERROR, callback);
    }

    /**
     * Forgets the saved sign-in and the customer's profile, wishlist and orders.
     */
    public static void logOut(Context context) {
        customer.reset(context);
    }

    /**
     * The user info / customer info chain. networkCode is the answer when a server can't be
     * reached.
     */
    private static void runSignIn(final Context context, boolean verify, final int networkCode,
                                  final ApiCallback callback) {
        // The gateway may send more than one result (and onStart after each); only the first one
        // is passed on.
        final ApiCallback once = new ApiCallback() {
            private boolean done = false;

            @Override
            public void onCode(Integer code) {
                if (!done) {
                    done = true;
                    callback.onCode(code);
                }
            }

            @Override
            public void onError(Throwable error, String message) {
                Log.w("SodApiClient", "Sign-in failed: " + message, error);
                onCode(isUnreachable(error) ? networkCode : RESULT_UNKNOWN_ERROR);
            }
        };

        VodAdapterGateway.getUserInfo(context, customer, verify, new ApiCallback() {
            @Override
            public void onJson(JSONObject json) {
                VodAdapterGateway.getCustomerInfo(context, customer, once);
            }

            @Override
            public void onError(Throwable error, String message) {
                once.onError(error, message);
            }
        });
    }

    /**
     * True for a failed connection; false when the server answered, even with an error status
     * (HttpResponseException) or a body that is not JSON (ClientProtocolException).
     */
    private static boolean isUnreachable(Throwable error) {
        return error instanceof IOException && !(error instanceof ClientProtocolException);
    }
}
