/*
 * Checks that getFittingResolution maps a screen size to the largest preset that fits, rotated to
 * the screen's orientation, or returns null when none fits.
 */
package com.pelvalix.recorder.cutter.controller.resolution;

import static org.junit.Assert.*;

import com.pelvalix.recorder.cutter.util.Resolution;

import org.junit.Test;

public class ResolutionHelperTest {
    private static void assertFits(int width, int height, String name, int maxDimension, boolean portrait) {
        Resolution fitting = ResolutionHelper.getFittingResolution(new Resolution(width, height));
        assertEquals(name, fitting.getName());
        assertEquals(maxDimension, fitting.getMaxDimension());
        assertEquals(portrait, fitting.isPortrait());
    }

    @Test
    public void fittingIsTheLargestPresetNotLargerRotatedForPortrait() {
        // 1080x2340 fits 1080p turned upright; for 700x1000, 720p's long side 1280 exceeds 1000,
        // so 480p with 854 is chosen; 300x500 fits no preset.
        assertFits(1080, 2340, "1080p", 1920, true);
        assertFits(700, 1000, "480p", 854, true);
        assertFits(1280, 720, "720p", 1280, false);
        assertFalse(Resolution.Resolution_1080p.isPortrait());
        assertNull(ResolutionHelper.getFittingResolution(new Resolution(300, 500)));
    }
}
