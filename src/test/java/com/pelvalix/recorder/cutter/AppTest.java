/*
 * Checks under Robolectric that App.onCreate toasts for an ABI list of only "arm64-v8a" and stays
 * silent for x86 ABIs, and that it creates the interstitial in both cases. Build.SUPPORTED_ABIS is
 * replaced through reflection and restored after each test so other tests see the real list.
 */
package com.pelvalix.recorder.cutter;

import static org.junit.Assert.*;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Captured when the test instance is constructed, before the test replaces the field.
     */
    private final String[] abis = Build.SUPPORTED_ABIS;

    @After
    public void restoreAbis() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    /** Job 1: the FFmpeg check toasts only when unsupported; the interstitial is set up either way. */
    @Test
    public void onCreateChecksFfmpegAndSetsUpInterstitial() {
        App app = (App) RuntimeEnvironment.getApplication();

        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64", "x86"});
        // A baseline count, because Robolectric already ran App.onCreate once when it created the
        // application.
        int toasts = ShadowToast.shownToastCount();
        // Cleared so that the assertion shows this call created the interstitial.
        App.interstitialAd = null;
        app.onCreate();
        // An unchanged count means this onCreate showed no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNotNull(App.interstitialAd);

        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        App.interstitialAd = null;
        app.onCreate();
        assertEquals("FFmpeg not supported", ShadowToast.getTextOfLatestToast());
        assertNotNull(App.interstitialAd);
    }
}
