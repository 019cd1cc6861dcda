/*
 * Runs a one-shot screen capture. onCreate asks for projection consent, and onActivityResult
 * mirrors the real screen into a one-image ImageReader. The first frame it delivers becomes a
 * bitmap, is written as a PNG and is handed to ResultActivity. The projection, virtual display and
 * reader last only from consent to that first frame, when release tears them down. A refusal or an
 * unrelated result just finishes the activity.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.view.service.MainService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one screenshot through MediaProjection, saves it as a PNG in the app's folder and shows it
 * in ResultActivity. The overlay's capture button stopped MainService, so it is started again.
 */
public class CaptureActivity extends Activity {
    /**
     * Matched in onActivityResult to recognise the consent result.
     */
    private static final int REQUEST_CAPTURE = 9654;

    /**
     * The quoted '.png' is literal text, so format returns a complete file name: the capture time
     * to the second plus the extension.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.png'", Locale.US);

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * The real screen size in pixels, set on consent and used again in saveScreenshot for the
     * bitmap height and the crop.
     */
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK) {
            finish();
            return;
        }
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, so the capture covers the whole physical
        // screen and not only the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // With maxImages 1 and acquireLatestImage, only the newest frame is held. RGBA_8888 gives
        // 4 bytes per pixel, which matches the ARGB_8888 bitmap filled from the buffer.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // A Handler with no arguments uses this thread's looper, so saveScreenshot runs on the
        // main thread.
        imageReader.setOnImageAvailableListener(this::saveScreenshot, new Handler());
        // Created last because frames start reaching the reader's surface once the display exists,
        // and the listener must already be set.
        virtualDisplay = mediaProjection.createVirtualDisplay("Capture Display", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    private void saveScreenshot(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            // No frame is ready yet; the listener stays set and fires again.
            return;
        }
        // Rows may be padded past the screen's width, so the bitmap is cut back to it.
        Image.Plane plane = image.getPlanes()[0];
        // Example: a row stride of 4352 with a pixel stride of 4 on a 1080-wide screen gives a
        // bitmap 1088 pixels wide, which the crop below cuts back to 1080.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // Closed right after the copy so the reader's single image slot is freed.
        image.close();
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        // Torn down after the first frame so the listener cannot fire again and the projection
        // ends.
        release();

        // The folder is looked up now, so the PNG goes where the current location setting points.
        File file = new File(AppStorage.getInstance(this).getAppDirPath() + dateFormat.format(new Date()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(this, ResultActivity.class);
        // ResultActivity receives the absolute path in the "result" extra.
        result.putExtra("result", file.getAbsolutePath());
        startActivity(result);
        startService(new Intent(this, MainService.class));
        finish();
    }

    private void release() {
        // The listener is cleared first so no frame that arrives during teardown reaches
        // saveScreenshot.
        imageReader.setOnImageAvailableListener(null, null);
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        mediaProjection.stop();
        imageReader.close();
    }
}
