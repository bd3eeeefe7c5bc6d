/*
 * Records every connection, call, room and stream callback as one text line in a shared list, so a
 * test thread can block until a given line arrives. Each callback formats its arguments into a
 * line and passes it to add, which appends under this object's lock and wakes any waiting thread.
 * await scans from the oldest line, removes the first match and returns it, or waits until its
 * deadline. Because await consumes what it returns, two awaits for the same prefix need two
 * recorded lines, while has only looks. lastCall and lastStream keep the newest incoming call and
 * added stream so tests can act on them.
 */
package com.milatro;

import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens as an app would and writes each callback down as one line of text; a test waits for the
 * lines it expects, in order of arrival.
 */
public class Recorder implements MilatroConnectionListener, MilatroCall.MilatroCallListener, MilatroRoomListener,
        MilatroStream.MilatroStreamListener {

    /**
     * Guarded by this. Lines are appended in arrival order and removed only by await, so lines
     * nobody waited for stay here and appear in a timeout message.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Written on the callback thread and read by the test thread, hence volatile. Each incoming
     * call overwrites it.
     */
    public volatile MilatroCall lastCall;
    public volatile MilatroStream lastStream;

    /**
     * notifyAll wakes every thread blocked in await so each can rescan. Tests also call this
     * directly to record their own lines, such as the stats results.
     */
    public synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    /** Waits up to 15 s for an event that starts with the prefix, takes it and returns it. */
    public synchronized String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so wakeups caused by unrelated lines do not restart the 15 s
        // budget.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Oldest first: with "state CALLING" and then "state RINGING" queued, await("state")
            // returns CALLING, and a second await("state") returns RINGING.
            for (Iterator<String> it = events.iterator(); it.hasNext(); ) {
                String event = it.next();
                if (event.startsWith(prefix)) {
                    // Removing the match means a later await for the same prefix must find a newer
                    // line.
                    it.remove();
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // Failing with the lines still queued shows what did arrive instead of the awaited
                // one.
                throw new AssertionError("No '" + prefix + "' among " + events);
            }
            // left is above zero here, because zero or less has already thrown; wait(0) would
            // block with no timeout. wait releases the lock so add can run.
            wait(left);
        }
    }

    /**
     * Unlike await, this neither waits nor removes anything. It only sees lines that no await has
     * consumed yet.
     */
    public synchronized boolean has(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each result is recorded under the given name. For example, status("hold") failing with code
     * -1 records "hold error -1 Call not answered.".
     */
    public StatusListener status(final String name) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                add(name + " ok");
            }

            @Override
            public void onError(MilatroError error) {
                add(name + " error " + error.getCode() + " " + error.getMessage());
            }
        };
    }

    @Override
    public void onConnectionConnected(MilatroClient client, boolean isReconnect) {
        // The reconnect flag and user id let StandIns.connect wait for "connected false <userId>",
        // and let a reconnect test wait for "connected true".
        add("connected " + isReconnect + " " + client.getUserId());
    }

    @Override
    public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        add("disconnected " + isReconnecting);
    }

    @Override
    public void onIncomingCall(MilatroCall call) {
        // lastCall is set before the line is added, so a test woken by "incoming" reads this call
        // rather than an older one.
        lastCall = call;
        // Attaching this recorder to the incoming call makes that call's later state changes and
        // errors land in the same list.
        call.setCallListener(this);
        add("incoming " + call.getFrom() + " " + call.isPhoneToAppCall() + " " + call.isVideoCall());
    }

    @Override
    public void onCustomMessage(String from, JSONObject json) {
        add("custom " + from + " " + json);
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        add("connection error " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onRequestNewToken(MilatroClient client) {
        add("new token");
    }

    @Override
    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
        // The reason argument is not recorded. For example, a phone answering produces "state
        // RINGING 180 Ringing".
        add("state " + state + " " + sipCode + " " + sipReason);
    }

    @Override
    public void onError(MilatroCall call, int code, String description) {
        add("call error " + code + " " + description);
    }

    @Override
    public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
        // Only the state is kept, so tests wait on lines such as "other device ANSWERED".
        add("other device " + state);
    }

    @Override
    public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
        add("media " + state);
    }

    @Override
    public void onLocalStream(MilatroCall call) {
        add("local stream");
    }

    @Override
    public void onRemoteStream(MilatroCall call) {
        add("remote stream");
    }

    @Override
    public void onCallInfo(MilatroCall call, JSONObject json) {
        add("info " + json);
    }

    @Override
    public void onRoomConnected(MilatroRoom room) {
        add("room connected " + room.getId());
    }

    @Override
    public void onRoomDisconnected(MilatroRoom room) {
        add("room disconnected");
    }

    @Override
    public void onRoomError(MilatroRoom room, MilatroError error) {
        add("room error " + error.getCode());
    }

    @Override
    public void onStreamAdded(MilatroStream stream) {
        // Set before add for the same reason as lastCall: a test woken by "stream added" reads
        // this stream.
        lastStream = stream;
        add("stream added " + stream.getUserId());
    }

    @Override
    public void onStreamPublished(MilatroStream stream, boolean republished) {
        add("published " + republished);
    }

    @Override
    public void onStreamPublishError(MilatroStream stream, MilatroError error, boolean isLocal) {
        add("publish error");
    }

    @Override
    public void onStreamUnPublished(MilatroStream stream) {
        add("unpublished");
    }

    @Override
    public void onStreamUnPublishError(MilatroStream stream, MilatroError error) {
        add("unpublish error");
    }

    @Override
    public void onStreamRemoved(MilatroStream stream) {
        add("stream removed " + stream.getUserId());
    }

    @Override
    public void onStreamSubscribed(MilatroStream stream, boolean again) {
        add("subscribed " + again);
    }

    @Override
    public void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean again) {
        add("subscribe error");
    }

    @Override
    public void onStreamUnSubscribed(MilatroStream stream) {
        add("unsubscribed");
    }

    @Override
    public void onStreamUnSubscribeError(MilatroStream stream, MilatroError error) {
        add("unsubscribe error");
    }

    @Override
    public void onStreamMediaAvailable(MilatroStream stream) {
        add("media available");
    }
}
