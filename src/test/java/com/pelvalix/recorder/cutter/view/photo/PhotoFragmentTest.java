/*
 * Tests the Photos tab of ManagerActivity against real files in the app folder. Each test creates
 * files with increasing modification times, opens the tab through ManagerTabs, and then drives the
 * check boxes and the share and delete buttons. It checks the listed files, the intents started
 * and the files left on disk. Rows follow the tab's newest-first order, so pick(0) marks the
 * newest file still listed.
 */
package com.pelvalix.recorder.cutter.view.photo;

import static com.pelvalix.recorder.cutter.view.photo.ManagerTabs.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelvalix.recorder.cutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {
    private PhotoFragment tab;

    /** Makes the files, each newer than the one before, and opens the Photos tab. */
    private void start(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir() + names[i]);
            file.createNewFile();
            // Each file is one minute newer than the one before, so the first name is the oldest;
            // for example, the third file is 120000 ms newer than the first.
            file.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        tab = open(PhotoFragment.class);
    }

    private int rowCount() {
        return rows(tab, R.id.rv_photos).getChildCount();
    }

    private void pick(int row) {
        rows(tab, R.id.rv_photos).getChildAt(row).findViewById(R.id.cb_pick).performClick();
    }

    private void click(int id) {
        tab.getView().findViewById(id).performClick();
    }

    private void delete(int button) {
        click(R.id.ll_delete);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void listsPhotosNewestFirstAndSharesTheSelection() throws Exception {
        // Only the three image names may be listed. clip.mp4 and note.txt check that other
        // extensions are left out, and mid.JPEG checks that an upper-case extension still counts.
        start("old.jpg", "mid.JPEG", "clip.mp4", "new.png", "note.txt");
        assertEquals(Arrays.asList(new File(dir() + "new.png"), new File(dir() + "mid.JPEG"), new File(dir() + "old.jpg")), tab.photos);
        assertEquals(3, rowCount());

        // With nothing picked, share only shows the warning toast and starts no activity.
        click(R.id.ll_share);
        assertEquals(tab.getString(R.string.warning_pick), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        pick(0);
        click(R.id.ll_share);
        // The started intent wraps the send intent in EXTRA_INTENT, so the action, type and stream
        // are read from the inner intent.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/new.png"));

        // Row 2 is old.jpg. With new.png still picked, two files make the started intent itself an
        // ACTION_SEND_MULTIPLE whose URIs keep the list order.
        pick(2);
        click(R.id.ll_share);
        Intent multiple = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        ArrayList<Uri> uris = multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/new.png"));
        assertTrue(uris.get(1).getPath().endsWith("/old.jpg"));
    }

    @Test
    public void deletesTheSelectionOnlyAfterConfirmation() throws Exception {
        // a.jpg is the older file, so row 0 is b.png.
        start("a.jpg", "b.png");
        View empty = tab.getView().findViewById(R.id.rl_empty);
        pick(0);
        // Cancel must leave both the file and its row in place.
        delete(R.id.btn_cancel);
        assertTrue(new File(dir() + "b.png").exists());
        assertEquals(2, rowCount());

        // The pick survives the cancel, so confirming now deletes b.png without picking it again.
        delete(R.id.btn_delete);
        assertFalse(new File(dir() + "b.png").exists());
        assertTrue(new File(dir() + "a.jpg").exists());
        assertEquals(1, rowCount());
        // The empty placeholder stays hidden while one row remains and becomes visible once the
        // last row is deleted.
        assertEquals(View.GONE, empty.getVisibility());

        pick(0);
        delete(R.id.btn_delete);
        assertFalse(new File(dir() + "a.jpg").exists());
        assertEquals(0, rowCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
