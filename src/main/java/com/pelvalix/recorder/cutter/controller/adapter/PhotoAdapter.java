/*
 * Shows image files in a RecyclerView, each row with a Glide thumbnail, a pick checkbox and two
 * share buttons. Tapping the thumbnail opens the file in an external viewer. The checkbox adds or
 * removes the file in selectedFiles. The share buttons pass a fixed app package name and the file
 * path to the PhotoShareListener given at construction. selectedFiles is the state shared between
 * bindings and the outside, and is read through getSelectedFiles.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvalix.recorder.cutter.R;

import java.io.File;
import java.util.ArrayList;

public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Files the user has checked, in check order; the list outlives any single row, so a selection
     * survives view recycling.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();
    /**
     * Each entry is cast to File on bind, so the list must hold only File objects.
     */
    private ArrayList<Object> items;
    private PhotoShareListener listener;

    public PhotoAdapter(Context context, ArrayList<Object> items, PhotoShareListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    private void shareToFacebook(File item, View view) {
        listener.onTargetChosen("com.facebook.katana", item.getPath());
    }

    private void shareToInstagram(File item, View view) {
        listener.onTargetChosen("com.instagram.android", item.getPath());
    }

    /**
     * Returns the live list, not a copy; changes the caller makes show up in the checkbox states
     * on the next bind.
     */
    public ArrayList<File> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        File item = (File) items.get(position);
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        Glide.with(context).load(item.getPath()).centerCrop().into(photoViewHolder.icon);
        photoViewHolder.icon.setOnClickListener(new OpenFileListener(item));
        // Restore the selection state of a recycled view without triggering the old listener
        photoViewHolder.checkBox.setOnCheckedChangeListener(null);
        // Check state comes from list membership, which uses File.equals and so compares paths.
        photoViewHolder.checkBox.setChecked(selectedFiles.contains(item));
        photoViewHolder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(item));
        photoViewHolder.shareInstagramButton.setOnClickListener(view -> shareToInstagram(item, view));
        photoViewHolder.shareFacebookButton.setOnClickListener(view -> shareToFacebook(item, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_photos_layout, parent, false);
        return new PhotoViewHolder(view);
    }

    public interface PhotoShareListener {
        void onTargetChosen(String app, String path);
    }

    static final class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        CheckBox checkBox;
        ImageView shareInstagramButton;
        ImageView shareFacebookButton;

        PhotoViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            checkBox = (CheckBox) view.findViewById(R.id.cb_pick);
            shareInstagramButton = (ImageView) view.findViewById(R.id.iv_shareInsta);
            shareFacebookButton = (ImageView) view.findViewById(R.id.iv_shareFB);
        }
    }

    final class OpenFileListener implements View.OnClickListener {

        private File file;

        OpenFileListener(File file) {
            this.file = file;
        }

        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri photoURI;
            // From API 24 up, the file is exposed as a content URI from the app's FileProvider,
            // with authority package name plus ".provider", and the receiving app is granted read
            // access; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                photoURI = Uri.fromFile(file);
            }
            intent.setDataAndType(photoURI, "image/*");
            // If no app can show the image or the start fails, the error is logged and a short
            // toast is shown instead of crashing.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.cannot_open),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private File file;

        CheckedChangeListener(File file) {
            this.file = file;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking adds the file to the selection and unchecking removes it.
            if (isChecked) {
                selectedFiles.add(file);
            } else {
                // remove takes out only the first equal entry; because the bind step clears the
                // listener before setChecked, rebinding itself does not add or remove entries.
                selectedFiles.remove(file);
            }
        }
    }
}
