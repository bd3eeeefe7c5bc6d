/*
 * Tests app-to-app calls between clients of Alice and Bob: answering and hanging up, rejecting,
 * early hangup, errors before connecting and from the server, in-call controls, a second call
 * during a live one, and a callee with two devices. call() always places the call from aliceClient
 * with Alice's recorder as listener. Bob's side is driven through bob.lastCall, which his recorder
 * fills on each incoming call. Every step waits on recorder lines, so the assertions follow the
 * order in which callbacks arrive.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.StandIns;
import com.milatro.common.RequestState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Recorder alice = new Recorder();
    private final Recorder bob = new Recorder();
    /**
     * Set inside each test; closeAll closes both clients. Tests that never connect Bob close only
     * Alice's client.
     */
    private MilatroClient aliceClient;
    private MilatroClient bobClient;

    /**
     * The from value need not match the connected user; one test uses that to get a server error.
     */
    private MilatroCall call(String from, String to, boolean video) {
        MilatroCall call = new MilatroCall(RuntimeEnvironment.getApplication(), aliceClient, from, to);
        call.setVideoCall(video);
        call.setCallListener(alice);
        call.makeCall();
        return call;
    }

    /** Alice calls Bob, Bob answers, and both sides have media. */
    private MilatroCall answeredCall(String name, boolean video) throws Exception {
        aliceClient = StandIns.connect(name + "-alice", alice);
        bobClient = StandIns.connect(name + "-bob", bob);
        // The video flag reaches Bob's incoming line, here "incoming <name>-alice false <video>".
        MilatroCall call = call(name + "-alice", name + "-bob", video);
        alice.await("state CALLING");
        bob.await("incoming " + name + "-alice false " + video);
        // initAnswer comes first and produces RINGING on Alice's side. Only after that does
        // answer() produce ANSWERED on both sides.
        bob.lastCall.initAnswer(RuntimeEnvironment.getApplication(), bobClient);
        alice.await("state RINGING");
        bob.lastCall.answer();
        bob.await("state ANSWERED");
        alice.await("state ANSWERED");
        // Media and remote stream lines are awaited on both sides, so a returned call is fully
        // connected.
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
        alice.await("remote stream");
        bob.await("remote stream");
        return call;
    }

    private void closeAll() {
        StandIns.close(aliceClient);
        StandIns.close(bobClient);
    }

    @Test
    public void appToAppCallIsAnsweredAndHungUp() throws Exception {
        MilatroCall call = answeredCall("c1", false);
        // Both ends share one call id.
        assertEquals(call.getCallId(), bob.lastCall.getCallId());
        alice.await("local stream");
        bob.await("local stream");
        // Alice hanging up ends the call on Bob's side.
        call.hangup();
        bob.await("state ENDED");
        closeAll();
    }

    @Test
    public void rejectedCallIsBusyAndEarlyHangupEndsAnswer() throws Exception {
        aliceClient = StandIns.connect("c2-alice", alice);
        bobClient = StandIns.connect("c2-bob", bob);
        call("c2-alice", "c2-bob", false);
        alice.await("state CALLING");
        bob.await("incoming");
        // A rejection by the callee reaches the caller as BUSY.
        bob.lastCall.reject();
        alice.await("state BUSY");

        MilatroCall second = call("c2-alice", "c2-bob", false);
        alice.await("state CALLING");
        bob.await("incoming");
        // Alice hangs up before Bob answers, which ends the call on Bob's side.
        second.hangup();
        bob.await("state ENDED");
        // Calling initAnswer on the ended call yields another ENDED line rather than RINGING.
        bob.lastCall.initAnswer(RuntimeEnvironment.getApplication(), bobClient);
        bob.await("state ENDED");
        // the call is gone on the server: its CALL_STATE reply is r 1
        bob.lastCall.reject();
        // Rejecting the ended call gives error -1 with this message.
        assertEquals("call error -1 This call does not exist on Milatro server.", bob.await("call error"));
        closeAll();
    }

    @Test
    public void callErrorsBeforeConnectAndFromServer() throws Exception {
        aliceClient = StandIns.client(alice);
        call("c3-alice", "c3-bob", false);
        // Making a call on a client that never connected fails at once with error -1.
        assertEquals("call error -1 MilatroClient has not been connected yet.", alice.await("call error"));

        aliceClient = StandIns.connect("c3-alice", alice);
        // A from value other than the connected user is refused by the server with error 5.
        call("someone-else", "c3-bob", false);
        assertEquals("call error 5 From number is not your account's answer.", alice.await("call error"));
        // Calling a user with no connected client still reaches CALLING, then ends.
        call("c3-alice", "c3-nobody", false);
        alice.await("state CALLING");
        alice.await("state ENDED");
        StandIns.close(aliceClient);
    }

    @Test
    public void dtmfInfoHoldAndVideoUpgradeInCall() throws Exception {
        MilatroCall call = answeredCall("c4", false);
        call.sendDTMF("12#", alice.status("dtmf"));
        alice.await("dtmf ok");
        call.sendDTMF("x", alice.status("dtmf"));
        // Digits and '#' are sent successfully, while "x" fails with code 2.
        assertEquals("dtmf error 2 Failed to send a DTMF", alice.await("dtmf error"));

        call.sendCallInfo(new JSONObject().put("note", "hello"));
        // The info JSON reaches Bob's recorder as its string form.
        assertEquals("info {\"note\":\"hello\"}", bob.await("info"));

        call.hold(alice.status("hold"));
        alice.await("hold ok");
        call.unHold(alice.status("unhold"));
        alice.await("unhold ok");

        assertFalse(bob.lastCall.isVideoCall());
        // No recorder line marks the upgrade, so the test polls Bob's call. waitUntil never fails
        // on its own, which is why the assertion follows.
        call.enableVideo(true);
        StandIns.waitUntil(() -> bob.lastCall.isVideoCall());
        assertTrue(bob.lastCall.isVideoCall());
        call.hold(alice.status("hold video"));
        // Once the call carries video, both hold and unHold are refused with -1.
        assertEquals("hold video error -1 Only can hold a voice call.", alice.await("hold video error"));
        call.unHold(alice.status("unhold video"));
        assertEquals("unhold video error -1 Only can hold a voice call.", alice.await("unhold video error"));

        call.mute(true);
        // Muting disables the local audio track; the test polls, then asserts.
        StandIns.waitUntil(() -> !call.peer.audioTrack.enabled());
        assertFalse(call.peer.audioTrack.enabled());
        call.setSpeakerphoneOn(true);
        assertTrue(call.isSpeakerPhoneOn());
        call.setSpeakerphoneOn(false);
        assertFalse(call.isSpeakerPhoneOn());
        call.switchCamera(null);
        call.renderLocalView(false);
        call.renderRemoteView(true);
        // A one-element array lets the anonymous listener hand its result back to the test.
        final MilatroCall.MilatroCallStats[] stats = new MilatroCall.MilatroCallStats[1];
        call.getStats(new MilatroCall.CallStatsListener() {
            @Override
            public void onCallStats(MilatroCall.MilatroCallStats callStats) {
                stats[0] = callStats;
                alice.add("stats");
            }
        });
        alice.await("stats");
        assertTrue(stats[0].callBytesReceived > 0);
        closeAll();
    }

    @Test
    public void videoCallWhileAudioCallIsLiveThenFirstEnds() throws Exception {
        // no media is shared yet, as in an app whose first call this is
        CallMediaManager.factoryInitialized = false;
        // These static fields outlive a single test in the same JVM; resetting them keeps this
        // test independent of calls made before it.
        CallMediaManager.videoCapturer = null;
        MilatroCall first = answeredCall("c7", false);
        MilatroCall second = call("c7-alice", "c7-bob", true);
        alice.await("state CALLING");
        // The second call's incoming line has the video flag true.
        bob.await("incoming c7-alice false true");
        bob.lastCall.initAnswer(RuntimeEnvironment.getApplication(), bobClient);
        bob.lastCall.answer();
        alice.await("state ANSWERED");
        // The video call gets exactly one local video track even though the first call was audio
        // only.
        assertEquals(1, second.localStream.videoTracks.size());

        first.hangup();
        // This blocks until an empty task, submitted after hangup, has run on Alice's client
        // executor; the speakerphone check follows that.
        aliceClient.executor.submit(() -> { }).get();
        second.setSpeakerphoneOn(true);
        assertTrue(second.isSpeakerPhoneOn());
        closeAll();
    }

    @Test
    public void holdBeforeAnswerIsRefused() throws Exception {
        aliceClient = StandIns.connect("c5-alice", alice);
        bobClient = StandIns.connect("c5-bob", bob);
        MilatroCall call = call("c5-alice", "c5-bob", false);
        alice.await("state CALLING");
        call.hold(alice.status("hold"));
        // hold before answer is refused with -1.
        assertEquals("hold error -1 Call not answered.", alice.await("hold error"));
        call.hangup();
        closeAll();
    }

    @Test
    public void anotherDeviceOfCalleeAnswers() throws Exception {
        aliceClient = StandIns.connect("c6-alice", alice);
        bobClient = StandIns.connect("c6-bob", bob);
        Recorder bob2 = new Recorder();
        // A second client for the same user id, so both of Bob's devices receive each incoming
        // call.
        MilatroClient bob2Client = StandIns.connect("c6-bob", bob2);
        // liveCalls is static and other tests may leave calls counted, so this test checks the
        // change from its own starting value.
        int liveCalls = RequestState.liveCalls;
        call("c6-alice", "c6-bob", false);
        alice.await("state CALLING");
        bob.await("incoming");
        bob2.await("incoming");
        bob.lastCall.initAnswer(RuntimeEnvironment.getApplication(), bobClient);
        // Once the first device calls initAnswer, the second device learns the call is ringing
        // elsewhere.
        bob2.await("other device RINGING");
        bob2.lastCall.initAnswer(RuntimeEnvironment.getApplication(), bob2Client);
        bob.lastCall.answer();
        alice.await("state ANSWERED");
        bob2.await("other device ANSWERED");
        // Alice's and Bob's media stay; the second device's is let go
        StandIns.waitUntil(() -> RequestState.liveCalls == liveCalls + 2);
        assertEquals(liveCalls + 2, RequestState.liveCalls);
        bob2.lastCall.answer();
        // Answering from the second device after the first has answered gives error -2.
        assertEquals("call error -2 This call is answered from another device.", bob2.await("call error"));
        // a late refusal from the second device: the server's CALL_STATE reply is r 2
        bob2.lastCall.reject();
        assertEquals("call error -2 This call is answered from another device.", bob2.await("call error"));

        call("c6-alice", "c6-bob", false);
        alice.await("state CALLING");
        bob.await("incoming");
        bob2.await("incoming");
        bob.lastCall.reject();
        alice.await("state BUSY");
        // A rejection from one device reaches the caller as BUSY and the other device as "other
        // device BUSY".
        bob2.await("other device BUSY");
        closeAll();
        StandIns.close(bob2Client);
    }
}
