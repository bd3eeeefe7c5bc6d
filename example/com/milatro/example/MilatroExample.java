/*
 * Runs a full call and then a room session between two users against locally started signaling and
 * room servers, and moves to each step only after the callback it depends on has arrived. Each
 * User owns one dynamic proxy that implements four listener interfaces, so every callback from
 * client, call, room and stream goes through print, which logs it and queues its name. waitFor
 * then takes matching entries off that queue on the test thread. The room server starts first
 * because the signaling server needs its host before it starts.
 */
package com.milatro.example;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.stub.RoomServer;
import com.milatro.stub.SignalingServer;
import com.milatro.stub.StubSettings;
import com.milatro.stub.Tokens;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, run under Robolectric against the stand-in servers of stubs/:
 * two users connect, Alice calls Bob, Bob answers, Alice sends a DTMF digit and hangs up; Alice
 * makes a room and publishes a stream, Bob joins it and subscribes. Every callback is printed as it
 * arrives. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroExample {

    /** One listener for all of a user's callbacks: it prints each one and hands its name on. */
    static final class User {
        final String name;
        /**
         * Filled by print on whatever thread delivers a callback and drained by waitFor on the
         * test thread, hence a concurrent queue.
         */
        final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
        final Object listener;
        /**
         * Set only when onIncomingCall fires, so the test can reach the call object the SDK
         * created for Bob only after waiting for that callback.
         */
        MilatroCall incomingCall;
        MilatroStream addedStream;

        User(String name) {
            this.name = name;
            // One proxy implements all four listeners, so the same object can be cast to whichever
            // listener type a setter needs.
            listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MilatroConnectionListener.class,
                    MilatroCall.MilatroCallListener.class, MilatroRoomListener.class, MilatroStream.MilatroStreamListener.class},
                    (proxy, method, args) -> {
                        // Object methods are not callbacks: equals compares identity, hashCode is
                        // always 0 and toString returns the user name, so none of them get printed
                        // or queued.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : name;
                        }
                        // The incoming call arrives with no listener, so the proxy attaches
                        // itself; later state changes of Bob's call then reach the same queue.
                        if (method.getName().equals("onIncomingCall")) {
                            incomingCall = (MilatroCall) args[0];
                            incomingCall.setCallListener((MilatroCall.MilatroCallListener) proxy);
                        } else if (method.getName().equals("onStreamAdded")) {
                            addedStream = (MilatroStream) args[0];
                        }
                        print(method.getName(), args);
                        return null;
                    });
        }

        /**
         * Builds one log line with a short label for each known argument type, e.g. onIncomingCall
         * with a call whose id is c1 prints "bob: onIncomingCall call c1".
         */
        void print(String callback, Object[] args) {
            StringBuilder line = new StringBuilder(name).append(": ").append(callback);
            // Status results pass null arguments; an empty array lets the loop run zero times.
            for (Object arg : args == null ? new Object[0] : args) {
                line.append(' ').append(arg instanceof MilatroCall ? "call " + ((MilatroCall) arg).getCallId()
                        : arg instanceof MilatroRoom ? "room " + ((MilatroRoom) arg).getId()
                        : arg instanceof MilatroStream ? "stream of " + ((MilatroStream) arg).getUserId()
                        : arg instanceof MilatroClient ? "user " + ((MilatroClient) arg).getUserId()
                        : arg instanceof MilatroError ? ((MilatroError) arg).getCode() + " " + ((MilatroError) arg).getMessage()
                        : String.valueOf(arg));
            }
            System.out.println(line);
            // The queued entry starts with the callback name, which is all waitFor matches;
            // status("sendDTMF") success queues "sendDTMF onSuccess ", so waitFor("sendDTMF")
            // accepts either outcome.
            callbacks.add(callback + " " + (args == null ? "" : Arrays.toString(args)));
        }

        /**
         * Turns a status result into a pseudo-callback named what plus " onSuccess" or " onError",
         * so it goes through the same print and waitFor path.
         */
        StatusListener status(final String what) {
            return new StatusListener() {
                @Override
                public void onSuccess() {
                    print(what + " onSuccess", null);
                }

                @Override
                public void onError(MilatroError error) {
                    print(what + " onError", new Object[]{error});
                }
            };
        }

        /** Waits for a callback of that name that has not been waited for yet. */
        void waitFor(String callback) throws InterruptedException {
            // The 20-second deadline is checked between polls that are 20 ms apart.
            long end = System.currentTimeMillis() + 20000;
            while (!callbacks.removeIf(new java.util.function.Predicate<String>() {
                boolean found;

                @Override
                public boolean test(String next) {
                    // The found flag lets removeIf drop only the first entry that starts with the
                    // name, so two identical callbacks need two waits; a name that merely starts
                    // with the given text also matches.
                    return !found && (found = next.startsWith(callback));
                }
            })) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException(name + " got no " + callback);
                }
                Thread.sleep(20);
            }
        }

        MilatroClient connect(Context context, StubSettings settings) throws InterruptedException {
            MilatroClient client = new MilatroClient(context);
            client.setServerHost("127.0.0.1");
            client.setConnectionListener((MilatroConnectionListener) listener);
            // The last argument is the token's lifetime; the connection tests pass a negative one
            // to get an expired token.
            client.connect(Tokens.accessToken(settings, name, 3600));
            // Returns only once the listener reports the connection, so callers get a client ready
            // for calls and rooms.
            waitFor("onConnectionConnected");
            return client;
        }
    }

    @Test
    public void run() throws Exception {
        StubSettings settings = StubSettings.load();
        RoomServer roomServer = new RoomServer(settings);
        roomServer.start();
        SignalingServer signaling = new SignalingServer(settings);
        // The signaling server must know the room server's host before it starts.
        signaling.roomHost = roomServer.host();
        signaling.start();
        Context context = RuntimeEnvironment.getApplication();

        User alice = new User("alice");
        User bob = new User("bob");
        MilatroClient aliceClient = alice.connect(context, settings);
        MilatroClient bobClient = bob.connect(context, settings);

        MilatroCall call = new MilatroCall(context, aliceClient, "alice", "bob");
        // The listener is set before makeCall so that the call's first callbacks reach Alice's
        // queue.
        call.setCallListener((MilatroCall.MilatroCallListener) alice.listener);
        call.makeCall();
        bob.waitFor("onIncomingCall");
        // initAnswer ties the incoming call to Bob's client; answer is sent only after Alice has
        // seen a signaling state change.
        bob.incomingCall.initAnswer(context, bobClient);
        alice.waitFor("onSignalingStateChange");
        bob.incomingCall.answer();
        alice.waitFor("onMediaStateChange");
        bob.waitFor("onMediaStateChange");
        // DTMF is sent only after both sides have reported a media state change.
        call.sendDTMF("5", alice.status("sendDTMF"));
        alice.waitFor("sendDTMF");
        call.hangup();
        bob.waitFor("onSignalingStateChange");

        MilatroRoom aliceRoom = new MilatroRoom(aliceClient);
        aliceRoom.setRoomListener((MilatroRoomListener) alice.listener);
        aliceRoom.makeRoom();
        alice.waitFor("onRoomConnected");
        MilatroStream stream = new MilatroStream(context);
        stream.setStreamListener((MilatroStream.MilatroStreamListener) alice.listener);
        aliceRoom.publish(stream);
        alice.waitFor("onStreamPublished");
        // Bob joins by Alice's room id, which is read only after onRoomConnected.
        MilatroRoom bobRoom = new MilatroRoom(bobClient, aliceRoom.getId());
        bobRoom.setRoomListener((MilatroRoomListener) bob.listener);
        bobRoom.joinRoom();
        bob.waitFor("onStreamAdded");
        // Bob's listener goes on the received stream before subscribe, so the media and subscribed
        // callbacks reach his queue.
        bob.addedStream.setStreamListener((MilatroStream.MilatroStreamListener) bob.listener);
        bobRoom.subscribe(bob.addedStream);
        // waitFor searches the whole queue, so these two waits pass in whichever order the
        // callbacks arrive.
        bob.waitFor("onStreamMediaAvailable");
        bob.waitFor("onStreamSubscribed");
    }
}
