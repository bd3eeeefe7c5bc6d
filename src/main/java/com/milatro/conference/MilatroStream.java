/*
 * Represents one media stream in a room. A stream is either created locally, with an id built from
 * the shared request counter, or filled from server JSON by updateFromJson, which replaces that
 * id. Media work goes through room.conferenceManager: rendering, muting and camera switching act
 * on the connector directly, while video toggling and stats are posted to its handler. Most of
 * these do nothing when there is no room or connector. buildStateJson writes userId, userInfo and
 * a fresh timestamp into the attributes object, which it shares with the parsed server data.
 */
package com.milatro.conference;

import android.content.Context;

import com.milatro.common.RequestState;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class MilatroStream {

    public static interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public static interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats stats);
    }

    public static class MilatroStreamStats {
        public int bytesReceived;
        public double timeStamp;
        public int packetsLost;
        public int packetsReceived;
    }

    /**
     * Decides whether publish accepts the stream and whether renderView mirrors its view.
     */
    boolean local;
    /**
     * Starts as the local id and is replaced by the server's "id" in updateFromJson.
     */
    String id;
    private Context context;
    MilatroRoom room;

    private String customId;
    String userId;
    long timestamp;
    private boolean dataEnabled;
    /**
     * Both flags start true; the config constructor and updateFromJson overwrite them.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean screenShare;
    boolean active;
    boolean muted;
    /**
     * Starts empty; updateFromJson may swap in the server's object and buildStateJson writes into
     * it in place, so both work on the same object.
     */
    JSONObject attributes = new JSONObject();

    MediaStream mediaStream;
    SurfaceViewRenderer view;
    VideoRenderer videoRenderer;

    MediaConstraints mediaConstraints;
    JSONObject userInfo;
    SessionDescription sessionDescription;

    public PeerConnection peerConnection = null;

    MilatroStreamListener streamListener;
    boolean ready;

    /**
     * States are plain ints from 1 to 7. New streams start at INITIAL, a publish or subscribe
     * moves them on, reset() sets CLOSED and a server removal REMOVED; 4 and 7 are not used.
     */
    public static final class StreamState {
        public static final int INITIAL;
        public static final int PUBLISHING;
        public static final int SUBSCRIBING;
        public static final int STATE_FOUR;
        public static final int CLOSED;
        public static final int REMOVED;
        public static final int STATE_SEVEN;

        private static final int[] stateValues;

        static {
            INITIAL = 1;
            PUBLISHING = 2;
            SUBSCRIBING = 3;
            STATE_FOUR = 4;
            CLOSED = 5;
            REMOVED = 6;
            STATE_SEVEN = 7;
            stateValues = new int[]{INITIAL, PUBLISHING, SUBSCRIBING, STATE_FOUR, CLOSED, REMOVED, STATE_SEVEN};
        }
    }

    /**
     * Holds one of the StreamState values; the constructors set INITIAL and reset sets CLOSED.
     */
    int state;

    public void setStreamListener(MilatroStreamListener streamListener) {
        this.streamListener = streamListener;
    }

    /**
     * The counter is shared with MilatroRoom's request ids: if a room request just took 42, this
     * stream gets "LOCAL_STREAM_ID43".
     */
    public MilatroStream(Context context) {
        synchronized (RequestState.lock) {
            id = "LOCAL_STREAM_ID" + ++RequestState.requestIdSeq;
        }
        this.state = StreamState.INITIAL;
        this.context = context;
        local = true;
    }

    /**
     * Same id scheme as the one-argument constructor; only the config's audio and video flags are
     * copied, and its screen flag is ignored here.
     */
    public MilatroStream(Context context, MilatroStreamConfig config) {
        synchronized (RequestState.lock) {
            id = "LOCAL_STREAM_ID" + ++RequestState.requestIdSeq;
        }
        this.state = StreamState.INITIAL;
        this.context = context;
        local = true;

        audioEnabled = config.audio;
        videoEnabled = config.video;
    }

    public String getId() {
        return id;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Each key has its own try block, so a missing or wrongly typed key leaves that field
     * unchanged and the rest still parse.
     */
    public final void updateFromJson(JSONObject json) {
        try {
            this.id = json.getString("id");
        } catch (JSONException e) {
        }
        try {
            this.dataEnabled = json.getBoolean("data");
        } catch (JSONException e) {
        }
        try {
            this.videoEnabled = json.getBoolean("video");
        } catch (JSONException e) {
        }
        try {
            this.audioEnabled = json.getBoolean("audio");
        } catch (JSONException e) {
        }
        try {
            this.screenShare = json.getBoolean("screen");
        } catch (JSONException e) {
        }
        try {
            // attributes is replaced before userInfo is read, so if "userInfo" is missing the new
            // attributes are kept while userId and timestamp keep their old values. optLong gives
            // 0 when "timestamp" is missing.
            this.attributes = json.getJSONObject("attributes");
            JSONObject attrs = this.attributes;
            if (attrs != null) {
                this.userId = attrs.getJSONObject("userInfo").getString("userId");
                this.timestamp = this.attributes.optLong("timestamp");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The state key is added only when non-null. data, audio and video are written as true no
     * matter what the stream's enabled flags say.
     */
    public final JSONObject buildStateJson(String state) {
        JSONObject json = new JSONObject();
        try {
            if (null != state) {
                json.put("state", state);
            }
            json.put("data", true);
            json.put("audio", true);
            json.put("video", true);
            JSONObject attrs = this.attributes;
            if (attrs == null) {
                attrs = new JSONObject();
                this.attributes = attrs;
            }
            // These keys are written into the shared attributes in place, and the timestamp is
            // refreshed on every call. If userInfo is null, org.json's put removes the "userInfo"
            // key.
            attrs.put("name", this.userId);
            this.attributes.put("actualName", this.userId);
            this.attributes.put("type", "public");
            this.attributes.put("timestamp", System.currentTimeMillis());
            this.attributes.put("userInfo", this.userInfo);
            json.put("attributes", this.attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The renderer is built once from the stored Context, and later calls return that same view.
     */
    public SurfaceViewRenderer getView() {
        if (this.view == null) {
            this.view = new SurfaceViewRenderer(this.context);
            this.view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        return this.view;
    }

    public void renderView(boolean overlay) {
        RoomConnector roomConnector;
        SurfaceViewRenderer surfaceViewRenderer;
        MediaStream mediaStream;
        // Runs only with a room, a connector and a media stream that has at least one video track;
        // otherwise nothing happens. Only the first video track is drawn.
        if (this.room != null && (roomConnector = room.conferenceManager) != null && null != (surfaceViewRenderer = this.getView()) && null != (mediaStream = this.mediaStream) && mediaStream.videoTracks.size() > 0) {
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            // The earlier renderer is detached first so frames don't go to two renderers. The
            // surface is then released and re-initialised on the connector's EGL context each
            // time.
            if (null != this.videoRenderer) {
                videoTrack.removeRenderer(this.videoRenderer);
            }
            surfaceViewRenderer.release();
            surfaceViewRenderer.init(roomConnector.eglContext, null);
            if (!local) {
                surfaceViewRenderer.setMirror(false);
            } else {
                surfaceViewRenderer.setMirror(true);
            }
            surfaceViewRenderer.setZOrderMediaOverlay(overlay);
            VideoRenderer videoRenderer = new VideoRenderer(surfaceViewRenderer);
            mediaStream.videoTracks.get(0).addRenderer(videoRenderer);
            this.videoRenderer = videoRenderer;
        }
    }

    /**
     * The flag is stored even with no connector, but nothing here applies it later. setAudioMuted
     * receives only the flag, not this stream.
     */
    public void mute(boolean muted) {
        this.muted = muted;
        RoomConnector roomConnector;
        if (this.room != null && (roomConnector = room.conferenceManager) != null) {
            roomConnector.setAudioMuted(muted);
        }
    }

    public void enableVideo(boolean enabled) {
        RoomConnector roomConnector;
        if (this.room != null && (roomConnector = room.conferenceManager) != null && roomConnector.handler != null) {
            roomConnector.handler.post(new AudioToggleTask(roomConnector, enabled));
        }
    }

    /**
     * The shared frontCamera flag is flipped to follow the camera facing and sets the mirroring of
     * every local view. The flag and the camera are switched together, so they stay in step only
     * if every switch goes through here.
     */
    public void switchCamera() {
        RoomConnector roomConnector;
        if (this.room != null && (roomConnector = room.conferenceManager) != null && RoomConnector.videoCapturer instanceof CameraVideoCapturer) {
            roomConnector.frontCamera = !roomConnector.frontCamera;
            // Only local streams' views follow the camera; remote views keep their mirroring.
            for (String streamId : roomConnector.localStreams.keySet()) {
                SurfaceViewRenderer surfaceViewRenderer = roomConnector.localStreams.get(streamId).view;
                if (null == surfaceViewRenderer) continue;
                surfaceViewRenderer.setMirror(roomConnector.frontCamera);
            }
            ((CameraVideoCapturer) RoomConnector.videoCapturer).switchCamera(null);
        }
    }

    /**
     * Dropping mediaStream turns renderView into a no-op; the view and renderer are kept.
     */
    public final void reset() {
        this.state = StreamState.CLOSED;
        this.mediaStream = null;
    }

    /**
     * The listener is not called here; the stats work is handed to StreamStatsTask on the
     * connector's handler.
     */
    public void getStats(MilatroStreamStatsListener listener) {
        if (this.room != null) {
            RoomConnector roomConnector = room.conferenceManager;
            if (null != roomConnector) {
                roomConnector.handler.post(new StreamStatsTask(roomConnector, this, listener));
            }
        }
    }
}
