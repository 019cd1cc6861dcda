/*
 * Keeps a private flag of whether the fragment is resumed: it starts true, is cleared before
 * super.onPause and set after super.onResume.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.support.v4.app.Fragment;

public class ResumeAwareFragment extends Fragment {
    private boolean resumed = true;

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }
}
