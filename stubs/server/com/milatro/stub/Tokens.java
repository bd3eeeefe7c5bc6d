/* Part of the signaling server stand-in (named in the README): makes and checks the HS256 tokens. */
package com.milatro.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Tokens {

    private Tokens() {
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed access token; header and payload are as given, so a run can make bad ones too. */
    public static String sign(JSONObject header, JSONObject payload, String secret) {
        String body = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + hmac(secret, body);
    }

    /** An HS256 access token of the settings' first API key for a user, valid for ttlSeconds. */
    public static String accessToken(StubSettings settings, String userId, long ttlSeconds) {
        try {
            JSONObject key = settings.apiKeys.getJSONObject(0);
            JSONObject header = new JSONObject().put("typ", "JWT").put("alg", "HS256");
            JSONObject payload = new JSONObject().put("jti", key.getString("sid") + "-" + System.nanoTime())
                    .put("iss", key.getString("sid"))
                    .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds)
                    .put("userId", userId);
            return sign(header, payload, key.getString("secret"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
