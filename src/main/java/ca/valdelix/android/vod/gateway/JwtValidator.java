package ca.valdelix.android.vod.gateway;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks an ID token's claims: "sub" must equal the subject, "aud" must be or contain the
 * audience and "exp" must be in the future. The signature is not checked.
 */
public class JwtValidator {

    private String jwt;
    private String subject;
    private String audience;
    private ApiCallback callback;

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public void setCallback(ApiCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks the current values now and posts the outcome to the main looper: onComplete when
     * the token is valid, otherwise onError with the reason.
     */
    public void verifyAsync() {
        final ApiCallback target = callback;
        final String reason = check(jwt, subject, audience);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (reason == null) {
                    target.onComplete();
                } else {
                    target.onError(new IllegalStateException(reason), reason);
                }
            }
        });
    }

    /**
     * Null when the claims are valid, otherwise why not.
     */
    private static String check(String jwt, String subject, String audience) {
        JSONObject claims;
        try {
            String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
            if (parts.length < 2) {
                return "Malformed JWT";
            }
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return "Malformed JWT";
        }

        if (subject == null || !subject.equals(claims.optString("sub", null))) {
            return "JWT subject mismatch";
        }
        if (!hasAudience(claims.opt("aud"), audience)) {
            return "JWT audience mismatch";
        }
        if (!claims.has("exp")) {
            return "Malformed JWT: no exp";
        }
        long exp = claims.optLong("exp", 0);
        if (exp * 1000L <= System.currentTimeMillis()) {
            return "JWT expired";
        }
        return null;
    }

    private static boolean hasAudience(Object aud, String audience) {
        if (audience == null || aud == null) {
            return false;
        }
        if (aud instanceof JSONArray) {
            JSONArray array = (JSONArray) aud;
            for (int ii = 0; ii < array.length(); ii++) {
                if (audience.equals(array.optString(ii, null))) {
                    return true;
                }
            }
            return false;
        }
        return audience.equals(aud);
    }
}
