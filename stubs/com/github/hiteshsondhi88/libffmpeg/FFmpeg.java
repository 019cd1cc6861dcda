// Stand-in for the FFmpeg-Android library's FFmpeg: no ffmpeg binaries ship here, so it only
// answers whether the device has an ABI such binaries exist for.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Build;

public class FFmpeg {
    private static FFmpeg instance;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * True when the device supports armeabi-v7a or x86.
     */
    public boolean isSupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("armeabi-v7a".equals(abi) || "x86".equals(abi)) {
                return true;
            }
        }
        return false;
    }
}
