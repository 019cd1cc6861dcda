/*
 * Tests the Settings tab of ManagerActivity. pick opens a setting's choice dialog and taps a value
 * by its position in the string array. The first test ends the Manager activity before starting a
 * recording through RecordActivityTest's helpers, so the chosen resolution, frame rate, bit rate
 * and audio switch must already be saved when the shadow MediaRecorder is read. The second test
 * checks that a pick and a switch survive the activity being destroyed and rebuilt.
 */
package com.pelvalix.recorder.cutter.view.photo;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.view.activity.ManagerActivity;
import com.pelvalix.recorder.cutter.view.activity.RecordActivity;
import com.pelvalix.recorder.cutter.view.activity.RecordActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Before
    public void reset() {
        RecordActivity.isRecording = false;
        // Both permissions are granted before each test, so permission checks in the activities
        // pass without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the Settings row and the value in the dialog it opens. */
    private static void pick(Activity activity, int row, int array, String value) {
        activity.findViewById(row).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
        // indexOf gives -1 for a value that is not in the array, so value must be spelled exactly
        // as in the resource.
        int position = Arrays.asList(activity.getResources().getStringArray(array)).indexOf(value);
        list.performItemClick(null, position, position);
        // Picking a value must also close the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedSettingsReachTheRecorder() {
        ActivityController<ManagerActivity> manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        Activity activity = manager.get();
        pick(activity, R.id.vResolution, R.array.video_resolution_arr, "1080p");
        pick(activity, R.id.vFps, R.array.fps_arr, "60 FPS");
        pick(activity, R.id.vQuality, R.array.video_quality_arr, "2 Mbps");
        pick(activity, R.id.vCountdown, R.array.countdown_arr, "No countdown");
        activity.findViewById(R.id.vRecordAudio).performClick();
        // Settings are saved on pause, as the second test checks, so the activity is run down
        // before recording starts.
        manager.pause().stop().destroy();

        RecordActivityTest.consent(Activity.RESULT_OK);
        ShadowMediaRecorder recorder = RecordActivityTest.recorder();
        // A 1080p pick reaches the recorder as 1080 wide by 1920 high, and 2 Mbps reaches it as
        // 2000000 bits per second.
        assertEquals(1080, recorder.getVideoWidth());
        assertEquals(1920, recorder.getVideoHeight());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        // The shadow reports 0 for an audio source and encoder that were never set, so the tapped
        // switch left audio off.
        assertEquals(0, recorder.getAudioSource());
        assertEquals(0, recorder.getAudioEncoder());
        // With No countdown picked, recording must be running after 600 ms of main-looper time,
        // and no toast may have been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(RecordActivity.isRecording);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pickAndSwitchAreSavedOnPauseAndShownOnResume() {
        ActivityController<ManagerActivity> manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        Activity activity = manager.get();
        pick(activity, R.id.vLocation, R.array.video_location_arr, "SD card");
        Switch shake = activity.findViewById(R.id.sw_video_shake);
        // The shake switch starts checked, so one tap on its row turns it off.
        assertTrue(shake.isChecked());
        activity.findViewById(R.id.vShake).performClick();
        assertFalse(shake.isChecked());
        manager.pause().stop().destroy();

        // A fresh activity instance must show both values that the paused one saved.
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        assertEquals("SD card", ((TextView) activity.findViewById(R.id.tv_video_location)).getText().toString());
        assertFalse(((Switch) activity.findViewById(R.id.sw_video_shake)).isChecked());
    }
}
