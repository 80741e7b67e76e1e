package com.tellelin.android.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Texture view of the video, zoomable with a pinch
 */
public class ZoomableTextureView extends TextureView {

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableZoom() {
    }

    public void enableZoom() {
    }
}
