/*
 * Drives CaptureActivity end to end under Robolectric. The overlay's capture button starts the
 * activity, a faked consent result hands back a projection, and one posted frame is saved. The
 * test then checks the PNG, ResultActivity, the restarted MainService and that the photo list
 * shows one item. A refusal must finish the activity without starting anything. ShadowPlanes
 * supplies the pixel plane that Robolectric's frames lack, and the compatibility override set
 * before each test is cleared after it.
 */
package com.pelvalix.recorder.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.pelvalix.recorder.cutter.view.activity.CaptureActivity;
import com.pelvalix.recorder.cutter.view.activity.ManagerActivity;
import com.pelvalix.recorder.cutter.view.activity.ResultActivity;
import com.pelvalix.recorder.cutter.view.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

/** Job 9 / issue 7: a screenshot from the overlay's capture button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.ShadowPlanes.class)
public class CaptureActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CaptureActivity activity;
    /**
     * The consent request CaptureActivity started; its intent is needed to deliver a result back.
     */
    private ShadowActivity.IntentForResult consent;

    /** Robolectric's legacy graphics gives a frame no pixel planes: this gives it a blank one. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowPlanes extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // One blank buffer of width * height * 4 bytes; for example 1080x1920 gives 8,294,400
            // bytes.
            ByteBuffer buffer = ByteBuffer.allocate(getWidth() * getHeight() * 4);
            return new Image.Plane[]{new Image.Plane() {
                // The row stride equals width * 4, so there is no padding and the activity's crop
                // keeps every column.
                public int getRowStride() { return getWidth() * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    /** Opens CaptureActivity as the capture button does. */
    @Before
    public void open() {
        // Android requires a projection callback from targetSdk 34 only; the app targets 28.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // MainService is created so its overlay window exists to be clicked.
        Robolectric.buildService(MainService.class).create();
        // Takes the first added window as MainService's overlay.
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().get(0);
        overlay.findViewById(R.id.btnCapture).performClick();
        // Advances the main looper by 500 ms so that work the click posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives onCreate, which starts the consent request read on the next line.
        activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        consent = shadowOf(activity).getNextStartedActivityForResult();
        // Cleared so that later getNextStartedActivity calls see only what happens after consent.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void clearOverrides() {
        Compatibility.clearOverrides();
    }

    @Test
    public void consentSavesPngShowsItAndBringsOverlayBack() throws Exception {
        // The projection the consent screen hands back.
        Binder binder = new Binder();
        // A null proxy is enough for getMediaProjection to wrap; its methods do nothing.
        binder.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.Stub.DESCRIPTOR);
        // The extra under which the platform reads the projection binder from the consent result.
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, data);

        // The virtual display posts one frame to the reader's surface.
        Field field = CaptureActivity.class.getDeclaredField("imageReader");
        field.setAccessible(true);
        Surface surface = ((ImageReader) field.get(activity)).getSurface();
        // Locking and posting an empty canvas queues one frame, as the virtual display would.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // The listener's Handler runs on the main looper, so idling it runs saveScreenshot here.
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        File png = new File(result.getStringExtra("result"));
        // Only the suffix and a non-empty file are checked, because the name depends on the clock.
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With storage permission granted, the test expects ManagerActivity's photo list to hold
        // exactly the one saved PNG.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        assertEquals(1, ((RecyclerView) manager.findViewById(R.id.rv_photos)).getAdapter().getItemCount());
    }

    @Test
    public void refusalOnlyFinishes() {
        // RESULT_CANCELED with no data takes the activity's early-exit branch.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Neither a ResultActivity nor a MainService restart may follow a refusal.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
