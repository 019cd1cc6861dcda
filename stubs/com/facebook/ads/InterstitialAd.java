// Stand-in for Facebook Audience Network's InterstitialAd: no ad service is built in, so no ad
// ever loads and the listener is never called. Reporting errors instead would loop, as the app
// requests a new ad from onError.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        // Kept nowhere: it would never be called.
    }

    public void loadAd() {
        // No ad service: the request never completes.
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Always false here; the library returns true after showing a loaded ad.
     */
    public boolean show() {
        return false;
    }
}
