/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; see stubs/README.md. */
package org.webrtc;

public class DataChannel {
}
