/*
 * Runnable that prepares one stream for publishing and starts it. It registers the stream in
 * localStreams under its current id, fills in the owner from the client, attaches the shared local
 * media stream and calls publishStream. The first task to run builds the static factory, EGL
 * context, audio source and track, and camera capture under the connector lock; later tasks reuse
 * them, because factoryInitialized stays true until disconnect(false).
 */
package com.milatro.conference;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

final class StreamPublishTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;

    StreamPublishTask(RoomConnector connector, MilatroStream stream) {
        this.connector = connector;
        this.stream = stream;
    }

    @Override
    public void run() {
        // Keyed by the id the stream has now; PeerSdpObserver moves it to the server's id once the
        // publish is acknowledged.
        connector.localStreams.put(stream.getId(), stream);
        stream.local = true;
        stream.userInfo = connector.client.userInfo;
        stream.userId = connector.client.getUserId();
        stream.timestamp = System.currentTimeMillis();

        // A stream that already has media skips the setup and keeps that media.
        if (stream.mediaStream == null) {
            synchronized (connector.lock) {
                if (!RoomConnector.factoryInitialized) {
                    RoomConnector.factoryInitialized = true;
                    connector.eglBase = EglBase.create();
                    connector.eglContext = connector.eglBase.getEglBaseContext();
                    PeerConnectionFactory.initializeAndroidGlobals(connector.context.getApplicationContext(), false);
                    // subscribeStream may already have created a plain factory; it is reused and
                    // gets the hardware video options here.
                    if (RoomConnector.factory == null) {
                        RoomConnector.factory = new PeerConnectionFactory(null);
                    }
                    // The same EGL context is passed for both encoding and decoding.
                    RoomConnector.factory.setVideoHwAccelerationOptions(connector.eglContext, connector.eglContext);
                    MediaConstraints mediaConstraints = new MediaConstraints();
                    mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                    mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                    RoomConnector.localStream = RoomConnector.factory.createLocalMediaStream("ARDAMS");
                    RoomConnector.audioSource = RoomConnector.factory.createAudioSource(mediaConstraints);
                    RoomConnector.localAudioTrack = RoomConnector.factory.createAudioTrack("ARDAMSa0", RoomConnector.audioSource);
                    RoomConnector.localStream.addTrack(RoomConnector.localAudioTrack);

                    // Camera2 is used where the device supports it, otherwise Camera1.
                    RoomConnector.videoCapturer = Camera2Enumerator.isSupported(connector.context.getApplicationContext())
                            ? RoomConnector.createCapturer(new Camera2Enumerator(connector.context.getApplicationContext())) : RoomConnector.createCapturer(new Camera1Enumerator(true));
                    // Requests 800x480 at 30 fps. If no camera was found, videoCapturer is null
                    // and the stream has audio alone.
                    if (RoomConnector.videoCapturer != null) {
                        RoomConnector.videoSource = RoomConnector.factory.createVideoSource(RoomConnector.videoCapturer);
                        RoomConnector.videoCapturer.startCapture(800, 480, 30);

                        RoomConnector.localVideoTrack = RoomConnector.factory.createVideoTrack("ARDAMSv0", RoomConnector.videoSource);
                        RoomConnector.localStream.addTrack(RoomConnector.localVideoTrack);
                    }
                }
            }

            stream.mediaStream = RoomConnector.localStream;
        }

        // The stream's listener hears of the media before any peer connection exists.
        RoomConnector.notifyMediaAvailable(stream);
        connector.publishStream(stream);
    }
}
