/*
 * Checks custom messages and push-token handling against the signaling server and the app's stored
 * preferences. A message to a connected user arrives and reports success; one to an unknown user
 * reports an error. A push registration is stored as "registering" and turns "registered" once the
 * server confirms it, whether the client was online or connects later. Unregistrations stay in the
 * push_unregister list until the server confirms them, including when they are replayed on
 * reconnect.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.common.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static String stored(String key) {
        // Calls getInstance before the static read, in the same order MilatroClient uses.
        PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        return PrefsStore.getString(key);
    }

    private static String pushRecord() {
        // The key ends in the package name, matching how registerPushToken builds it.
        return stored("push_register_" + RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void awaitPushStatus(String status) throws Exception {
        // The status changes after a server reply, so it is polled before the assertion.
        StandIns.waitUntil(() -> new JSONObject(pushRecord()).getString("status").equals(status));
        assertEquals(status, new JSONObject(pushRecord()).getString("status"));
    }

    @Test
    public void customMessageReachesOtherUser() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = StandIns.connect("m1-alice", alice);
        MilatroClient bobClient = StandIns.connect("m1-bob", bob);
        aliceClient.sendCustomMessage("m1-bob", new JSONObject().put("text", "hi"), alice.status("send"));
        alice.await("send ok");
        assertEquals("custom m1-alice {\"text\":\"hi\"}", bob.await("custom"));
        aliceClient.sendCustomMessage("m1-nobody", new JSONObject().put("text", "hi"), alice.status("send"));
        assertEquals("send error 1 Failed to send a custom message.", alice.await("send error"));
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }

    @Test
    public void pushTokenRegistersNowOrOnNextConnect() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.connect("m2-alice", app);
        client.registerPushToken("token-m2", app.status("register"));
        app.await("register ok");
        awaitPushStatus("registered");
        StandIns.close(client);

        // This client never connects, so registerPushToken only stores the record, which must
        // still read registering.
        MilatroClient offline = StandIns.client(app);
        offline.registerPushToken("token-m2-later", app.status("offline register"));
        assertEquals("{\"token\":\"token-m2-later\",\"status\":\"registering\"}", pushRecord());
        offline.connect(com.milatro.stub.Tokens.accessToken(StandIns.SETTINGS, "m2-alice", 3600));
        awaitPushStatus("registered");
        // The later token replaced the earlier one under the same key.
        assertEquals("token-m2-later", new JSONObject(pushRecord()).getString("token"));
        StandIns.close(offline);
    }

    @Test
    public void pushTokenUnregisters() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.connect("m3-alice", app);
        client.registerPushToken("token-m3", app.status("register"));
        app.await("register ok");
        client.unregisterPushToken("token-m3", app.status("unregister"));
        app.await("unregister ok");
        String unregistering = stored("push_unregister");
        // The stored user_name is package, project id and user id joined by dots, so an entry for
        // this user ends in ".m3-alice" plus a closing quote; after the confirmation, none may
        // remain.
        assertFalse(unregistering != null && unregistering.contains(".m3-alice\""));

        client.unregisterPushToken("token-never-registered", app.status("unregister"));
        // The server rejects a token it never registered, so the entry stays stored for replay on
        // a later connect.
        assertEquals("unregister error 2 Fail to unregister push token. Device token does not exist.", app.await("unregister error"));
        assertTrue(stored("push_unregister").contains("token-never-registered"));
        StandIns.close(client);
    }

    @Test
    public void storedUnregisterIsReplayedOnConnect() throws Exception {
        Recorder app = new Recorder();
        MilatroClient client = StandIns.connect("m4-alice", app);
        client.registerPushToken("token-m4", app.status("register"));
        app.await("register ok");
        StandIns.close(client);
        // The unregister below happens after the disconnect, so it is only stored, not sent.
        app.await("disconnected false");

        client.unregisterPushToken("token-m4", app.status("unregister"));
        assertTrue(stored("push_unregister").contains("token-m4"));
        // Reconnecting replays the stored unregister; the entry disappears once the server
        // confirms it.
        client.connect(com.milatro.stub.Tokens.accessToken(StandIns.SETTINGS, "m4-alice", 3600));
        app.await("connected true m4-alice");
        StandIns.waitUntil(() -> !String.valueOf(stored("push_unregister")).contains("token-m4"));
        assertFalse(String.valueOf(stored("push_unregister")).contains("token-m4"));
        StandIns.close(client);
    }
}
