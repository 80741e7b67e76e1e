/*
 * A TextureView whose video can be pinch-zoomed between 1x and 4x around the fingers. The
 * ScaleGestureDetector feeds onScale, which folds each step into one shared Matrix, shifts it so
 * the zoomed video leaves no gap at the view's edges, and applies it with setTransform.
 * disableZoom clears the matrix and ignores pinches until enableZoom.
 */
package com.tellelin.android.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * Texture view of the video, zoomable with a pinch around the fingers, from 1x to 4x; the
 * zoomed video always covers the view
 */
public class ZoomableTextureView extends TextureView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds the whole current transform; each pinch step is added to it with postScale rather than
     * rebuilt.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The scale already in the matrix, kept so each step only adds the ratio between the new and
     * old zoom.
     */
    private float zoom = 1f;
    private boolean zoomEnabled = true;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom to 1..4, e.g. zoom 3.5 with factor 1.5 gives 5.25, which
                // becomes 4.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // Scaling by the ratio, here 4 / 3.5, brings the matrix's total scale to the
                // clamped zoom.
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                // Runs before setTransform, so a frame with a gap at an edge is never drawn.
                keepInView();
                setTransform(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        // The parent still receives every event, whether or not zoom is enabled.
        return super.onTouchEvent(event);
    }

    /**
     * Shows the whole video again and ignores pinches
     */
    public void disableZoom() {
        zoomEnabled = false;
        // Resetting zoom with the matrix makes the next pinch start its ratio from 1.
        zoom = 1f;
        matrix.reset();
        setTransform(matrix);
    }

    /**
     * Lets a pinch zoom the video
     */
    public void enableZoom() {
        zoomEnabled = true;
    }

    private void keepInView() {
        RectF video = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(video);
        // The video rect mapped through the matrix is shifted back to the edge, e.g. a 1000px-wide
        // view with left 50 gives dx -50; left -200 and right 1800 gives dx 0.
        float dx = video.left > 0 ? -video.left : Math.max(0, getWidth() - video.right);
        float dy = video.top > 0 ? -video.top : Math.max(0, getHeight() - video.bottom);
        matrix.postTranslate(dx, dy);
    }
}
