/*
 * Tests the Videos tab of ManagerActivity. setUp creates two videos and a text file with fixed
 * modification times, registers each file's duration with the shadow MediaMetadataRetriever, and
 * opens the tab. The tests press buttons on a row and check the row text, the files on disk and
 * the intents started. They cover renaming, deleting, viewing, trimming and sharing, including the
 * check that a target app is installed.
 */
package com.pelvalix.recorder.cutter.view.photo;

import static com.pelvalix.recorder.cutter.view.photo.ManagerTabs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.share.ShareUtils;
import com.pelvalix.recorder.cutter.view.activity.TrimmerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    private VideoFragment tab;

    @Before
    public void setUp() throws Exception {
        // shareCount is static, so it is reset before each test and a count from an earlier test
        // does not carry over.
        ShareUtils.shareCount = 0;
        // GregorianCalendar months start at 0, so month argument 0 is shown as 01 in the row.
        // 3725000 ms is 1 h 2 min 5 s, which is shown as 01:02:05.
        make("older.mp4", new GregorianCalendar(2024, 0, 2, 3, 4), 3725000);
        // 45296000 ms is 12 h 34 min 56 s, which is shown as 12:34:56, and month argument 5 is
        // shown as 06.
        make("newer.mp4", new GregorianCalendar(2024, 5, 6, 7, 8), 45296000);
        // note.txt is the newest file, so its absence from the two listed rows shows that the tab
        // keeps only videos.
        make("note.txt", new GregorianCalendar(2025, 0, 1), 1000);
        tab = open(VideoFragment.class);
    }

    private static void make(String name, GregorianCalendar modified, long duration) throws Exception {
        File file = new File(dir() + name);
        file.createNewFile();
        file.setLastModified(modified.getTimeInMillis());
        // Registers the duration as millisecond text for this exact path, so that the row's
        // duration column can read it.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 9, Long.toString(duration));
    }

    private View row(int row) {
        return rows(tab, R.id.rv_videos).getChildAt(row);
    }

    private void click(int row, int id) {
        row(row).findViewById(id).performClick();
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /** Checks the shared stream of a started chooser and returns the intent it wraps. */
    private static Intent shared(String name) {
        // The started intent wraps the send intent in EXTRA_INTENT, so the type and stream are
        // checked on the inner intent.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/" + name));
        return send;
    }

    private void rename(int row, String name) {
        click(row, R.id.iv_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_rename)).setText(name);
        rename.findViewById(R.id.btn_confirm).performClick();
    }

    private void delete(int row) {
        click(row, R.id.iv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
    }

    @Test
    public void listsNewestFirstAndActsOnTheRenamedFile() {
        assertEquals(2, rows(tab, R.id.rv_videos).getChildCount());
        // The row shows the name without its extension, the date as year-month-day hour:minute,
        // and the duration as hh:mm:ss.
        assertEquals("newer 2024-06-06 07:08 12:34:56", text(0, R.id.tv_name) + " " + text(0, R.id.tv_date) + " " + text(0, R.id.tv_duration));
        assertEquals("older 2024-01-02 03:04 01:02:05", text(1, R.id.tv_name) + " " + text(1, R.id.tv_date) + " " + text(1, R.id.tv_duration));

        // The other video's name is refused: neither file is replaced.
        rename(0, "older");
        assertTrue(new File(dir() + "newer.mp4").exists() && new File(dir() + "older.mp4").exists());
        assertEquals("newer", text(0, R.id.tv_name));

        // The surrounding spaces are trimmed and the .mp4 extension is kept, so the file becomes
        // trip.mp4 and the old file is gone.
        rename(0, " trip ");
        File trip = new File(dir() + "trip.mp4");
        assertTrue(trip.exists());
        assertFalse(new File(dir() + "newer.mp4").exists());
        assertEquals("trip", text(0, R.id.tv_name));

        // The trim, share and view actions must all use the renamed path, so a row that still held
        // newer.mp4 would fail these checks.
        click(0, R.id.iv_edtVideo);
        Intent trim = started();
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(trip.getPath(), trim.getStringExtra("path"));
        click(0, R.id.iv_share);
        assertEquals(Intent.ACTION_SEND, shared("trip.mp4").getAction());
        // Full-screen play starts an ACTION_VIEW intent whose data is the file's URI.
        click(0, R.id.iv_fullVideo);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/trip.mp4"));

        View empty = tab.getView().findViewById(R.id.rl_empty);
        // Deleting the top row moves older.mp4 up to row 0, and the placeholder stays hidden until
        // the last row goes.
        delete(0);
        assertFalse(trip.exists());
        assertEquals("older", text(0, R.id.tv_name));
        assertEquals(1, rows(tab, R.id.rv_videos).getChildCount());
        assertEquals(View.GONE, empty.getVisibility());
        delete(0);
        assertFalse(new File(dir() + "older.mp4").exists());
        assertEquals(0, rows(tab, R.id.rv_videos).getChildCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void sharesToInstagramAndFacebookOnlyWhenInstalled() {
        // No package is installed in the shadow package manager yet, so both buttons show an alert
        // with the not-installed message and start nothing.
        click(0, R.id.iv_shareInsta);
        assertEquals(tab.getString(R.string.message_instagram_not_installed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(0, R.id.iv_shareFB);
        assertEquals(tab.getString(R.string.message_fb_not_installed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started());

        PackageInfo facebook = new PackageInfo();
        // Installing a package with this name is enough for the button to share, and the send
        // intent is addressed to that package.
        facebook.packageName = "com.facebook.katana";
        shadowOf(tab.getActivity().getPackageManager()).installPackage(facebook);
        click(0, R.id.iv_shareFB);
        assertEquals("com.facebook.katana", shared("newer.mp4").getPackage());
    }
}
