/*
 * Shakes the device through the sensor manager shadow while RecordActivity is running and counts
 * the STOP broadcasts. shake() advances the main looper before each reading, so the gaps are in
 * simulated time. Its count covers every broadcast since the test began, not just those from that
 * call. The test sends weak, slow, then quick strong shakes and expects exactly one stop in all.
 */
package com.pelvalix.recorder.cutter.controller.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.pelvalix.recorder.cutter.view.activity.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Instrumenting ShakeDetector's package lets its System.currentTimeMillis() read Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelvalix.recorder.cutter.controller.receiver")
public class ShakeDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the test before any shake() call; shake() uses both.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    /** Sends accelerometer readings swinging between +strength and -strength on x, gapMs apart. */
    private int shake(int movements, float strength, long gapMs) {
        for (int i = 0; i < movements; i++) {
            // Advances both the looper and the clock the detector reads, as the class comment
            // explains.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMs));
            // The sign alternates, so consecutive readings differ by twice the strength on x.
            float x = i % 2 == 0 ? strength : -strength;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
        }
        int stops = 0;
        // getBroadcastIntents keeps every broadcast sent so far, which makes the returned count
        // cumulative.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.example.recorder.STOP".equals(intent.getAction())) stops++;
        }
        return stops;
    }

    @Test
    public void threeQuickStrongMovementsSendStopOnce() {
        SensorManager manager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The accelerometer is added before the activity is built, since the detector is expected
        // to find it when the activity starts.
        Robolectric.buildActivity(RecordActivity.class).setup();

        // Weak readings (4) 50 ms apart send nothing, and strong ones 250 ms apart are too slow;
        // three strong ones 150 ms apart send one stop, and two more 100 ms apart keep the total
        // at 1.
        assertEquals(0, shake(6, 4, 50));
        assertEquals(0, shake(6, 15, 250));
        assertEquals(1, shake(3, 15, 150));
        assertEquals(1, shake(2, 15, 100));
    }
}
