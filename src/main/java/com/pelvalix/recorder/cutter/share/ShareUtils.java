/*
 * Sends one image or video file to a single named app through a chooser. share gets its URI from
 * getFileUri, and both methods use the same API-level test. That keeps a FileProvider content URI
 * paired with the read grant above API 23, and a plain file URI without it below. isAppInstalled
 * reports whether a package is present, which can be checked before share targets it.
 */
package com.pelvalix.recorder.cutter.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class ShareUtils {
    public static int shareCount;

    public static void share(Context context, String path, String packageName, int mediaType) {
        Uri fileUri = getFileUri(context, path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // On API 24 and above, the read grant lets the receiving app open the content URI from
        // getFileUri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // mediaType is one of MediaType.IMAGE or MediaType.VIDEO
        switch (mediaType) {
            case MediaType.IMAGE:
                intent.setType("image/*");
                break;
            case MediaType.VIDEO:
                intent.setType("video/*");
                break;
        }
        // With a package set, the chooser offers only that app's share targets.
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        context.startActivity(Intent.createChooser(intent, "Share to"));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // A successful lookup means the package exists. Only NameNotFoundException, thrown
            // when it is absent, yields false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Uri getFileUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The authority is the app's own package name plus ".provider", so a FileProvider with
            // that authority must cover the file's directory. Otherwise getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    public static final class MediaType {
        public static final int IMAGE = 1;
        public static final int VIDEO = 2;
        private static final int[] valueArray = new int[]{MediaType.IMAGE, MediaType.VIDEO};

        public static int[] values() {
            // Returns a copy, so callers cannot alter the shared array.
            return valueArray.clone();
        }

        protected MediaType() {
        }
    }
}
