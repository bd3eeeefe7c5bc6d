/*
 * Checks the client's connection life cycle against the signaling server. A valid token fills user
 * and project; a bad signature and an expired token are each reported through the connection
 * listener, with different outcomes afterwards. The remaining tests check that server pings are
 * answered and that a dropped connection comes back and then delivers a message sent while it was
 * down. Results are read from a Recorder as text lines.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.stub.SignalingServer;
import com.milatro.stub.Tokens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientConnectionTest {

    @Test
    public void connectsWithTokenAndFillsUser() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.connect("conn-alice", app);
        assertTrue(client.isConnected());
        assertEquals("conn-alice", client.getUserId());
        assertEquals(StandIns.SETTINGS.apiKeys.getJSONObject(0).getInt("projectId"), client.getProjectId());
        StandIns.close(client);
    }

    @Test
    public void badSignatureIsReportedAndNotRetried() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.client(app);
        String token = Tokens.accessToken(StandIns.SETTINGS, "conn-bad", 3600);
        // Replaces the last two characters, so the token's signature no longer matches.
        client.connect(token.substring(0, token.length() - 2) + "xx");
        assertEquals("connection error 10 Invalid signature.", app.await("connection error"));
        // The pause gives a reconnect or token request time to appear; neither may.
        Thread.sleep(1500);
        assertFalse(app.has("disconnected true"));
        assertFalse(app.has("new token"));
        assertFalse(client.isConnected());
    }

    @Test
    public void expiredTokenAsksForNewOne() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.client(app);
        // A lifetime of -60 yields a token that has already expired.
        client.connect(Tokens.accessToken(StandIns.SETTINGS, "conn-expired", -60));
        assertEquals("connection error 6 Access token is expired or invalid.", app.await("connection error"));
        // Unlike a bad signature, expiry makes the client ask the app for a new token, and
        // connecting with a fresh one succeeds.
        app.await("new token");
        client.connect(Tokens.accessToken(StandIns.SETTINGS, "conn-expired", 3600));
        app.await("connected false conn-expired");
        StandIns.close(client);
    }

    @Test
    public void answersServerPing() throws Exception {
        SignalingServer server = StandIns.signaling();
        MilatroClient client = StandIns.connect("conn-ping", new Recorder());
        // The count is read after connecting, so only pings answered afterwards count.
        int before = server.pingsReceived.get();
        StandIns.waitUntil(() -> server.pingsReceived.get() > before);
        assertTrue(server.pingsReceived.get() > before);
        StandIns.close(client);
    }

    @Test
    public void reconnectsAfterDropAndSendsQueuedRequests() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = StandIns.connect("conn-drop-alice", alice);
        MilatroClient bobClient = StandIns.connect("conn-drop-bob", bob);
        StandIns.signaling().dropConnections("conn-drop-alice");
        alice.await("disconnected true");
        // Sent while Alice is disconnected; its status and delivery must follow the reconnect.
        aliceClient.sendCustomMessage("conn-drop-bob", new JSONObject().put("n", 1), alice.status("queued"));
        alice.await("connected true conn-drop-alice");
        alice.await("queued ok");
        assertEquals("custom conn-drop-alice {\"n\":1}", bob.await("custom"));
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }
}
