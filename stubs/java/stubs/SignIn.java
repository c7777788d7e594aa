// Stand-in for the sign-in provider (signin.provider.example): the authorization page, the token endpoint
// (authorization codes with PKCE, Bearer access tokens, HS256 ID tokens) and the OpenID userinfo endpoint,
// for the customers listed in stubs/data/customers.json.
package stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignIn {

    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = random("").getBytes(StandardCharsets.US_ASCII);

    private SignIn() {
    }

    static String random(String prefix) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** GET /as/authorization.oauth2: 302 to redirect_uri with a code for a known ?user=, else error=access_denied. */
    static void authorization(StubServer.Req r) throws Exception {
        Map<String, String> p = r.params;
        String redirect = p.get("redirect_uri");
        if (redirect == null || !CLIENT_ID.equals(p.get("client_id"))) {
            r.send(400, "text/html; charset=utf-8", "<h1>Unknown client or missing redirect_uri</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The user is taken straight from the ?user= query parameter, and the response is an
        // immediate redirect with no sign-in page. A real OAuth authorization endpoint
        // authenticates the user interactively first.
        String user = p.get("user") == null ? null : p.get("user").trim().toLowerCase();
        String answer;
        if (!"code".equals(p.get("response_type"))) {
            answer = "error=unsupported_response_type";
        } else if (user == null || !StubServer.customers.containsKey(user)) {
            answer = "error=access_denied";
        } else {
            String code = random("ac-");
            Map<String, String> grant = new HashMap<>(p);
            grant.put("user", user);
            StubServer.codes.put(code, grant);
            answer = "code=" + enc(code);
        }
        if (p.get("state") != null) {
            answer += "&state=" + enc(p.get("state"));
        }
        r.ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        r.send(302, "text/plain", new byte[0]);
    }

    /** POST /as/token.oauth2 (form): exchanges a one-time code for an access token and an ID token. */
    static void token(StubServer.Req r) throws Exception {
        Map<String, String> p = r.params;
        if (!r.method.equals("POST")) {
            r.json(405, new JSONObject().put("error", "invalid_request"));
            return;
        }
        if (!"authorization_code".equals(p.get("grant_type"))) {
            r.json(400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        Map<String, String> grant = p.get("code") == null ? null
                : StubServer.codes.remove(p.get("code"));
        if (grant == null || !grant.get("redirect_uri").equals(p.get("redirect_uri"))
                || (p.get("client_id") != null && !CLIENT_ID.equals(p.get("client_id")))
                || !pkceMatches(grant.get("code_challenge"), grant.get("code_challenge_method"), p.get("code_verifier"))) {
            r.json(400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String user = grant.get("user");
        String accessToken = random("at-");
        StubServer.tokens.put(accessToken, user);
        r.ex.getResponseHeaders().set("Cache-Control", "no-store");
        r.json(200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", 3600).put("id_token", idToken(user, grant.get("nonce"))));
    }

    private static boolean pkceMatches(String challenge, String method, String verifier) throws Exception {
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if (!"S256".equals(method)) {
            return challenge.equals(verifier);
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
    }

    /** HS256 JWT signed with this run's random secret. */
    private static String idToken(String user, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://signin.provider.example").put("sub", user + "-sub")
                .put("aud", new JSONArray().put(CLIENT_ID).put("YOUR_AUDIENCE_ID")).put("iat", now).put("exp", now + 3600);
        if (nonce != null) {
            claims.put("nonce", nonce);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
    }

    /** GET or POST /idp/userinfo.openid with a Bearer token -> {"sub":"<name>-sub"}. */
    static void userinfo(StubServer.Req r) throws Exception {
        String user = StubServer.bearerUser(r);
        if (!r.method.equals("GET") && !r.method.equals("POST")) {
            r.json(405, new JSONObject().put("error", "invalid_request"));
        } else if (user == null) {
            r.json(401, new JSONObject().put("error", "invalid_token"));
        } else {
            r.json(200, new JSONObject().put("sub", user + "-sub"));
        }
    }
}
