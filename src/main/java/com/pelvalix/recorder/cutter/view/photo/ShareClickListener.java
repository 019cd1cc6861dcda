/*
 * Shares the photos selected in the fragment's adapter. No selection shows a toast, one file goes
 * through a chooser with ACTION_SEND, and several go out in one ACTION_SEND_MULTIPLE intent. Above
 * API 23 files become FileProvider content URIs with a read grant; below that they are plain file
 * URIs.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;

import java.io.File;
import java.util.ArrayList;

final class ShareClickListener implements View.OnClickListener {

    private PhotoFragment photoFragment;

    ShareClickListener(PhotoFragment fragment) {
        this.photoFragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // A detached fragment has no context, so the click is ignored.
        if (photoFragment.getContext() != null) {
            if (photoFragment.adapter.getSelectedFiles().isEmpty()) {
                if (photoFragment.getContext() != null) {
                    Toast.makeText(photoFragment.getContext(), photoFragment.getContext().getString(R.string.warning_pick), Toast.LENGTH_SHORT).show();
                }
            } else if (photoFragment.adapter.getSelectedFiles().size() == 1) {
                Intent share = new Intent(Intent.ACTION_SEND);
                File f = photoFragment.adapter.getSelectedFiles().get(0);
                Uri photoUri;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    photoUri = FileProvider.getUriForFile(photoFragment.getContext(), photoFragment.getContext().getPackageName() + ".provider", f);
                    // Lets the receiving app read the content URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    photoUri = Uri.fromFile(f);
                }
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, photoUri);
                photoFragment.startActivity(Intent.createChooser(share, photoFragment.getContext().getString(R.string.share_using)));
            } else {
                Uri photoUri;
                Intent multipleIntent = new Intent();
                multipleIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                multipleIntent.putExtra(Intent.EXTRA_SUBJECT, photoFragment.getContext().getString(R.string.photo));
                multipleIntent.setType("image/jpeg");

                ArrayList<Uri> photoURIs = new ArrayList<>();
                for (File file : photoFragment.adapter.getSelectedFiles()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        photoUri = FileProvider.getUriForFile(photoFragment.getContext(), photoFragment.getContext().getPackageName() + ".provider", file);
                    } else {
                        photoUri = Uri.fromFile(file);
                    }
                    photoURIs.add(photoUri);
                }
                // The read grant is set once, after the loop, on the same API levels that produced
                // content URIs.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    multipleIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoURIs);
                // Unlike the single-file case, this intent is started without a chooser.
                photoFragment.startActivity(multipleIntent);
            }
        }
    }
}
