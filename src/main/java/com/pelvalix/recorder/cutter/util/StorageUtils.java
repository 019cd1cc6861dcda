/*
 * Reports free and total space on primary external storage and on the internal data partition as
 * readable strings. It also reads a saved path from the app's private preferences. Each size
 * method asks StatFs for the block size and the available or total block count. It multiplies them
 * into bytes and formats the result with formatSize. The external variants return null when
 * storage is not mounted, and the internal ones return a string every time.
 */
package com.pelvalix.recorder.cutter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils {
    /**
     * Name of the private preferences file opened by getPreferences. Changing it makes values
     * stored under the old name unreachable.
     */
    private static String APP = "recoder_video";
    /**
     * Preference key under which getPath looks up the saved path.
     */
    public static String INTENT_PATH = "path";

    public static boolean externalMemoryAvailable() {
        // Only the exact state MEDIA_MOUNTED counts, so read-only or removed storage gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Divisions truncate and MB is the largest unit. For example, 1536000 bytes gives 1500 KB,
     * which is 1024 KB or more and so is shown as "1MB". 5 GB gives "5,120MB".
     */
    public static String formatSize(long size) {
        // Stays null below 1024, so small sizes have no unit. For example, 512 gives "512".
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder stringBuilder = new StringBuilder(Long.toString(size));
        // Insert a thousands separator every three digits from the right
        int i = stringBuilder.length() - 3;
        while (i > 0) {
            stringBuilder.insert(i, ',');
            i -= 3;
        }
        if (suffix != null) {
            stringBuilder.append(suffix);
        }
        return stringBuilder.toString();
    }

    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            // Both StatFs values are assigned to long before multiplying, so the byte product
            // cannot overflow int on large volumes.
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            return formatSize(availableBlocks * blockSize);
        }
        // null means storage is unmounted, not that it has zero free space.
        return null;
    }

    public static String getAvailableInternalMemorySize() {
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    public static String getPath(Context context) {
        // Returns the empty string when no path has been stored yet.
        return getPreferences(context).getString(INTENT_PATH, "");
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(APP, Context.MODE_PRIVATE);
    }

    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            // Total capacity is computed the same way as free space, but with the full block count
            // instead of the available blocks.
            return formatSize(blockCount * blockSize);
        }
        return null;
    }

    public static String getTotalInternalMemorySize() {
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        return formatSize(blockCount * blockSize);
    }
}
