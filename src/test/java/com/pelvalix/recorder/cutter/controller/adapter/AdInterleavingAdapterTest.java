/*
 * Checks the adapter wrapper that mixes ad rows into another adapter. A fake 25-item adapter is
 * wrapped, and the test reads the total count, each position's view type and grid span, and which
 * inner position a bind reaches. The second test checks that the builder rejects a grid whose
 * column count doesn't divide the chosen interval.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdInterleavingAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 25 items; remembers the last position it was asked to bind. */
    static final class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts at -1, so a bind that never reaches the inner adapter leaves -1.
         */
        int bound = -1;

        @Override
        public int getItemCount() {
            return 25;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bound = position;
        }
    }

    @Test
    public void placesAnAdAfterEveryTenItems() {
        Items items = new Items();
        GridLayoutManager grid = new GridLayoutManager(context, 2);
        AdInterleavingAdapter adapter = AdInterleavingAdapter.Builder.create("placement", items).withLayoutManager(grid).build();
        // 25 items plus one ad after item 10 and one after item 20 make 27; no ad follows the last
        // five.
        assertEquals(27, adapter.getItemCount());
        for (int position = 0; position < 27; position++) {
            // Items 0..9 sit at 0..9, an ad at 10, items 10..19 at 11..20, an ad at 21, and items
            // 20..24 at 22..26.
            boolean ad = position == 10 || position == 21;
            // Ads span both columns of the two-column grid; items take one.
            assertEquals(ad ? 2 : 1, grid.getSpanSizeLookup().getSpanSize(position));
            assertEquals(ad, adapter.getItemViewType(position) == 900);
        }
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Position 12 follows one ad, so it binds inner item 11; position 26 follows two, so it
        // binds inner item 24.
        adapter.onBindViewHolder(holder, 12);
        assertEquals(11, items.bound);
        adapter.onBindViewHolder(holder, 26);
        assertEquals(24, items.bound);
    }

    @Test
    public void gridColumnsMustDivideTheInterval() {
        // With the compact interval, 3 columns are accepted and 4 rejected; the default interval
        // rejects 3 columns.
        AdInterleavingAdapter.Builder.create("placement", new Items()).withCompactInterval()
                .withLayoutManager(new GridLayoutManager(context, 3)).build();
        assertThrows(IllegalArgumentException.class, () -> AdInterleavingAdapter.Builder.create("placement", new Items())
                .withCompactInterval().withLayoutManager(new GridLayoutManager(context, 4)).build());
        assertThrows(IllegalArgumentException.class, () -> AdInterleavingAdapter.Builder.create("placement", new Items())
                .withLayoutManager(new GridLayoutManager(context, 3)).build());
    }
}
