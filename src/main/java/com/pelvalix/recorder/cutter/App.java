/*
 * Checks at process start whether FFmpeg reports support on this device, showing a toast if it
 * does not, and creates one shared interstitial ad. The ad's listener requests a new ad after a
 * load error and after the user dismisses it, so an ad is normally being loaded or ready. Other
 * code shows it through the static showInterstitial.
 */
package com.pelvalix.recorder.cutter;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import android.app.Application;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class App extends Application {
    public static InterstitialAd interstitialAd;
    /**
     * Needs onCreate to have assigned interstitialAd first. An ad that has not finished loading is
     * skipped, not queued for later.
     */
    public static void showInterstitial(){
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (!FFmpeg.getInstance(this).isSupported()) {
            Toast.makeText(getApplicationContext(), "FFmpeg not supported", Toast.LENGTH_SHORT).show();
        }
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.facebook_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public final void onError(Ad ad, AdError adError) {
                // Each failed load starts another request straight away.
                interstitialAd.loadAd();
            }

            @Override
            public final void onAdLoaded(Ad ad) {

            }

            @Override
            public final void onAdClicked(Ad ad) {

            }

            @Override
            public final void onLoggingImpression(Ad ad) {

            }

            // Preload the next interstitial once the current one is closed
            @Override
            public final void onInterstitialDismissed(Ad ad) {
                interstitialAd.loadAd();
            }

            @Override
            public final void onInterstitialDisplayed(Ad ad) {

            }
        });
        // First load request. From here on the listener above keeps reloading the ad.
        interstitialAd.loadAd();
    }
}
