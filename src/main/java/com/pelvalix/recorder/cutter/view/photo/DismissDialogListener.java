/*
 * Cancel button of the delete confirmation dialog: it only closes the dialog, leaving files and
 * selection untouched.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {

    private PhotoFragment fragment;
    private Dialog dialog;

    DismissDialogListener(PhotoFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
     dialog.dismiss();
    }
}
