package com.tellelin.android.ptz;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.player.ZoomableTextureView;

/**
 * Drives a PTZ camera with gestures on the video: a drag pans and tilts at a speed that grows with
 * the drag, a tap centres the camera on the tapped point, a pinch zooms. Each move is stopped when
 * the fingers are lifted.
 */
public class PTZManager implements PTZServiceListener {

    private static final String TAG = PTZManager.class.getSimpleName();

    /**
     * Highest speed sent for a pan, a tilt or a zoom; a drag over half the view reaches it
     */
    private static final int MAX_SPEED = 5;

    private static PTZManager mInstance;

    private final Context context;
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private ZoomableTextureView textureView;
    private CameraTO camera;
    private int videoWidth;
    private int videoHeight;
    private int panSpeed;
    private int tiltSpeed;
    private int zoomSpeed;
    private boolean zooming;

    private PTZManager(Context context) {
        this.context = context;
    }

    public static PTZManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PTZManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Puts the PTZ gestures on the texture view, in place of its other touch handling
     */
    public void addPTZGestureDetector(Activity activity, ZoomableTextureView textureView, CameraTO camera) {
        this.textureView = textureView;
        this.camera = camera;
        cameraWSAsyncTasks = new CameraWSAsyncTasks(activity.getApplicationContext());
        final GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        center(e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (e1 == null || zooming || e2.getPointerCount() > 1) {
                            return false;
                        }
                        move(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                        return true;
                    }
                });
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        zooming = true;
                        stopMove();
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // false keeps the factor relative to the span at the start of the pinch
                        zoom(speed(detector.getScaleFactor() - 1, 0.5f));
                        return false;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        zoom(0);
                        zooming = false;
                    }
                });
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopMove();
                }
                return true;
            }
        });
    }

    /**
     * Gives the texture view its own touch handling back, stopping a running move
     */
    public void removePTZGestureDetector() {
        if (textureView != null) {
            textureView.setOnTouchListener(null);
            stopMove();
            textureView = null;
        }
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    @Override
    public void onPTZCommandExecuted(boolean success) {
        Log.v(TAG, "PTZ command executed : " + success);
        if (!success) {
            Toast.makeText(context, R.string.ptz_command_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pans right and tilts up for a drag to the right and up, faster the longer the drag
     */
    private void move(float dx, float dy) {
        int pan = speed(dx, Math.max(textureView.getWidth(), 2) / 2f);
        int tilt = speed(-dy, Math.max(textureView.getHeight(), 2) / 2f);
        if (pan != panSpeed || tilt != tiltSpeed) {
            panSpeed = pan;
            tiltSpeed = tilt;
            cameraWSAsyncTasks.continuousPanTiltMove(camera.getCameraId(), pan, tilt, this);
        }
    }

    private void stopMove() {
        move(0, 0);
    }

    private void zoom(int speed) {
        if (speed != zoomSpeed) {
            zoomSpeed = speed;
            cameraWSAsyncTasks.panTiltMoveZoom(camera.getCameraId(), speed, this);
        }
    }

    /**
     * Centres the camera on a point of the view, sent in the coordinates of the video image
     */
    private void center(float x, float y) {
        int width = videoWidth > 0 ? videoWidth : textureView.getWidth();
        int height = videoHeight > 0 ? videoHeight : textureView.getHeight();
        int xCoordinate = Math.round(x * width / Math.max(textureView.getWidth(), 1));
        int yCoordinate = Math.round(y * height / Math.max(textureView.getHeight(), 1));
        cameraWSAsyncTasks.panTiltMoveCenter(camera.getCameraId(), xCoordinate, yCoordinate, width, height, this);
    }

    /**
     * @return the speed of a move of the given length, full speed at fullLength, signed like it
     */
    private static int speed(float length, float fullLength) {
        int speed = Math.round(length / fullLength * MAX_SPEED);
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed));
    }
}
