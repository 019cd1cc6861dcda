/*
 * Resolves and creates the app's storage folder from the saved location setting, lists its files
 * and offers static helpers for deleting a file and reading an extension. Every getAppDirPath call
 * rereads the preference, so a changed setting takes effect on the next lookup.
 */
package com.pelvalix.recorder.cutter.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folder, where recordings, screenshots and trimmed videos are saved.
 */
public final class AppStorage {
    private static final String FOLDER = "ScreenRecorder";

    private final Context context;

    private AppStorage(Context context) {
        this.context = context;
    }

    public static AppStorage getInstance(Context context) {
        // Keeps the application context instead of the caller's, so a stored instance does not
        // hold an Activity or Service; a new instance is made on every call.
        return new AppStorage(context.getApplicationContext());
    }

    /**
     * The folder follows the Settings tab's video location. "SD card" takes the app's folder on
     * the first mounted removable volume and falls back to primary external storage when there is
     * none. The path ends with a separator, so a file name can be joined straight onto it.
     */
    public String getAppDirPath() {
        // Any value other than "SD card", including the default, keeps the primary external
        // storage root.
        String location = context.getSharedPreferences("sample_recorder_settings", Context.MODE_PRIVATE).getString("key_location", "Internal storage");
        File root = Environment.getExternalStorageDirectory();
        if (location.equals("SD card")) {
            for (File dir : context.getExternalFilesDirs(null)) {
                // Null entries and removable volumes that are not mounted are skipped, so an
                // ejected card falls through to the next entry or to primary storage.
                if (dir != null && Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    root = dir;
                    break;
                }
            }
        }
        File folder = new File(root, FOLDER);
        if (!folder.exists()) {
            // Created on demand so that later listing and writing find the folder.
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * Returns null when the folder can't be listed.
     */
    public File[] getListFiles() {
        return new File(getAppDirPath()).listFiles();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        file.delete();
        // Success means the file is gone afterwards, so a path that never existed also gives true.
        return !file.exists();
    }

    /**
     * The text after the last dot, such as "png", or an empty string when there is no dot.
     */
    public static String getFileType(String name) {
        int dot = name.lastIndexOf('.');
        // Example: "clip.final.mp4" gives "mp4", "clip" gives "" and "clip." also gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
