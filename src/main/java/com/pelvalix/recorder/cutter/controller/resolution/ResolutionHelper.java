/*
 * Matches a recorded video and the device screen against a fixed list of preset resolutions,
 * rotating results for portrait. Both lookups walk the list in declared order and rotate the value
 * returned by copy() rather than the preset itself.
 */
package com.pelvalix.recorder.cutter.controller.resolution;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;

import com.pelvalix.recorder.cutter.util.Resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ResolutionHelper {

    /**
     * Order matters: both lookups scan from 1080p down to 360p.
     */
    private static List<Resolution> RESOLUTIONS = new ArrayList<>(Arrays.asList(Resolution.Resolution_1080p,
            Resolution.Resolution_720p,
            Resolution.Resolution_480p,
            Resolution.Resolution_360p));

    /**
     * Returns the first preset whose largest side does not exceed the video's, or null when the
     * video is smaller than every preset.
     */
    public static Resolution getFittingResolution(Resolution recordedVideoResolution) {

        for (Resolution item : RESOLUTIONS) {

            if (recordedVideoResolution.getMaxDimension() >= item.getMaxDimension()) {

                Resolution resolution = item.copy();

                // A null copy falls back to the 360p preset.
                if (resolution == null) {

                    resolution = Resolution.Resolution_360p;
                }

                if (recordedVideoResolution.isPortrait()) {

                    resolution.rotate();
                }

                return resolution;
            }
        }

        return null;
    }

    public static Resolution getDeviceResolution(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getRealSize reports the full display, including system bar areas; a 1080 by 2340 screen
        // yields Resolution(1080, 2340).
        display.getRealSize(point);

        return new Resolution(point.x, point.y);
    }

    /**
     * Keeps every preset no larger than the screen's largest side, rotated only for
     * ORIENTATION_PORTRAIT.
     */
    public static List<Resolution> getAvailableResolutions(Activity activity, int orientation) {

        Resolution deviceResolution = getDeviceResolution(activity);
        ArrayList<Resolution> available = new ArrayList<>();

        for (Resolution item : RESOLUTIONS) {

            if (item.getMaxDimension() <= deviceResolution.getMaxDimension()) {

                Resolution resolution = item.copy();

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                    resolution.rotate();
                }

                available.add(resolution);
            }
        }

        return available;
    }
}
