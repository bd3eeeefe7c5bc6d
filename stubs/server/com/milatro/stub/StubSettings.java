/* Settings of the server stand-ins (named in the README), read from stub-settings.json. */
package com.milatro.stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubSettings {
    public int signalingPort;
    public long pingIntervalMs;
    public JSONArray apiKeys;
    public JSONArray iceServers;
    public String roomSecret;

    public static StubSettings load() {
        try (InputStream in = StubSettings.class.getClassLoader().getResourceAsStream("stub-settings.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            StubSettings settings = new StubSettings();
            settings.signalingPort = json.getInt("signalingPort");
            settings.pingIntervalMs = json.getLong("pingIntervalMs");
            settings.apiKeys = json.getJSONArray("apiKeys");
            settings.iceServers = json.getJSONArray("iceServers");
            settings.roomSecret = json.getString("roomSecret");
            return settings;
        } catch (Exception e) {
            throw new IllegalStateException("stub-settings.json", e);
        }
    }
}
