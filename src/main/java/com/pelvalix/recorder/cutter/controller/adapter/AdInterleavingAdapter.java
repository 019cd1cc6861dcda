package com.pelvalix.recorder.cutter.controller.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.pelvalix.recorder.cutter.R;

import adapterwrapper.AdapterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Interleaves {@link com.facebook.ads.NativeAd Facebook native ads}
 * with the contents of a {@link RecyclerView}.
 * <p>
 * Usage:
 * {@code AdInterleavingAdapter.Builder.create(placementId, adapter).withLayoutManager(layoutManager).build()}
 */

public final class AdInterleavingAdapter extends AdapterWrapper {

    /**
     * Builder class for {@link com.pelvalix.recorder.cutter.controller.adapter.AdInterleavingAdapter AdInterleavingAdapter}.
     */
    public static final class Builder {

        private final Config config;

        private Builder(final Config config) {
            this.config = config;
        }

        /**
         * Create a new Builder to interleave ads into {@code adapter}.
         *
         * @param placementId the native ad placement id.
         * @param adapter the adapter to interleave ads into.
         * @return a new Builder.
         */
        public static Builder create(final String placementId, final RecyclerView.Adapter adapter) {
            // Defaults: one ad after every 10 items, the outlined ad layout inside ad_container,
            // and a new ad request on every bind.
            final Config config = new Config();
            config.placementId = placementId;
            config.adapter = adapter;
            config.interval = 10;
            config.layoutResId = R.layout.item_facebook_native_ad_outline;
            config.containerId = R.id.ad_container;
            config.refreshAds = true;
            return new Builder(config);
        }

        /*
         * Sets the interval to show one ad after every 6 items.
         *
         * @return this Builder.
         */
        public final Builder withCompactInterval() {
            // This value must still divide evenly by the grid's span count, or the constructor
            // throws. 6 works for 2 or 3 columns.
            config.interval = 6;
            return this;
        }

        /**
         * Sets the LayoutManager for the RecyclerView. Call this if you use a GridLayoutManager
         * so that ads span all its columns.
         *
         * @param layoutManager the grid layout manager for the recycler view.
         * @return this Builder.
         */
        public final Builder withLayoutManager(final GridLayoutManager layoutManager) {
            config.layoutManager = layoutManager;
            return this;
        }

        /**
         * Build the AdInterleavingAdapter.
         *
         * @return a new AdInterleavingAdapter instance as configured.
         */
        public AdInterleavingAdapter build() {
            return new AdInterleavingAdapter(this.config);
        }
    }

    static final class Config {

        String placementId;
        RecyclerView.Adapter adapter;
        int interval;
        boolean refreshAds;
        int layoutResId;
        int containerId;
        GridLayoutManager layoutManager;
    }

    private final Config config;
    LinearLayout adLayout;

