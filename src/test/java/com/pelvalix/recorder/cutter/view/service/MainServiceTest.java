/*
 * Tests MainService's floating overlay. Creating the service must add one view to the window
 * manager and post a notification. The overlay's touch listener must tell a drag from a tap, and
 * each button must broadcast a command to RecordReceiver, start an activity or change the overlay.
 * The helpers read the shadow window manager's views, feed MotionEvents straight to the root's
 * touch listener, and drain the started intents. Destroying the service must remove the overlay
 * and clear the static isRunning flag.
 */
package com.pelvalix.recorder.cutter.view.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver;
import com.pelvalix.recorder.cutter.view.activity.CaptureActivity;
import com.pelvalix.recorder.cutter.view.activity.ManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Application app;
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // isRunning is static, so it is cleared before each test and the test can check that
        // create sets it.
        MainService.isRunning = false;
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(int action, float x, float y) {
        // The listener is called directly instead of dispatching the event through the view tree,
        // so only the listener's own handling is exercised.
        shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void assertExpanded(boolean expanded) {
        assertEquals(expanded ? View.GONE : View.VISIBLE, root.findViewById(R.id.collapse_view).getVisibility());
        assertEquals(expanded ? View.VISIBLE : View.GONE, root.findViewById(R.id.expanded_container).getVisibility());
    }

    private void click(int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /** The last broadcast sent, which must go to RecordReceiver with the given command. */
    private void assertSent(String command) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier broadcasts in the same test don't matter,
        // but an empty list would throw here.
        Intent last = sent.get(sent.size() - 1);
        // Commands go out as actions with this prefix and must name RecordReceiver explicitly.
        assertEquals("com.example.recorder." + command, last.getAction());
        assertEquals(RecordReceiver.class.getName(), last.getComponent().getClassName());
    }

    private boolean started(Class<?> type) {
        Intent intent;
        boolean found = false;
        // Drains every started intent, so a later call sees only activities started after this
        // one. It returns true if any drained intent was for the given class.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            found |= type.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }

    /** Job 3: overlay and notification, tap vs drag, every button, and removal on destroy. */
    @Test
    public void overlayRunsItsButtons() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        assertTrue(MainService.isRunning);
        assertEquals(1, overlays().size());
        root = overlays().get(0);
        assertEquals(R.id.root_container, root.getId());
        assertExpanded(false);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1994));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        int x = params.x, y = params.y;
        // Moving 10 by 3 pixels from the down point counts as a drag. The window position shifts
        // by the same 10 and 3, and the overlay stays collapsed.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 110, 103);
        touch(MotionEvent.ACTION_UP, 110, 103);
        assertEquals(x + 10, params.x);
        assertEquals(y + 3, params.y);
        assertExpanded(false);
        // A down and an up 4 and 7 pixels apart, with no move event between them, counts as a tap
        // and expands the overlay.
        touch(MotionEvent.ACTION_DOWN, 110, 103);
        touch(MotionEvent.ACTION_UP, 114, 96);
        assertExpanded(true);

        click(R.id.btnRecord);
        assertSent("START");
        // Review collapses the overlay and opens ManagerActivity.
        click(R.id.btnReview);
        assertExpanded(false);
        assertTrue(started(ManagerActivity.class));
        // After EXIT the overlay still answers a tap at 0,0 by expanding, and close_button then
        // collapses it.
        click(R.id.close_btn);
        assertSent("EXIT");
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        assertExpanded(true);
        click(R.id.close_button);
        assertExpanded(false);
        click(R.id.btnWebcam);
        assertSent("OPEN");

        // Capture stops the service at once but starts CaptureActivity only after 500 ms of
        // main-looper time: nothing has started at 499 ms, and it appears after one more
        // millisecond.
        click(R.id.btnCapture);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(started(CaptureActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(started(CaptureActivity.class));

        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertFalse(MainService.isRunning);
    }
}
