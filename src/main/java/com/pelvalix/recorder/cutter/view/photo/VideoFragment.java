/*
 * Lists the app folder's mp4 recordings in a RecyclerView, wrapped in an ad-interleaving adapter,
 * and reloads them on every resume once storage permission is granted. The videos list belongs to
 * this fragment and is passed to VideoAdapter, so loadVideos refills it in place and notifies the
 * adapter instead of replacing it. Sharing goes through ShareUtils when the target app is
 * installed; otherwise a dialog says which app is missing.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvalix.recorder.cutter.App;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.adapter.AdInterleavingAdapter;
import com.pelvalix.recorder.cutter.controller.adapter.VideoAdapter;
import com.pelvalix.recorder.cutter.model.VideoItem;
import com.pelvalix.recorder.cutter.share.ShareUtils;
import com.pelvalix.recorder.cutter.util.AppStorage;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The Videos tab: the app folder's mp4 files, newest first.
 */
public final class VideoFragment extends ResumeAwareFragment implements VideoAdapter.VideoShareListener {
    /**
     * Turns each file's last-modified time into VideoItem's date text.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * The one list VideoAdapter reads; loadVideos clears and refills it so the adapter keeps the
     * same instance.
     */
    ArrayList<Object> videos = new ArrayList<>(0);
    private VideoAdapter adapter;
    private RelativeLayout emptyView;

    /**
     * Returns 0 for a file whose duration can't be read, such as a recording still in progress.
     */
    private static long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            // The duration is text in milliseconds. A missing key gives 0, and a non-numeric value
            // throws a NumberFormatException, which the RuntimeException catch turns into 0.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private void loadVideos() {
        videos.clear();
        File[] files = AppStorage.getInstance(getActivity()).getListFiles();
        if (files != null) {
            // Newest first: the comparator swaps its arguments, so a file changed later sorts
            // earlier.
            Arrays.sort(files, (one, two) -> Long.compare(two.lastModified(), one.lastModified()));
            for (File file : files) {
                String extension = AppStorage.getFileType(file.getName());
                // Directories are skipped, and the match ignores case, so "CLIP.MP4" is listed
                // too.
                if (file.isFile() && extension.equalsIgnoreCase("mp4")) {
                    // Removes the dot and the extension: "clip.mp4" has length 8, minus 3 and 1
                    // leaves the 4 characters "clip".
                    String name = file.getName().substring(0, file.getName().length() - extension.length() - 1);
                    videos.add(new VideoItem(name, file.getPath(), extension, readDuration(file),
                            dateFormat.format(new Date(file.lastModified()))));
                }
            }
        }
        // Also runs when the folder could not be listed, so the cleared list reaches the screen
        // and the empty view appears.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onVideoSelected(String app, String path) {
        if (ShareUtils.isAppInstalled(getContext(), app)) {
            ShareUtils.share(getContext(), path, app, ShareUtils.MediaType.VIDEO);
            // As in the Photos tab, every second share also shows an interstitial.
            if (++ShareUtils.shareCount % 2 == 0) {
                App.showInterstitial();
            }
        } else {
            // The dialog text depends only on this one literal package name; every other missing
            // app gets the second pair of strings.
            boolean facebook = app.equals("com.facebook.katana");
            new AlertDialog.Builder(getContext())
                    .setTitle(facebook ? R.string.fb_dialog_title : R.string.instagram_dialog_title)
                    .setMessage(facebook ? R.string.message_fb_not_installed : R.string.message_instagram_not_installed)
                    .setPositiveButton(getString(R.string.okay), (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    /**
     * Public because VideoAdapter calls it to reload once the last video is deleted.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // getContext is null once the fragment is detached, so it is checked first. Without the
        // permission the list stays as it was.
        if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.rl_empty);
        RecyclerView recyclerView = view.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created here, after the views exist, because loadVideos in the later onResume needs both
        // adapter and emptyView.
        adapter = new VideoAdapter(getContext(), videos, this, this);
        recyclerView.setAdapter(AdInterleavingAdapter.Builder.create(getResources().getString(R.string.facebookNative), adapter).build());
    }
}
