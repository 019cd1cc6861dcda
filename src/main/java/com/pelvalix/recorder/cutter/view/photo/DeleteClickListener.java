/*
 * Handles the delete button of the photo screen. When the fragment's photo list is empty it shows
 * a short toast and stops. Otherwise it opens a title-less confirmation dialog whose cancel and
 * delete buttons get listeners that share this fragment and that dialog.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;

final class DeleteClickListener implements View.OnClickListener {

    private PhotoFragment photoFragment;

    DeleteClickListener(PhotoFragment fragment) {
        photoFragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Checks the whole list, not the selection; an empty selection is caught later by the
        // confirm button.
        if (this.photoFragment.photos.isEmpty()) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.photo_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (photoFragment.getContext() != null) {
            Dialog dialog = new Dialog(photoFragment.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete);

            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            Button btn_delete = (Button) dialog.findViewById(R.id.btn_delete);
            btn_cancel.setOnClickListener(new DismissDialogListener(photoFragment, dialog));
            btn_delete.setOnClickListener(new DeleteConfirmListener(photoFragment, dialog));
            dialog.show();
        }
    }
}
