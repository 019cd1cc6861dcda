// Stand-in for Facebook Audience Network's NativeAd: no ad service is built in, so no ad ever
// loads, the listener is never called and every getter returns null.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        // Kept nowhere: it would never be called.
    }

    public void loadAd() {
        // No ad service: the request never completes.
    }

    public void destroy() {
        // No request is ever open, so there is nothing to cancel or release.
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /**
     * Does nothing here; the library makes the given views open the ad when clicked.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
    }
}
