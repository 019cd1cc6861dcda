/*
 * Shows a list of tool entries, each a text label with an icon above it, and reports taps to the
 * listener by list position. The titles and icon names are parallel lists: the row count comes
 * from titles, and each bound row reads both lists at the same index, so iconNames must be at
 * least as long as titles.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.recorder.cutter.R;

import java.util.List;

public final class ToolsAdapter extends RecyclerView.Adapter {

    private List<String> iconNames;
    private List<String> titles;
    private OnItemClickListener listener;

    public ToolsAdapter(List<String> titles, List<String> iconNames, OnItemClickListener listener) {
        this.titles = titles;
        this.iconNames = iconNames;
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tools, parent, false);

        return new ToolViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ToolViewHolder) holder).bind(position);
    }

    @Override
    public final int getItemCount() {
        return this.titles.size();
    }

    final class ToolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        /**
         * Captured at bind time; onClick reports this stored value, not whatever position the row
         * holds later.
         */
        private int position;

        ToolViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.itemTV);
        }

        final void bind(int position) {
            this.position = position;
            this.titleView.setText(titles.get(position));
            Context context = titleView.getContext();
            String identifier = iconNames.get(position);
            // The icon is looked up by its drawable resource name.
            int iconResId = context.getResources().getIdentifier(identifier, "drawable", context.getPackageName());
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
            // The click target is the label, not the whole row view.
            this.titleView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {

            listener.onItemClick(this.position);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }
}
