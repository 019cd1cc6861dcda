/*
 * Lists image files from app storage, newest first, in a two-column grid with native ads
 * interleaved, and handles share-target picks coming from the adapter. onViewCreated builds the
 * adapter and views, so it must run before loadPhotos, which onResume calls. The photos list is
 * shared by reference with PhotoAdapter and the delete listeners, which change it and call
 * loadPhotos themselves.
 */
package com.pelvalix.recorder.cutter.view.photo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvalix.recorder.cutter.App;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.share.ShareUtils;
import com.pelvalix.recorder.cutter.controller.adapter.AdInterleavingAdapter;
import com.pelvalix.recorder.cutter.controller.adapter.PhotoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class PhotoFragment extends ResumeAwareFragment implements PhotoAdapter.PhotoShareListener {
    private App app;

    PhotoAdapter adapter;
    /**
     * Holds File objects only; the same instance is handed to PhotoAdapter, so filling or clearing
     * it and then calling notifyDataSetChanged is what updates the grid.
     */
    ArrayList<Object> photos = new ArrayList<>(0);

    private RelativeLayout emptyView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * Last accepted share target, stored in onTargetChosen just before shareToTarget reads it.
     */
    private String targetPackage, sharePath;

    // Newest files first
    private static int compareByLastModified(Object fileOne, Object fileTwo) {
        // Arguments are swapped: with fileOne at 1000 ms and fileTwo at 2000 ms,
        // Long.compare(2000, 1000) is positive, so fileOne sorts after.
        return Long.compare(((File) fileTwo).lastModified(), ((File) fileOne).lastModified());
    }

    final void loadPhotos() {

        File[] list = AppStorage.getInstance(getActivity()).getListFiles();
        // Clearing and notifying first keeps stale items off screen even when the listing comes
        // back null.
        photos.clear();
        adapter.notifyDataSetChanged();
        if (list == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            Arrays.sort(list, PhotoFragment::compareByLastModified);
            if (list.length > 0) {

                for (File file : list) {
                    boolean isDirectory = file.isDirectory();

                    if (!isDirectory) {
                        String fileType = AppStorage.getFileType(file.getName());
                        // Extension match ignores case, so photo.PNG counts; other files and
                        // directories are only logged.
                        boolean isPhoto = fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg") || fileType.toLowerCase().equals("png");

                        if (isPhoto) {
                            photos.add(file);
                            continue;
                        }
                    }
                    Log.d("myLog", (!isDirectory) ? "Do not add" : "Is directory");
                }
            }
            adapter.notifyDataSetChanged();
            // Empty view is hidden only when at least one photo was found.
            emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
    }

    private void shareToTarget() {
        ShareUtils.share(getContext(), sharePath, targetPackage, ShareUtils.MediaType.IMAGE);
    }

    @Override
    public final void onTargetChosen(String packageName, String path) {
        // For an installed target, shareCount, a static counter on ShareUtils, is incremented on
        // each share: going from 0 to 1 only shares, going from 1 to 2 shares and then shows the
        // interstitial.
        if (ShareUtils.isAppInstalled(getContext(), packageName)) {
            targetPackage = packageName;
            sharePath = path;
            // Every second share also shows an interstitial
            if (++ShareUtils.shareCount % 2 == 0) {
                shareToTarget();
                App.showInterstitial();
            }
            else shareToTarget();
        } else {
            // Instagram texts are the default; only the exact package com.facebook.katana switches
            // to the Facebook texts, so any other missing app gets the Instagram message.
            int title = R.string.instagram_dialog_title;
            int body = R.string.message_instagram_not_installed;
            if (packageName.equals("com.facebook.katana")) {
                title = R.string.fb_dialog_title;
                body = R.string.message_fb_not_installed;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(getString(R.string.okay), PhotoFragment::dismissDialog)
                    .show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Below API 22 photos load without a permission check; from 22 up they load only with
        // write permission, otherwise the list keeps its previous contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadPhotos();
            }
        } else {
            loadPhotos();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (App) getActivity().getApplication();
        emptyView = view.findViewById(R.id.rl_empty);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_photos);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the shared photos list and is wrapped by the ad adapter, which is what
        // the RecyclerView actually shows; the builder also needs the grid layout manager.
        adapter = new PhotoAdapter(getContext(), photos, this);
        AdInterleavingAdapter adInterleavingAdapter = AdInterleavingAdapter.Builder.create(getResources().getString(R.string.facebookNative), adapter)
                .withCompactInterval()
                .withLayoutManager(layoutManager).build();
        recyclerView.setAdapter(adInterleavingAdapter);

        LinearLayout shareLayout = view.findViewById(R.id.ll_share);
        LinearLayout deleteLayout = view.findViewById(R.id.ll_delete);

        shareLayout.setOnClickListener(new ShareClickListener(this));
        deleteLayout.setOnClickListener(new DeleteClickListener(this));
    }

}
