/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

public class AudioTrack {
    public final String id;
    private volatile boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
