/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

/** The device's two cameras, one front and one back. */
public class Camera1Enumerator implements CameraEnumerator {
    static final String FRONT = "front";
    static final String BACK = "back";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // Fixed names; the engine lists the device's real cameras.
        return new String[]{FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera(deviceName);
    }

    /** A camera that knows which way it faces and whether it is capturing. */
    static final class Camera implements CameraVideoCapturer {
        String deviceName;
        boolean capturing;

        Camera(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
        }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Reports synchronously; the engine reports from its camera thread.
            deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
            if (handler != null) {
                handler.onCameraSwitchDone(FRONT.equals(deviceName));
            }
        }
    }
}
