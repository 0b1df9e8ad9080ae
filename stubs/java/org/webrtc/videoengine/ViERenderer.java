/* Stand-in for the Java half of the WebRTC video engine (ViERenderer): hands out the SurfaceViews the native renderer draws into. */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
    private static SurfaceView localRenderer;

    /** The view of the local camera preview; the last one created. */
    public static SurfaceView CreateLocalRenderer(Context context) {
        localRenderer = new SurfaceView(context);
        return localRenderer;
    }

    public static SurfaceView GetLocalRenderer() {
        return localRenderer;
    }

    /** A view for one remote stream. */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }
}
