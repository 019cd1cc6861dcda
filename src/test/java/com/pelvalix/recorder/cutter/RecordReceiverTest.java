/*
 * Feeds RecordReceiver its command intents directly through onReceive and checks the effects
 * Robolectric records: activities and services started or stopped, toasts, the notification under
 * one id, and overlay windows. The static recording and running flags are reset before each test,
 * because they persist between tests in the same JVM and the receiver's behaviour depends on them.
 */
package com.pelvalix.recorder.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver;
import com.pelvalix.recorder.cutter.view.activity.RecordActivity;
import com.pelvalix.recorder.cutter.view.activity.ResultActivity;
import com.pelvalix.recorder.cutter.view.service.MainService;
import com.pelvalix.recorder.cutter.view.service.WebcamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Job 4: RecordReceiver's commands; issue 7: OPEN toggles the webcam overlay. */
@RunWith(RobolectricTestRunner.class)
public class RecordReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void reset() {
        RecordActivity.isRecording = false;
        MainService.isRunning = false;
        WebcamService.isRunning = false;
    }

    private void send(String command) {
        // The action is the prefix plus the command, so "START" becomes
        // com.example.recorder.START.
        new RecordReceiver().onReceive(app, new Intent("com.example.recorder." + command));
    }

    private static String name(Intent intent) {
        // Returns null when nothing was started or stopped, so results can be compared with
        // assertEquals and assertNull.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private List<View> views() {
        // The windows added through the shadowed WindowManager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private String status(RemoteViews views) {
        // Inflates the RemoteViews into a throwaway parent to read the status text.
        return ((TextView) views.apply(app, new FrameLayout(app)).findViewById(R.id.tvTopRecordStatus)).getText().toString();
    }

    @Test
    public void startOpensRecordActivityOrToastsWhileRecording() {
        send("START");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), name(intent));
        // A receiver's context has no task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        RecordActivity.isRecording = true;
        send("START");
        // While recording, no second RecordActivity starts; only the toast appears.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.recording_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumePostTheirNotifications() {
        send("PAUSE");
        // Paused and resumed states are read under the same id, so RESUME replaces the paused
        // notification instead of adding another.
        Notification paused = shadowOf(notifications).getNotification(1994);
        assertEquals(app.getString(R.string.recording_paused), status(paused.contentView));
        // Resume must name the receiver: Android 8+ gives no manifest receiver implicit broadcasts.
        paused.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.tvRecord).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is the one the click sent.
        Intent resume = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.recorder.RESUME", resume.getAction());
        assertEquals(RecordReceiver.class.getName(), name(resume));
        // Idling lets the queued broadcast reach RecordReceiver before the notification is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        Notification resumed = shadowOf(notifications).getNotification(1994);
        assertEquals(app.getString(R.string.recording_in_progress), status(resumed.contentView));
    }

    @Test
    public void stopShowsResultAndRestartsMainService() {
        RecordActivity.isRecording = true;
        MainService.isRunning = true;
        send("STOP");
        assertFalse(RecordActivity.isRecording);
        assertEquals(ResultActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
        assertEquals(app.getString(R.string.stop_record), ShadowToast.getTextOfLatestToast());
        // STOP both stops MainService and starts it again.
        assertEquals(MainService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        assertEquals(MainService.class.getName(), name(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void exitStopsRecordingServicesAndNotification() {
        send("PAUSE");
        RecordActivity.isRecording = true;
        send("EXIT");
        assertFalse(RecordActivity.isRecording);
        assertEquals(app.getString(R.string.stop_record), ShadowToast.getTextOfLatestToast());
        assertEquals(ResultActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
        // EXIT stops the webcam service before MainService.
        assertEquals(WebcamService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        assertEquals(MainService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        // Null means the notification posted by the earlier PAUSE was cancelled.
        assertNull(shadowOf(notifications).getNotification(1994));
    }

    @Test
    public void openTogglesWebcamOverlay() {
        send("OPEN");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WebcamService.class.getName(), name(start));
        // Only create runs, and that is what adds the TextureView window.
        ServiceController<WebcamService> webcam = Robolectric.buildService(WebcamService.class, start).create();
        List<View> views = views();
        assertTrue(views.size() == 1 && views.get(0) instanceof TextureView);
        // The second OPEN finds isRunning already true from onCreate, so it stops the service
        // instead of starting it.
        send("OPEN");
        assertEquals(WebcamService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        assertNull(shadowOf(app).getNextStartedService());
        // Robolectric only records the stop request, so destroy is called by hand to run
        // onDestroy, which removes the window and clears the flag.
        webcam.destroy();
        assertTrue(views().isEmpty());
        assertFalse(WebcamService.isRunning);
    }
}
