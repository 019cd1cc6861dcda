/*
 * Detects a shake from three-axis sensor events and calls the listener. Each event's axis sum is
 * compared with the sum stored at the last counted movement; a jump above 10 is a strong movement,
 * and timing rules decide whether these add up to a shake.
 */
package com.pelvalix.recorder.cutter.controller.receiver;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ShakeDetector implements SensorEventListener {

    private OnShakeListener listener;
    private long firstShakeTime = 0L;
    private int shakeCount = 0;
    private long lastShakeTime;
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    private float lastZ = 0.0F;

    private void reset() {

        this.firstShakeTime = 0L;
        this.shakeCount = 0;
        this.lastShakeTime = 0L;
        this.lastX = 0.0F;
        this.lastY = 0.0F;
        this.lastZ = 0.0F;
    }

    public final void setListener(OnShakeListener listener) {

        this.listener = listener;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        // Expects at least three values per event.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (Math.abs(x + y + z - lastX - lastY - lastZ) > 10.0F) {

            long now = System.currentTimeMillis();
            // The first strong movement opens the window and counts at once, its gap being 0.
            // Example: hits at 0, 150 and 300 ms fire the listener, since 300 < 400.
            if (firstShakeTime == 0L) {

                firstShakeTime = now;
                lastShakeTime = now;
            }

            // Three strong movements, each within 200 ms of the previous one and
            // all within 400 ms of the first, count as a shake.
            if (now - lastShakeTime < 200L) {

                lastShakeTime = now;
                shakeCount += 1;
                lastX = x;
                lastY = y;
                lastZ = z;

                // With three or more hits but 400 ms or more since the first, nothing resets, so
                // the burst cannot fire until a gap resets it.
                if (shakeCount >= 3) {

                    if (now - firstShakeTime < 400L) {

                        listener.onShake();
                        this.reset();
                    }
                }
            } else {

                // A strong movement after a gap of 200 ms or more clears all state and is itself
                // not counted.
                this.reset();
            }
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnShakeListener {

        void onShake();
    }
}
