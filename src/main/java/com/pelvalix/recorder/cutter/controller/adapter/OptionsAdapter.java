/*
 * Feeds a fixed array of option strings into a list, one row per string, and marks with a checked
 * radio button the row whose text equals the selected option. The selection is set at construction
 * and never changed here, so a different selection needs a new adapter.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvalix.recorder.cutter.R;

public final class OptionsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private String selectedOption;
    private String[] options;

    public OptionsAdapter(Context context, String[] options, String selectedOption) {
        this.context = context;
        this.options = options;
        this.selectedOption = selectedOption;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_settings_list_layout, parent, false);
        }
        // Assign the options to textview and radio button of every view item
        // accordingly
        TextView txt = (TextView) v.findViewById(R.id.tv_dialog_settings);
        RadioButton rbOption = (RadioButton) v.findViewById(R.id.rb_dialog_settings);
        // The radio button takes no clicks or focus, so taps reach the list row itself instead of
        // toggling the button.
        rbOption.setClickable(false);
        rbOption.setFocusable(false);
        txt.setText(options[position]);
        // Both branches set the check state because a recycled row may still show the previous
        // one; a null selectedOption leaves every row unchecked.
        if (options[position].equals(selectedOption)) {
            rbOption.setChecked(true);
        } else {
            rbOption.setChecked(false);
        }
        return v;
    }
}
