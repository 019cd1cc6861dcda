/*
 * Runs when deletion is confirmed: removes each selected file from storage, then updates the
 * shared photo list, the grid and the empty state, and closes the dialog in every case.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.app.Dialog;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.AppStorage;

final class DeleteConfirmListener implements View.OnClickListener {

    private PhotoFragment fragment;
    private Dialog dialog;

    DeleteConfirmListener(PhotoFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.getContext() != null) {
            if (fragment.adapter.getSelectedFiles().isEmpty()) {
                Toast.makeText(fragment.getActivity(), fragment.getContext().getString(R.string.warning_pick), Toast.LENGTH_SHORT).show();
            } else {
                // Each file that deletes successfully is rescanned so the media store drops it,
                // then removed from photos; a file whose delete fails stays listed.
                for (int i = 0; i < fragment.adapter.getSelectedFiles().size(); i++) {
                    if (AppStorage.deleteFile(fragment.adapter.getSelectedFiles().get(i).getPath())) {
                        MediaScannerConnection.scanFile(fragment.getActivity(), new String[]{fragment.adapter.getSelectedFiles().get(i).getPath()}, null, null);
                        fragment.photos.remove(fragment.adapter.getSelectedFiles().get(i));
                    }
                }
                fragment.adapter.notifyDataSetChanged();
                Toast.makeText(fragment.getActivity(), fragment.getContext().getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                // Once nothing is left, loadPhotos rereads storage and shows the empty view.
                if (fragment.photos.isEmpty()) {
                    fragment.loadPhotos();
                }
            }
        }
        // Runs on every path, including a detached fragment or an empty selection.
        dialog.dismiss();
    }
}
