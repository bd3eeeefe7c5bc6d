/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
