/*
 * Runs one conference room's lifecycle on a shared client. makeRoom sends a make-room request and
 * records this room under a fresh request id, joinRoom registers it in client.rooms by id and
 * sends a join, and leaveRoom or disconnectRoom undo that registration and stop the audio routing.
 * Make and join start an RtcAudioManager once, with a focus listener that restores the speaker
 * setting. The stream methods hand work to the connector's handler thread and throw until a
 * connector is attached. Request ids come from RequestState.requestIdSeq under RequestState.lock,
 * the same counter MilatroStream uses for local stream ids.
 */
package com.milatro.conference;

import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.common.CallRequests;
import com.milatro.common.RequestState;
import com.milatro.common.RtcAudioManager;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

/**
 * A room tracks one conference on a shared MilatroClient; the server's room id and a
 * RoomConnector are attached later, and stream operations need the connector.
 */
public class MilatroRoom {

    /**
     * A null client makes makeRoom, joinRoom, leaveRoom and disconnectRoom throw a
     * MilatroException rather than report through the listener.
     */
    private MilatroClient client;
    /**
     * Null until a connector is attached; publish, unpublish, subscribe and unsubscribe throw
     * while it is null.
     */
    public RoomConnector conferenceManager;
    /**
     * Zero means no id yet; the one-argument constructor leaves it at zero, and joinRoom rejects
     * zero.
     */
    public int roomId;
    public String roomName;
    public String roomToken;

    boolean connected;

    public RtcAudioManager audioRoute;
    /**
     * Every gain kind re-applies the stored speakerphoneOn value, so the route chosen before focus
     * was lost comes back; loss events match no case and do nothing.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioRoute.setSpeakerphoneOn(audioRoute.speakerphoneOn);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audioRoute.setSpeakerphoneOn(audioRoute.speakerphoneOn);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    audioRoute.setSpeakerphoneOn(audioRoute.speakerphoneOn);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    audioRoute.setSpeakerphoneOn(audioRoute.speakerphoneOn);
                    break;
            }
        }
    };

    public MilatroRoomListener roomListener;

    public MilatroRoom(MilatroClient client, int roomId) {
        this.client = client;
        this.roomId = roomId;
    }

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public int getId() {
        return roomId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setRoomListener(MilatroRoomListener roomListener) {
        this.roomListener = roomListener;
    }

    /**
     * A null client throws, while a disconnected client is reported to the listener as error code
     * 5 and nothing is sent. The server's reply is matched to this room only through the pending
     * request map.
     */
    public void makeRoom() {

        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }

        if (audioRoute == null) {
            audioRoute = RtcAudioManager.create(client.context, true);
            audioRoute.start(new RtcAudioManager.AudioManagerEvents() {
            }, audioFocusListener);
        }

        // Holding the lock keeps the counter bump and the map entry together. For example, if the
        // counter is 41, the request carries 42 and the pending map holds 42 for this room.
        synchronized (RequestState.lock) {
            int requestId = ++RequestState.requestIdSeq;
            MilatroClient.getPendingRoomRequests().put(requestId, this);
            ApiRequest request = new ApiRequest(MessageType.VIDEO_CONFERENCE_MAKE_ROOM);
            request.put("requestId", Long.valueOf(requestId));
            request.put("roomType", 1);
            if ("".length() > 0) {
                request.put("roomPassword", "");
            }
            // With no connection the id is still used up and the pending entry stays in the map,
            // but nothing is sent.
            if (client.connection != null) {
                client.connection.send(request);
            }
        }
    }

    /**
     * Checks run in this order: a null client throws, a disconnected client reports error 5 and
     * returns, and a zero roomId throws. Audio routing starts before the join goes out.
     */
    public void joinRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }

        if (roomId == 0) {
            throw new MilatroException("Room id missing.");
        }

        if (audioRoute == null) {
            audioRoute = RtcAudioManager.create(client.context, true);
            audioRoute.start(new RtcAudioManager.AudioManagerEvents() {
            }, audioFocusListener);
        }

        // The room is registered under its id before the join request, so a reply can be routed to
        // this object.
        client.rooms.put(roomId, this);
        CallRequests.joinVideoRoom(client, roomId, "");
    }

    /**
     * Tears down asynchronously by posting RoomDisconnectTask to the connector's handler.
     * roomJoined is a single flag on the whole client, not on this room. conferenceManager is not
     * cleared, so stream calls made afterwards still reach the old connector.
     */
    public void disconnectRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (audioRoute != null) {
            audioRoute.stop();
        }

        client.roomJoined = false;

        client.rooms.remove(roomId);
        if (conferenceManager != null) {
            conferenceManager.handler.post(new RoomDisconnectTask(conferenceManager));
        }
    }

    /**
     * Same bookkeeping as disconnectRoom, but conferenceManager.disconnect(false) runs right away
     * on the caller's thread instead of being posted.
     */
    public void leaveRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (audioRoute != null) {
            audioRoute.stop();
        }

        client.roomJoined = false;

        client.rooms.remove(roomId);
        if (conferenceManager != null) {
            conferenceManager.disconnect(false);
        }
    }

    /**
     * stream.room is set before the checks, so even a publish that throws leaves the stream
     * pointing at this room. Remote streams are rejected.
     */
    public void publish(MilatroStream stream) {
        stream.room = this;
        if (conferenceManager == null) {
            throw new MilatroException("Room has not created.");
        }

        if (!stream.local) {
            throw new MilatroException("Can not publish a remote stream.");
        }

        conferenceManager.handler.post(new StreamPublishTask(conferenceManager, stream));
    }

    /**
     * Unlike publish, this neither sets stream.room nor checks whether the stream is local.
     */
    public void unpublish(MilatroStream stream) {
        if (conferenceManager == null) {
            throw new MilatroException("Room has not created.");
        }

        conferenceManager.handler.post(new StreamUnpublishTask(conferenceManager, stream));
    }

    public void unsubscribe(MilatroStream stream) {
        if (conferenceManager == null) {
            throw new MilatroException("Room has not created.");
        }

        conferenceManager.handler.post(new StreamUnsubscribeTask(conferenceManager, stream));
    }

    /**
     * Sets stream.room like publish, but accepts local and remote streams alike.
     */
    public void subscribe(MilatroStream stream) {
        stream.room = this;
        if (conferenceManager == null) {
            throw new MilatroException("Room has not created.");
        }

        conferenceManager.handler.post(new StreamSubscribeTask(conferenceManager, stream));
    }

    /**
     * Has no effect until makeRoom or joinRoom has created audioRoute.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (audioRoute != null) {
            audioRoute.setSpeakerphoneOn(on);
        }
    }
}