    private AdInterleavingAdapter(final Config config) {
        super(config.adapter);
        this.config = config;
        // With a grid, the interval must be a multiple of the column count so that each ad follows
        // complete rows. For example, interval 10 with 3 columns throws IllegalArgumentException.
        if (config.layoutManager != null) {
            final int columns = config.layoutManager.getSpanCount();
            if (config.interval % columns != 0) {
                throw new IllegalArgumentException(String.format(
                        "The adItemInterval (%d) is not divisible by number of columns in GridLayoutManager (%d)",
                        config.interval, columns
                ));
            }
        }
        if (config.layoutManager != null) {
            // Ad rows take the whole row and content rows take 1 span.
            config.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public final int getSpanSize(final int position) {
                    return isAdPosition(position) ? config.layoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Subtracts the number of ads at or before this position. With interval 10, position 12 maps
     * to 12 - 13/11 = 11.
     */
    private int toOriginalPosition(final int position) {
        return position - (position + 1) / (config.interval + 1);
    }

    /**
     * Every (interval+1)-th slot is an ad. With interval 10 that is positions 10, 21, 32 and so
     * on.
     */
    private boolean isAdPosition(final int position) {
        return (position + 1) % (config.interval + 1) == 0;
    }

    @Override
    public final int getItemCount() {
        // Adds one ad per full interval of content and none for a partial interval. For example,
        // 25 items with interval 10 give 27 rows, with ads at 10 and 21. An empty adapter shows no
        // ads.
        final int originalCount = super.getItemCount();
        return originalCount + originalCount / config.interval;
    }

    @Override
    public final int getItemViewType(final int position) {
        // 900 marks ad rows. A content row whose own view type is 900 would be bound as an ad.
        if (isAdPosition(position)) {
            return 900;
        }
        return super.getItemViewType(toOriginalPosition(position));
    }


    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 900) {
                final AdViewHolder adHolder = (AdViewHolder) holder;
                // With refreshAds off, a holder loads once and keeps its ad. By default every bind
                // requests a new ad, and the holder's earlier ad is destroyed.
                if (config.refreshAds || !adHolder.loaded) {
                final NativeAd nativeAd = new NativeAd(adHolder.adContainer.getContext(), config.placementId);
                if (adHolder.nativeAd != null) {
                    adHolder.nativeAd.destroy();
                }
                adHolder.nativeAd = nativeAd;
                nativeAd.setAdListener(new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // A failed load hides the container. A later successful load on the same
                        // holder shows it again.
                        if (ad != adHolder.nativeAd) {
                            return;
                        }
                        adHolder.adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded(final Ad ad) {
                        // Ignores callbacks for any ad other than the holder's current one.
                        if (ad != adHolder.nativeAd) {
                            return;
                        }
                        adHolder.adContainer.setVisibility(View.VISIBLE);
                        adHolder.titleView.setText(nativeAd.getAdvertiserName());
                        adHolder.socialContextView.setText(nativeAd.getAdSocialContext());
                        adHolder.bodyView.setText(nativeAd.getAdBodyText());
                        adHolder.callToActionButton.setText(nativeAd.getAdCallToAction());
                        AdChoicesView adChoicesView = new AdChoicesView(adHolder.adContainer.getContext(), nativeAd, true);
                        // Cleared before adding so a reused holder doesn't stack AdChoices views.
                        adHolder.choicesContainer.removeAllViews();
                        adHolder.choicesContainer.addView(adChoicesView);
                        // Only the title and the call-to-action button respond to taps.
                        final List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(adHolder.titleView);
                        clickableViews.add(adHolder.callToActionButton);
                        nativeAd.registerViewForInteraction(adHolder.adContainer, adHolder.mediaView, adHolder.iconView, clickableViews);
                        adHolder.loaded = true;
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                });
                nativeAd.loadAd();
            }
        } else {
            // Content rows are delegated with the position shifted back past the ads before it.
            super.onBindViewHolder(holder, toOriginalPosition(position));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == 900) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(config.layoutResId, parent, false);
            final ViewGroup adContainer = (ViewGroup) view.findViewById(config.containerId);
            // The ad body layout is inflated into the view found by containerId within
            // layoutResId.
            adLayout = (LinearLayout) inflater.inflate(R.layout.item_facebook_native_ad, parent, false);
            adContainer.addView(adLayout);
            return new AdViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Holds the views of one ad row. loaded records that an ad has been bound to this holder, and
     * nativeAd is the ad last requested for it.
     */
    static final class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;
        ImageView iconView;
        TextView titleView;
        MediaView mediaView;
        TextView socialContextView;
        TextView bodyView;
        Button callToActionButton;
        LinearLayout choicesContainer;
        boolean loaded;
        NativeAd nativeAd;

        AdViewHolder(final View view) {
            super(view);
            adContainer = (LinearLayout) view.findViewById(R.id.fb_native_ad_container);
            iconView = (ImageView) view.findViewById(R.id.native_ad_icon);
            titleView = (TextView) view.findViewById(R.id.native_ad_title);
            mediaView = (MediaView) view.findViewById(R.id.native_ad_media);
            socialContextView = (TextView) view.findViewById(R.id.native_ad_social_context);
            bodyView = (TextView) view.findViewById(R.id.native_ad_body);
            callToActionButton = (Button) view.findViewById(R.id.native_ad_call_to_action);
            choicesContainer = (LinearLayout) view.findViewById(R.id.ad_choices_container);
            loaded = false;
        }
    }
}
