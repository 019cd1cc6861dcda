/*
 * Tests the launcher: MainActivity checks the overlay and camera permissions, starts MainService
 * and finishes, and with a pageRestart extra opens ManagerActivity. Each test sets the shadow
 * overlay flag and camera grant, builds the activity, then reads the activities and services
 * queued on the application shadow. next() drains that queue until a wanted class appears. setUp
 * clears isRecording and isRunning, which are static and so outlive a single test.
 */
package com.pelvalix.recorder.cutter.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.nabinbhandari.android.permissions.PermissionsActivity;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.view.photo.SettingsFragment;
import com.pelvalix.recorder.cutter.view.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RecordActivity.isRecording = false;
        MainService.isRunning = false;
    }

    /** The next started activity (app-wide) of the given class, skipping others. */
    private Intent next(Class<?> type) {
        Intent intent;
        // Every activity popped before the match is lost for later calls; null comes back once the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private void assertServiceStarted(Activity activity) {
        // Only the first queued service is checked, and it is removed from the queue.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 2: with both permissions the service starts and the launcher finishes, opening nothing else. */
    @Test
    public void grantedStartsServiceAndFinishes() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertServiceStarted(activity);
        assertNull(next(ManagerActivity.class));
    }

    /** Job 2: no overlay permission asks for it (212); coming back without it does nothing, with it starts. */
    @Test
    public void overlayPermissionRequestedThenServiceStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The overlay request is started for a result from the activity itself, so it is read from
        // the activity shadow, not the application.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
        assertEquals(212, request.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // Both results are RESULT_CANCELED: only the overlay flag decides whether the service
        // starts, not the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertServiceStarted(activity);
    }

    /** Job 2: back from the overlay settings page without the permission, the launcher closes instead of asking again. */
    @Test
    public void overlayRefusedClosesWithoutAskingAgain() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The result arrives between pause and resume, as when coming back from the settings page;
        // finishing is checked only after the resume.
        controller.pause();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // No second overlay request follows the refusal.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 2: a camera denial toasts and starts nothing. */
    @Test
    public void cameraDenialToasts() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permissions library asks through its own PermissionsActivity, which the test builds
        // from the queued intent so that it can answer the system request.
        PermissionsActivity ask = Robolectric.buildActivity(PermissionsActivity.class, next(PermissionsActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The denial is delivered by calling the callback directly, since Robolectric only records
        // permission requests.
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // The launcher stays open after the denial.
        assertFalse(activity.isFinishing());
    }

    /** Job 2: pageRestart = 3 opens ManagerActivity on its last page, SettingsFragment. */
    @Test
    public void pageRestartOpensManagerOnSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The pageRestart extra on the launch intent selects the manager's page.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("pageRestart", 3)).setup();
        Intent manager = next(ManagerActivity.class);
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class, manager).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The last page's index is count - 1.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so the
        // lookup relies on the pager using such an adapter.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        assertTrue(page instanceof SettingsFragment);
    }

    /** Issue 8: picking Français in Settings is saved, restarts MainActivity on page 3, which applies "fr". */
    @Test
    public void languagePickRestartsInFrench() {
        ActivityController<ManagerActivity> manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        SettingsFragment settings = null;
        // settings stays null if no SettingsFragment is attached, and the click below would then
        // throw NullPointerException.
        for (Fragment f : manager.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) settings = (SettingsFragment) f;
        }
        settings.getView().findViewById(R.id.vLanguage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_content);
        int i = Arrays.asList(app.getResources().getStringArray(R.array.language_arr)).indexOf("Français");
        // The label's index in the language array is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertTrue(manager.get().isFinishing());
        // Tears the manager down through its remaining lifecycle before the restarted launcher is
        // created.
        manager.pause().stop().destroy();

        Intent restart = next(MainActivity.class);
        assertEquals(3, restart.getIntExtra("pageRestart", 0));
        // Only create() runs, so the French locale must already be in the activity's resources at
        // that point.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).create().get();
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
    }
}
