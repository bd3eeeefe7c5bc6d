/*
 * Tests calls between an app user and a phone number, where the signaling server from StandIns
 * plays the phone side, and the transfer of such calls to another user. callPhone places an
 * app-to-phone call from Alice and waits for the CALLING line. Other tests make the phone call in
 * or hang up through the signaling server. Assertions match whole recorder lines, so SIP codes and
 * reasons are checked in their order of arrival.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.Recorder;
import com.milatro.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    private final Recorder alice = new Recorder();

    /**
     * No video flag is set here. A CALLING state carries sip code -1, which is what the awaited
     * line expects.
     */
    private MilatroCall callPhone(MilatroClient client, String from, String number) throws Exception {
        MilatroCall call = new MilatroCall(RuntimeEnvironment.getApplication(), client, from, number);
        call.setCallListener(alice);
        call.makeCall();
        alice.await("state CALLING -1");
        return call;
    }

    @Test
    public void appCallsPhoneWhichAnswersAndHangsUp() throws Exception {
        MilatroClient client = StandIns.connect("p1-alice", alice);
        MilatroCall call = callPhone(client, "p1-alice", "+84900000001");
        // A phone number as callee makes this an app-to-phone call.
        assertTrue(call.isAppToPhoneCall());
        // Provisional responses arrive in order, 180 then 183, and then 200 on answer.
        assertEquals("state RINGING 180 Ringing", alice.await("state RINGING"));
        assertEquals("state RINGING 183 Session Progress", alice.await("state RINGING"));
        assertEquals("state ANSWERED 200 OK", alice.await("state ANSWERED"));
        alice.await("media CONNECTED");
        // the phone's candidate, sent after its answer, adds to the bytes of that answer
        int answerBytes = call.peer.peerConnection.getRemoteDescription().description.length();
        final int[] bytes = new int[1];
        StandIns.waitUntil(() -> {
            // getStats reports through a callback, so each poll checks the value from an earlier
            // callback; the loop may need several rounds.
            call.getStats(stats -> bytes[0] = stats.callBytesReceived);
            return bytes[0] > answerBytes;
        });
        assertTrue(bytes[0] > answerBytes);
        StandIns.signaling().phoneHangsUp("+84900000001");
        // A hangup from the phone side ends the call with sip code -1 and reason "Bye".
        assertEquals("state ENDED -1 Bye", alice.await("state ENDED"));
        StandIns.close(client);
    }

    @Test
    public void phoneCallsAppWhichAnswers() throws Exception {
        MilatroClient client = StandIns.connect("p2-alice", alice);
        StandIns.signaling().phoneCalls("+84900000002", "p2-alice", false);
        // The line shows the caller's number, true for a phone-to-app call, and false for no
        // video.
        alice.await("incoming +84900000002 true false");
        // a person answers once the phone's offer, sent right after the call, has reached the app
        StandIns.waitUntil(() -> client.pendingSdps.containsKey(alice.lastCall.getCallId() + "phone-network"));
        // initAnswer and answer run only once the phone's offer is stored in pendingSdps.
        alice.lastCall.initAnswer(RuntimeEnvironment.getApplication(), client);
        alice.lastCall.answer();
        alice.await("state ANSWERED");
        alice.await("media CONNECTED");
        alice.await("remote stream");
        StandIns.close(client);
    }

    @Test
    public void answeredPhoneCallIsTransferred() throws Exception {
        Recorder bob = new Recorder();
        MilatroClient client = StandIns.connect("p3-alice", alice);
        MilatroClient bobClient = StandIns.connect("p3-bob", bob);
        MilatroCall call = callPhone(client, "p3-alice", "+84900000003");
        call.transferToUserId("p3-bob", alice.status("early transfer"));
        // Transfer before the call has media is refused with -2.
        assertEquals("early transfer error -2 Call not answered.", alice.await("early transfer error"));
        alice.await("media CONNECTED");
        call.transferToUserId("p3-bob", alice.status("transfer"));
        alice.await("transfer ok");
        // After a successful transfer, Bob receives the phone's call as a phone-to-app call, and
        // Alice's leg ends.
        bob.await("incoming +84900000003 true false");
        alice.await("state ENDED");
        StandIns.close(client);
        StandIns.close(bobClient);
    }

    @Test
    public void transferRefusals() throws Exception {
        Recorder bob = new Recorder();
        MilatroClient client = StandIns.connect("p4-alice", alice);
        MilatroClient bobClient = StandIns.connect("p4-bob", bob);
        MilatroCall appCall = new MilatroCall(RuntimeEnvironment.getApplication(), client, "p4-alice", "p4-bob");
        appCall.transferToUserId("p4-bob", alice.status("app transfer"));
        // A call between two app users, never even placed, is refused with -1.
        assertEquals("app transfer error -1 Only can transfer in an app-to-phone or a phone-to-app call", alice.await("app transfer error"));

        MilatroCall call = callPhone(client, "p4-alice", "+84900000004");
        alice.await("media CONNECTED");
        call.transferToUserId("", alice.status("empty"));
        // An empty user id gives 5, an unconnected user gives 2, and an unknown call id gives 1.
        assertEquals("empty error 5 User id is null", alice.await("empty error"));
        call.transferToUserId("p4-nobody", alice.status("offline"));
        assertEquals("offline error 2 User is null.", alice.await("offline error"));
        // Replacing the call id makes the server unable to find the call.
        call.callId = "no-such-call";
        call.transferToUserId("p4-bob", alice.status("unknown"));
        assertEquals("unknown error 1 Call not found.", alice.await("unknown error"));
        StandIns.close(client);
        StandIns.close(bobClient);
    }
}
