/*
 * Turns local video on or off on the executor. When the call already has video, it only toggles
 * the existing track. Otherwise, on enable, it rebuilds the local stream with a fresh audio track
 * plus a new camera capturer, source and video track, then sends a new offer that asks for video.
 * Disabling a call without video does nothing.
 */
package com.milatro.call;

import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;

final class VideoEnableTask implements Runnable {
    final CallMediaManager manager;
    final boolean enabled;

    VideoEnableTask(CallMediaManager manager, boolean enabled) {
        this.manager = manager;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // start sets this for video calls, and the enable path below sets it, so each later
        // request only toggles the track.
        if (manager.call.videoReady) {
            if (manager.videoTrack != null) {
                manager.videoTrack.setEnabled(enabled);
            }
        } else {
            if (enabled) {
                // EGL is missing when the first factory setup was audio-only; these fields are the
                // shared statics.
                if (manager.eglBase == null) {
                    manager.eglBase = EglBase.create();
                    manager.eglContext = manager.eglBase.getEglBaseContext();
                    manager.peerConnectionFactory.setVideoHwAccelerationOptions(manager.eglContext, manager.eglContext);
                }
                manager.call.eglContext = manager.eglContext;

                // The old stream is removed and disposed before its replacement is built. The new
                // audio track reuses the shared audio source.
                manager.peerConnection.removeStream(manager.localStream);
                manager.localStream.dispose();

                manager.localStream = manager.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
                manager.audioTrack = manager.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), manager.audioSource);
                manager.audioTrack.setEnabled(true);
                manager.localStream.addTrack(manager.audioTrack);

                // Replaces the shared capturer and source for the video track built below.
                manager.videoCapturer = manager.createVideoCapturer();
                manager.videoSource = manager.peerConnectionFactory.createVideoSource(manager.videoCapturer);

                // Uses the same quality-to-size mapping as start.
                int frameWidth = 800;
                int frameHeight = 480;
                switch (manager.call.quality) {
                    case 1:
                        frameWidth = 1280;
                        frameHeight = 720;
                        break;
                    case 2:
                        frameWidth = 1920;
                        frameHeight = 1080;
                        break;
                    default:
                        break;
                }
                manager.videoCapturer.startCapture(frameWidth, frameHeight, 30);
                manager.videoTrack = manager.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), manager.videoSource);
                manager.videoTrack.setEnabled(true);
                manager.localStream.addTrack(manager.videoTrack);

                // Marking the call's video ready sends later calls to the simple toggle path.
                manager.call.setVideoCall(true);
                manager.call.videoReady = true;

                manager.call.localStream = manager.localStream;
                if (manager.call.callListener != null) {
                    manager.call.callListener.onLocalStream(manager.call);
                }

                // Adding the new stream and sending a fresh offer renegotiates the connection with
                // video included.
                manager.peerConnection.addStream(manager.localStream);

                MediaConstraints mediaConstraints = new MediaConstraints();
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

                // sendMode 0, so the offer SDP is set unchanged.
                LocalSdpObserver sdpObserver = new LocalSdpObserver(true, manager.call);
                manager.peerConnection.createOffer(sdpObserver, mediaConstraints);
            }
        }
    }
}
