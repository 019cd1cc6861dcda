/*
 * Builds a spinner adapter listing the resolution names available for the current screen and
 * orientation, keeping a name-to-resolution map alongside.
 */
package com.pelvalix.recorder.cutter.controller.resolution;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.Resolution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResolutionSpinnerAdapter extends ArrayAdapter<String> {

    private Map<String, Resolution> resolutions;

    /**
     * Private, so instances come only from create; the shown items are the map's keys in iteration
     * order.
     */
    private ResolutionSpinnerAdapter(Context context, Map<String, Resolution> resolutions) {

        super(context, R.layout.resolution_spinner_item, new ArrayList<>(resolutions.keySet()));

        setDropDownViewResource(R.layout.resolution_spinner_dropdown_item);

        this.resolutions = resolutions;
    }

    public static ResolutionSpinnerAdapter create(Activity activity, int orientation) {

        List<Resolution> available = ResolutionHelper.getAvailableResolutions(activity, orientation);

        // LinkedHashMap keeps the helper's list order in the spinner; a duplicate name replaces
        // the earlier value but keeps its first position.
        LinkedHashMap<String, Resolution> byName = new LinkedHashMap<>();

        for (Resolution resolution : available) {

            byName.put(resolution.getName(), resolution);
        }

        return new ResolutionSpinnerAdapter(activity, byName);
    }
}
