/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * Always true; the engine checks the device.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}
