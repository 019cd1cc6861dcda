/*
 * Tests the recording flow of RecordActivity: permission requests, the screen-capture consent
 * answered with a fake projection token, recorder setup, a countdown, the running recording and
 * its stop. RecordActivity keeps its recorder, projection and virtual display in static fields, so
 * reset() clears them and isRecording before each test, and the tests read them by reflection.
 * consent() and recorder() are public static so other tests can reuse the start sequence. Time
 * moves only when the main looper is idled, which runs the countdown and the delayed start.
 */
package com.pelvalix.recorder.cutter.view.activity;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.provider.MediaStore;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.view.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        RecordActivity.isRecording = false;
        // The names must match RecordActivity's static fields; setStaticField throws if a field is
        // missing.
        for (String field : new String[] {"mediaRecorder", "mediaProjection", "virtualDisplay"}) {
            ReflectionHelpers.setStaticField(RecordActivity.class, field, null);
        }
    }

    /** Opens RecordActivity as RecordReceiver's START does and answers the consent screen. */
    public static Activity consent(int resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, RecordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Robolectric's FakeMediaProvider refuses _data as for apps targeting R+; this app targets 28,
        // whose inserts the device takes, so the resolver only records the insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Robolectric enables every compat change; MediaProjection's callback rule (269849258)
        // applies from target 34 on, so it is off for this app as on a device.
        AppCompatCallbacks.install(new long[] {269849258L}, new long[0]);
        // Launching sends the consent request, which the test expects under request code 9653.
        Activity activity = Robolectric.buildActivity(RecordActivity.class, start).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9653, request.requestCode);
        // What the system's consent screen returns: the projection token as a binder extra.
        Binder token = new Binder();
        // A null proxy under the IMediaProjection descriptor lets the projection manager turn the
        // binder into an interface whose calls do nothing.
        token.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.Stub.DESCRIPTOR);
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // The result code passed in chooses between the started and refused paths.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return activity;
    }

    public static ShadowMediaRecorder recorder() {
        // The recorder is created only after granted consent; before that, or after a refusal, the
        // field is null.
        MediaRecorder recorder = ReflectionHelpers.getStaticField(RecordActivity.class, "mediaRecorder");
        return Shadow.extract(recorder);
    }

    @Test
    public void recordsWithDefaultsThenStopOpensResult() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        Activity activity = consent(Activity.RESULT_OK);

        ShadowMediaRecorder recorder = recorder();
        // Defaults with no saved settings: 720x1280, 3 Mbit/s, 30 fps, microphone audio.
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertEquals(3000000, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File file = new File(recorder.getOutputPath());
        assertEquals(AppStorage.getInstance(app).getAppDirPath(), file.getParent() + File.separator);
        // The name is a timestamp in year-month-day-hour-minute-second form, and the file exists
        // before recording starts.
        assertTrue(file.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertTrue(file.exists());
        // The first insert registers the file with the media store by absolute path under the DATA
        // column.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertNotNull(ReflectionHelpers.getStaticField(RecordActivity.class, "virtualDisplay"));

        // After 3 s the countdown has shown 3 and 1 but recording hasn't started; 2 s more start
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowToast.showedCustomToast("3", R.id.textView));
        assertTrue(ShadowToast.showedCustomToast("1", R.id.textView));
        assertFalse(RecordActivity.isRecording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(RecordActivity.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1994));
        // The activity finishes once recording runs, while the recorder lives on in the static
        // field.
        assertTrue(activity.isFinishing());

        // The static stop needs only the application context; it opens ResultActivity with the
        // absolute path as "result" and releases the recorder.
        RecordActivity.stopRecording(app);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), result.getStringExtra("result"));
        assertFalse(RecordActivity.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    /** A recorder that fails to start, and so to stop, as when the encoder or surface is not ready. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Only start and stop are replaced, so the rest of ShadowMediaRecorder's state tracking
         * still shows the release.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }

        @Implementation
        protected void stop() {
            throw new IllegalStateException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedStartReleasesAllAndBringsTheOverlayBack() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        Activity activity = consent(Activity.RESULT_OK);
        ShadowMediaRecorder recorder = recorder();
        // Five seconds cover the countdown and the failed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
        assertFalse(RecordActivity.isRecording);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1994));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent started;
        // Drains every started activity: none may be the result screen, since nothing was
        // recorded.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void refusedConsentOnlyFinishes() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        Activity activity = consent(Activity.RESULT_CANCELED);
        // A refusal finishes without creating a recorder or registering a sensor listener, and 5 s
        // of idling start nothing later.
        assertTrue(activity.isFinishing());
        assertNull(ReflectionHelpers.getStaticField(RecordActivity.class, "mediaRecorder"));
        assertTrue(shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).getListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(RecordActivity.isRecording);
    }

    @Test
    public void asksEachMissingPermissionBeforeConsent() {
        String[] permissions = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(permissions);
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        for (int i = 0; i < 2; i++) {
            // Each missing permission is asked through an activity started for a result, with
            // codes 101 then 102, and the second ask waits until the first is answered.
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(101 + i, request.requestCode);
            assertNull(shadow.getNextStartedActivityForResult());
            // The user allows it in the system's permission dialog.
            controller.pause();
            // The grant is set before the result arrives, between pause and resume, as when
            // returning from the dialog.
            shadowOf(app).grantPermissions(permissions[i]);
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
            controller.resume();
        }
        // The consent request follows only once both permissions are granted.
        assertEquals(9653, shadow.getNextStartedActivityForResult().requestCode);
    }
}
