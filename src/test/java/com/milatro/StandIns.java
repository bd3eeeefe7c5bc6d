package com.milatro;

import com.milatro.net.SocketMessageHandler;
import com.milatro.stub.RoomServer;
import com.milatro.stub.SignalingServer;
import com.milatro.stub.StubSettings;
import com.milatro.stub.Tokens;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in servers of stubs/, started once for all tests, and clients connected to them as an
 * app connects them.
 */
public final class StandIns {
    /**
     * Loaded once and shared by every test and by both servers.
     */
    public static final StubSettings SETTINGS = StubSettings.load();
    private static SignalingServer signaling;
    private static RoomServer room;

    static {
        // This runs in the static initializer, so the ping interval is set before signaling() can
        // build any server from SETTINGS.
        SETTINGS.pingIntervalMs = 1000;
    }

    /**
     * The servers are started at most once per JVM. The lock keeps two tests from starting them
     * twice. The room server starts first because the signaling server needs its host.
     */
    public static synchronized SignalingServer signaling() throws Exception {
        if (signaling == null) {
            room = new RoomServer(SETTINGS);
            room.start();
            signaling = new SignalingServer(SETTINGS);
            signaling.roomHost = room.host();
            signaling.start();
        }
        return signaling;
    }

    /** A client of the user, connected to the stand-in with a good token. */
    public static MilatroClient connect(String userId, Recorder recorder) throws Exception {
        MilatroClient client = client(recorder);
        client.connect(Tokens.accessToken(SETTINGS, userId, 3600));
        // "false" marks a first connection rather than a reconnect.
        recorder.await("connected false " + userId);
        return client;
    }

    public static MilatroClient client(Recorder recorder) throws Exception {
        signaling();
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setServerHost("127.0.0.1");
        client.setConnectionListener(recorder);
        return client;
    }

    /** Waits up to 10 s for the condition to hold; the caller asserts it afterwards. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Unlike Recorder.await, this returns silently on timeout, so the caller must assert the
        // condition itself.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Closes the client's connection for good, as a failed authentication does. */
    public static void close(MilatroClient client) {
        // A client that never connected has no connection to close.
        if (client.connection != null) {
            ((SocketMessageHandler) client.connection.handler).reconnect = false;
            client.connection.close();
        }
    }
}
