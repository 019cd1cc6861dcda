/*
 * Binds video files to RecyclerView rows, each holding an inline player with a Glide thumbnail,
 * the name, the date and a formatted duration. Each row also has buttons for opening, sharing,
 * renaming, deleting and trimming. Every button handler receives the bound VideoItem. Rename and
 * delete act on the file on disk through a small dialog, then update the item or the shared items
 * list, rescan the media store and refresh the whole list. Sharing goes either through a system
 * chooser or, for the two app-specific buttons, to the VideoShareListener with a fixed package
 * name and the file path.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.model.VideoItem;
import com.pelvalix.recorder.cutter.share.ShareUtils;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.view.activity.TrimmerActivity;
import com.pelvalix.recorder.cutter.view.photo.VideoFragment;

import java.io.File;
import java.util.ArrayList;

public final class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    VideoFragment fragment;
    /**
     * Holds the list passed in, not a copy, so a deletion here also removes the item from the
     * caller's list; entries are cast to VideoItem on bind.
     */
    ArrayList<Object> items;
    private VideoShareListener shareListener;

    public VideoAdapter(Context context, ArrayList<Object> items,
                        VideoFragment fragment, VideoShareListener videoShareListener) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.shareListener = videoShareListener;
    }

    private void shareToFacebook(VideoItem item, View view) {
        shareListener.onVideoSelected("com.facebook.katana", item.getPath());
    }

    private void shareToInstagram(VideoItem item, View view) {
        shareListener.onVideoSelected("com.instagram.android", item.getPath());
    }

    /**
     * Builds an ACTION_SEND intent carrying the file's URI as EXTRA_STREAM and shows a chooser;
     * the context comes from the share button's view rather than the adapter's field.
     */
    private void shareVideo(VideoViewHolder holder, VideoItem item, View view) {
        Context context = holder.shareButton.getContext();
        String path = item.getPath();
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri videoURI = ShareUtils.getFileUri(context, path);
        // Read permission on the URI is granted only from API 24 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoURI);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_using)));
    }

    private void openVideo(VideoItem item, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(item.getPath());
        Uri videoURI;
        // From API 24 up, the file goes out as a FileProvider content URI with authority package
        // name plus ".provider" and a read grant; older versions use a plain file URI. A failed
        // start is caught and reported with a toast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            videoURI = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            videoURI = Uri.fromFile(file);
        }
        intent.setDataAndType(videoURI, "video/*");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.cannot_open), Toast.LENGTH_SHORT).show();
        }
    }

    private void openTrimmer(VideoItem item, View view) {
        String path = item.getPath();
        Intent intent = new Intent(context, TrimmerActivity.class);
        // The path travels as the "path" extra, so the reading side in TrimmerActivity has to use
        // the same key.
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    private void showRenameDialog(VideoItem item, View view) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename);
        final EditText nameField = (EditText) dialog
                .findViewById(R.id.et_rename);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Input is trimmed, so a name of only spaces counts as empty and gets the warning
                // toast instead of a rename.
                String newName = nameField.getText().toString().trim();
                if (!newName.equals("")) {
                    String oldName = item.getName();
                    String path = item.getPath();
                    String extension = item.getExtension();
                    File oldFile = new File(path);
                    int lastSlash = path.lastIndexOf("/");
                    // Keeps the directory and extension and swaps only the base name: path
                    // "/a/b/clip.mp4", name "x" and extension "mp4" give "/a/b/x.mp4". With no
                    // slash, lastIndexOf returns -1 and the prefix is empty.
                    String newFileName = path.substring(0, lastSlash + 1) + newName + "." + extension;
                    Log.i("myLog", newFileName);
                    File newFile = new File(newFileName);
                    // A name another file already has is refused, so that file is not replaced.
                    boolean success = !newFile.exists() && oldFile.renameTo(newFile);
                    // Item fields change only after the disk rename succeeds, so a failed rename
                    // leaves the row as it was.
                    if (success) {
                        item.setName(newName);
                        item.setPath(newFileName);
                        notifyDataSetChanged();
                        Toast.makeText(context, context.getResources().getString(R.string.rename) + " " + oldName + " to " + newName, Toast.LENGTH_SHORT).show();
                        // Both the old and the new path are scanned so the media store drops the
                        // old entry and indexes the new one.
                        MediaScannerConnection.scanFile(context, new String[]{path, newFileName}, null, null);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.cannot_rename) + " " + oldName + " to " + newName, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.war_new_name), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes in every branch, including failure and empty input.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletion waits for the user to confirm in the dialog; cancel only closes it.
     */
    private void showDeleteDialog(VideoItem item, View view) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        Button deleteButton = (Button) dialog.findViewById(R.id.btn_delete);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = item.getName();
                String path = item.getPath();
                // The row is removed only when AppStorage reports the file deleted; on failure the
                // list stays as it is and a toast names the file.
                if (AppStorage.deleteFile(path)) {
                    MediaScannerConnection.scanFile(context, new String[]{path}, null,
                            null);
                    // Removing by object rather than by index finds the right entry even if the
                    // list shifted since this row was bound.
                    items.remove(item);
                    notifyDataSetChanged();
                    Toast.makeText(
                            context,
                            context.getResources().getString(R.string.delete) + " " + name,
                            Toast.LENGTH_SHORT).show();
                    // When the last item is gone, the fragment's onResume is called directly,
                    // which reruns its resume work on an empty list.
                    if (items.size() <= 0)
                        fragment.onResume();
                } else
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.cannot_delete)
                                    + name, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_videos_layout, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoItem item = (VideoItem) items.get(position);
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        // The player is reset to this item's path on every bind, since a recycled row may still
        // hold an earlier video.
        videoViewHolder.video.setUp(new JZDataSource(item.getPath(), ""), Jzvd.SCREEN_NORMAL);
        Glide.with(context).load(item.getPath()).centerCrop().crossFade().into(videoViewHolder.video.thumbImageView);
        // Duration is in milliseconds and is split into zero-padded hours, minutes and seconds:
        // 3725000 ms gives 3725 s, then 1 h, (3725 - 3600) / 60 = 2 min and 3725 - 3720 = 5 s,
        // shown as "01:02:05". Hours of 100 or more print with three digits.
        long totalSecs = item.getDuration() / 1000;
        long hours = totalSecs / 3600;
        long minutes = (totalSecs - hours * 3600) / 60;
        long seconds = totalSecs - (hours * 3600 + minutes * 60);
        String duration = (hours < 10 ? "0" + Long.toString(hours) : Long.toString(hours)) + ":"
                + (minutes < 10 ? "0" + Long.toString(minutes) : Long.toString(minutes)) + ":"
                + (seconds < 10 ? "0" + Long.toString(seconds) : Long.toString(seconds));
        videoViewHolder.durationView.setText(duration);
        videoViewHolder.nameView.setText(item.getName());
        videoViewHolder.dateView.setText(item.getDate());
        // Listeners are set on every bind so each button acts on the item now in this row, not on
        // one from before recycling.
        videoViewHolder.fullVideoButton.setOnClickListener(view -> openVideo(item, view));
        videoViewHolder.shareButton.setOnClickListener(view -> shareVideo(videoViewHolder, item, view));
        videoViewHolder.renameButton.setOnClickListener(view -> showRenameDialog(item, view));
        videoViewHolder.deleteButton.setOnClickListener(view -> showDeleteDialog(item, view));
        videoViewHolder.editButton.setOnClickListener(view -> openTrimmer(item, view));
        videoViewHolder.shareInstagramButton.setOnClickListener(view -> shareToInstagram(item, view));
        videoViewHolder.shareFacebookButton.setOnClickListener(view -> shareToFacebook(item, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implemented by the caller to send a video to a given app; called with a package name and the
     * file's path.
     */
    public interface VideoShareListener {
        void onVideoSelected(String app, String path);
    }

    static final class VideoViewHolder extends RecyclerView.ViewHolder {

        /**
         * The inline player view; its thumbImageView receives the Glide frame set in
         * onBindViewHolder.
         */
        private JzvdStd video;
        TextView nameView;
        TextView dateView;
        TextView durationView;
        ImageView renameButton;
        ImageView deleteButton;
        ImageView shareButton;
        ImageView editButton;
        ImageView fullVideoButton;
        ImageView shareInstagramButton;
        ImageView shareFacebookButton;

        VideoViewHolder(View view) {
            super(view);
            video = (JzvdStd) view.findViewById(R.id.videoView);
            durationView = (TextView) view.findViewById(R.id.tv_duration);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            renameButton = (ImageView) view.findViewById(R.id.iv_rename);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            editButton = (ImageView) view.findViewById(R.id.iv_edtVideo);
            shareButton = (ImageView) view.findViewById(R.id.iv_share);
            deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
            fullVideoButton = (ImageView) view.findViewById(R.id.iv_fullVideo);
            shareInstagramButton = (ImageView) view.findViewById(R.id.iv_shareInsta);
            shareFacebookButton = (ImageView) view.findViewById(R.id.iv_shareFB);
        }
    }
}
