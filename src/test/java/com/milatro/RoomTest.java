/*
 * Tests room creation and joining, room errors, publishing and subscribing streams, and rejoining
 * after a dropped connection, against the servers that StandIns starts. Each test connects clients
 * through StandIns.connect and drives MilatroRoom and MilatroStream. It proceeds by waiting on
 * lines in the per-user Recorder, then closes its clients with StandIns.close. JUnit 4 builds a
 * new instance for each test method, so the recorders start empty in every test.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.conference.RoomConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private final Recorder alice = new Recorder();
    private final Recorder bob = new Recorder();

    /**
     * The listener is set before the caller makes or joins the room, so the first room callback is
     * not missed.
     */
    private static MilatroRoom room(MilatroClient client, int roomId, Recorder recorder) {
        MilatroRoom room = new MilatroRoom(client, roomId);
        room.setRoomListener(recorder);
        return room;
    }

    /** A room that the user made, once it reports onRoomConnected. */
    private static MilatroRoom madeRoom(MilatroClient client, Recorder recorder) throws InterruptedException {
        // Id 0 is passed for a new room. The room's real id is read afterwards through getId.
        MilatroRoom room = room(client, 0, recorder);
        room.makeRoom();
        // This consumes the "room connected" line, so later awaits on the same recorder match only
        // newer lines.
        recorder.await("room connected");
        return room;
    }

    private static MilatroStream stream(Recorder recorder) {
        MilatroStream stream = new MilatroStream(RuntimeEnvironment.getApplication());
        stream.setStreamListener(recorder);
        return stream;
    }

    @Test
    public void roomIsMadeAndJoined() throws Exception {
        MilatroClient aliceClient = StandIns.connect("r1-alice", alice);
        MilatroClient bobClient = StandIns.connect("r1-bob", bob);
        MilatroRoom made = madeRoom(aliceClient, alice);
        // A made room must report a positive id and be connected once onRoomConnected has fired.
        assertTrue(made.getId() > 0 && made.isConnected());
        MilatroRoom joined = room(bobClient, made.getId(), bob);
        joined.joinRoom();
        // Including the id in the awaited line checks that Bob joined Alice's room, not just some
        // room.
        bob.await("room connected " + made.getId());

        // Disconnecting and joining again on the same MilatroRoom object must connect again, as
        // the second line shows.
        joined.disconnectRoom();
        joined.joinRoom();
        bob.await("room connected " + made.getId());
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }

    @Test
    public void roomErrors() throws Exception {
        MilatroClient client = StandIns.client(alice);
        // The client here is built but never connected; makeRoom then reports room error 5.
        room(client, 0, alice).makeRoom();
        assertEquals("room error 5", alice.await("room error"));
        client = StandIns.connect("r2-alice", alice);
        // After connecting, joining an id that no test has made reports room error 4.
        room(client, 987654, alice).joinRoom();
        assertEquals("room error 4", alice.await("room error"));

        // A valid token is taken before the bad cases; the failed attempts below do not stop it
        // being used at the end.
        String good = tokenOfNewRoom(client);
        // This connector is kept because its token "x" is not decodable; it is reused at the end
        // with a good token.
        RoomConnector connector = connectWithToken(client, "x");
        assertEquals("room error 3", alice.await("room error"));
        connectWithToken(client, encode(new JSONObject().put("secure", true)));
        assertEquals("room error 3", alice.await("room error"));
        JSONObject token = new JSONObject(new String(Base64.decode(good, Base64.DEFAULT), "UTF-8"));
        // JSONObject.put changes token in place, so each later case also carries the forged
        // signature.
        connectWithToken(client, encode(token.put("signature", "forged")));
        assertEquals("room error 3", alice.await("room error"));
        // This token has both the forged signature and the changed host, yet the asserted code is
        // 2 rather than 3.
        connectWithToken(client, encode(token.put("host", "localhost:1")));
        assertEquals("room error 2", alice.await("room error"));

        // a connector whose token could not be read connects with a good one
        MilatroRoom room = room(client, 1, alice);
        // The same connector whose first connect failed now connects with the good token, reaching
        // "room connected".
        room.roomToken = good;
        connector.connect(room);
        alice.await("room connected");
        StandIns.close(client);
    }

    private String tokenOfNewRoom(MilatroClient client) throws Exception {
        // A separate recorder keeps this room's connect and disconnect lines out of Alice's list,
        // which the error assertions read.
        Recorder other = new Recorder();
        MilatroRoom made = madeRoom(client, other);
        // The room is left before its token is returned, so the token outlives the session that
        // issued it.
        made.leaveRoom();
        other.await("room disconnected");
        return made.roomToken;
    }

    private RoomConnector connectWithToken(MilatroClient client, String token) {
        // Each call builds a fresh room with id 1 and a fresh connector, with the token assigned
        // directly.
        MilatroRoom room = room(client, 1, alice);
        room.roomToken = token;
        RoomConnector connector = new RoomConnector(client);
        // The video thread is started before connect, in that order.
        connector.startVideoThread();
        connector.connect(room);
        return connector;
    }

    private static String encode(JSONObject token) {
        // NO_WRAP keeps the encoded token on one line. getBytes uses the platform default charset.
        return Base64.encodeToString(token.toString().getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void streamsArePublishedSubscribedAndRemoved() throws Exception {
        MilatroClient aliceClient = StandIns.connect("r3-alice", alice);
        MilatroClient bobClient = StandIns.connect("r3-bob", bob);
        MilatroRoom aliceRoom = madeRoom(aliceClient, alice);
        MilatroRoom bobRoom = room(bobClient, aliceRoom.getId(), bob);
        bobRoom.joinRoom();
        bob.await("room connected");

        MilatroStream local = stream(alice);
        aliceRoom.publish(local);
        // "false" is the republished flag of a first publish. Media availability follows, and then
        // Bob sees the stream under Alice's user id.
        alice.await("published false");
        alice.await("media available");
        bob.await("stream added r3-alice");
        MilatroStream remote = bob.lastStream;
        // The stream came from Bob's room listener. Its own listener must be set here so subscribe
        // callbacks reach Bob's recorder.
        remote.setStreamListener(bob);
        bobRoom.subscribe(remote);
        bob.await("subscribed false");
        bob.await("media available");

        // Each stream gets the same calls. The stats callback always records into Alice's
        // recorder, so each pass waits for exactly one "stats" line and checks that bytes were
        // received.
        for (MilatroStream stream : new MilatroStream[]{local, remote}) {
            stream.mute(true);
            stream.enableVideo(false);
            stream.renderView(true);
            stream.getStats(new MilatroStream.MilatroStreamStatsListener() {
                @Override
                public void onCallStats(MilatroStream.MilatroStreamStats stats) {
                    alice.add("stats " + (stats.bytesReceived > 0));
                }
            });
            assertEquals("stats true", alice.await("stats"));
        }
        local.switchCamera();
        aliceRoom.setSpeakerphoneOn(true);

        aliceRoom.unpublish(local);
        alice.await("unpublished");
        // Unpublishing on Alice's side removes the stream on Bob's side.
        bob.await("stream removed r3-alice");

        MilatroStream second = stream(alice);
        aliceRoom.publish(second);
        // A new stream object is reported as a first publish again ("published false").
        alice.await("published false");
        bob.await("stream added r3-alice");
        bobRoom.subscribe(bob.lastStream);
        bob.await("subscribed false");
        bobRoom.unsubscribe(bob.lastStream);
        bob.await("unsubscribed");

        aliceRoom.leaveRoom();
        alice.await("room disconnected");
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }

    @Test
    public void joiningMemberIsOfferedOnlyNewestStreamOfEachUser() throws Exception {
        MilatroClient aliceClient = StandIns.connect("r5-alice", alice);
        MilatroClient bobClient = StandIns.connect("r5-bob", bob);
        MilatroRoom aliceRoom = madeRoom(aliceClient, alice);
        aliceRoom.publish(stream(alice));
        alice.await("published false");
        // The pause makes the second publish later than the first.
        Thread.sleep(20);
        MilatroStream newest = stream(alice);
        aliceRoom.publish(newest);
        alice.await("published false");

        room(bobClient, aliceRoom.getId(), bob).joinRoom();
        bob.await("stream added r5-alice");
        // Bob's only offered stream must be the second one published.
        assertEquals(newest.getId(), bob.lastStream.getId());
        Thread.sleep(300);
        // The first "stream added" line was consumed by await, so any line found now is a second
        // offer.
        assertFalse(bob.has("stream added"));
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }

    @Test
    public void roomIsRejoinedAndStreamRepublishedAfterReconnect() throws Exception {
        MilatroClient client = StandIns.connect("r4-alice", alice);
        MilatroRoom room = madeRoom(client, alice);
        room.publish(stream(alice));
        alice.await("published false");
        // After the connection for this user is dropped, the client reconnects ("connected true")
        // and the stream comes back with the republished flag set.
        StandIns.signaling().dropConnections("r4-alice");
        alice.await("connected true");
        alice.await("published true");
        StandIns.close(client);
    }
}
