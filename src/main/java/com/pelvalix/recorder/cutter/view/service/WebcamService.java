/*
 * Adds a fixed-size TextureView overlay at the top end of the screen and, once its surface exists,
 * opens a camera and streams its preview into it. The static isRunning flag is the only state
 * other classes read. onDestroy stops and releases the camera before it removes the overlay.
 * onBind returns null, so the service can only be started, not bound.
 */
package com.pelvalix.recorder.cutter.view.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows a small floating preview of the front camera while it runs. RecordReceiver's OPEN action
 * starts or stops it by isRunning.
 */
public class WebcamService extends Service implements TextureView.SurfaceTextureListener {
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isRunning = false;
    private WindowManager windowManager;
    private TextureView previewView;
    /**
     * Opened only in onSurfaceTextureAvailable, so it stays null if the service ends before the
     * surface appears; onDestroy checks for that.
     */
    private Camera camera;

    /**
     * The front camera, or the first camera when there is none facing the user.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Checks ids in order and stops at the first front-facing camera; when the device reports
        // no cameras the loop is skipped and 0 is returned.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        previewView = new TextureView(this);
        previewView.setSurfaceTextureListener(this);
        // 120 dp in pixels. For example, density 2.0 gives a box 240 px wide and 240 * 4 / 3 = 320
        // px tall, in portrait proportion.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        // The same window type and flags as MainService's overlay.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath the overlay.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(size, size * 4 / 3, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(previewView, layoutParams);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        camera = Camera.open(frontCameraId());
        // Turns the preview by 90 degrees to suit the portrait-shaped box.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Removed only after the camera has been released, because the preview draws into this
        // view's surface.
        windowManager.removeView(previewView);
        isRunning = false;
    }
}
