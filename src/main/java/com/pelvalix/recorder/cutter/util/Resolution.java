/*
 * Describes a video size, with fixed landscape presets and helpers for orientation, naming and the
 * longer side. Instances are mutable because rotate swaps the sides in place.
 */
package com.pelvalix.recorder.cutter.util;

/**
 * A video size in pixels. The presets are landscape, with the width greater than the height.
 */
public final class Resolution {
    public static final Resolution Resolution_1080p = new Resolution(1920, 1080);
    public static final Resolution Resolution_720p = new Resolution(1280, 720);
    public static final Resolution Resolution_480p = new Resolution(854, 480);
    public static final Resolution Resolution_360p = new Resolution(640, 360);

    private int width;
    private int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The longer side, for example 1920 for both 1920x1080 and 1080x1920.
     */
    public int getMaxDimension() {
        return Math.max(width, height);
    }

    public boolean isPortrait() {
        // A square size does not count as portrait.
        return height > width;
    }

    /**
     * Swaps width and height in place, so the presets must be copied before they are rotated.
     */
    public void rotate() {
        int oldWidth = width;
        width = height;
        height = oldWidth;
    }

    public Resolution copy() {
        return new Resolution(width, height);
    }

    /**
     * Named after the smaller side, so 1280x720 and 720x1280 are both "720p".
     */
    public String getName() {
        // Example: Resolution_480p is 854x480, so it gives "480p".
        return Math.min(width, height) + "p";
    }
}
