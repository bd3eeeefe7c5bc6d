/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

import android.content.Context;
import android.view.View;

/** A view that video is drawn into; it keeps its settings, as nothing is drawn here. */
public class SurfaceViewRenderer extends View implements VideoRenderer.Callbacks {
    EglBase.Context eglContext;
    boolean initialized;
    boolean mirror;
    boolean overlay;
    RendererCommon.ScalingType scalingType;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context eglContext, RendererCommon.RendererEvents events) {
        this.eglContext = eglContext;
        initialized = true;
    }

    /**
     * Only clears the flag; WebRTC's release also frees its EGL renderer.
     */
    public void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setZOrderMediaOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
