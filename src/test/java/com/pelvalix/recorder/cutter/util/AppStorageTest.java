/*
 * Checks where AppStorage puts the app folder: folder() reads getAppDirPath, requires a trailing
 * separator and an existing directory, and the tests compare its parent with primary storage or
 * the card volume. The card is used only when the saved location preference selects it and the
 * volume is both removable and mounted.
 */
package com.pelvalix.recorder.cutter.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private File folder() {
        String path = AppStorage.getInstance(app).getAppDirPath();
        // Callers append file names directly to this path, as other tests do, so the trailing
        // separator is required.
        assertTrue(path.endsWith(File.separator));
        File folder = new File(path);
        // The folder must already exist once getAppDirPath returns.
        assertTrue(folder.isDirectory());
        return folder;
    }

    @Test
    public void internalStorageIsAFolderMadeOnPrimaryStorage() {
        assertEquals(Environment.getExternalStorageDirectory(), folder().getParentFile());
    }

    @Test
    public void sdCardIsUsedOnlyWhenARemovableVolumeIsMounted() {
        // The settings file name and key must match what AppStorage reads; commit writes them
        // before the next lookup.
        app.getSharedPreferences("sample_recorder_settings", 0).edit().putString("key_location", "SD card").commit();
        // Robolectric lists one app folder on a volume apart from primary storage: it stands for the card.
        File card = app.getExternalFilesDirs(null)[0];
        // The preference alone changes nothing, and a removable but unmounted volume still falls
        // back to primary storage.
        assertEquals(Environment.getExternalStorageDirectory(), folder().getParentFile());
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        assertEquals(Environment.getExternalStorageDirectory(), folder().getParentFile());
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        assertEquals(card, folder().getParentFile());
    }
}
