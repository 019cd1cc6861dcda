/*
 * Drives the result screen through Robolectric: each test creates an empty file in the app folder,
 * launches ResultActivity with that path as the "result" extra, clicks views and reads the
 * activity each click started from the application shadow. The video test checks that the view and
 * share intents carry a content URI under the app's ".provider" authority with a read grant. It
 * also checks that edit starts the trimmer with the path stored in preferences rather than the
 * shown file, and that close finishes. The other tests cover delete, and an image file, for which
 * trim and play are hidden.
 */
package com.pelvalix.recorder.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.util.StorageUtils;
import com.pelvalix.recorder.cutter.view.activity.ResultActivity;
import com.pelvalix.recorder.cutter.view.activity.TrimmerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 7: the result screen for a video and for an image. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * createNewFile returns false if the file already exists, so each name may be opened only once
     * per test; setup() runs create, start and resume so the click handlers are bound.
     */
    private ResultActivity open(String name) throws Exception {
        File file = new File(AppStorage.getInstance(app).getAppDirPath() + name);
        assertTrue(file.createNewFile());
        Intent intent = new Intent(app, ResultActivity.class).putExtra("result", file.getPath());
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity pops the queue, so each click needs its own read; it returns null if
     * the click started nothing.
     */
    private Intent click(ResultActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only the scheme, authority and file name are fixed; the segment between them depends on the
     * provider's path mapping, so only the suffix is compared.
     */
    private void assertProviderUri(Uri uri) {
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/clip.mp4"));
    }

    @Test
    public void videoCanBeViewedSharedTrimmedAndClosed() throws Exception {
        String saved = AppStorage.getInstance(app).getAppDirPath() + "saved.mp4";
        // The edit button is expected to pass this preference value, not the clip's path; commit
        // writes it before the activity is created.
        StorageUtils.getPreferences(app).edit().putString(StorageUtils.INTENT_PATH, saved).commit();
        ResultActivity activity = open("clip.mp4");
        // A .mp4 name keeps edit visible; the .png test below shows that it is hidden for images.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ibEdit).getVisibility());

        Intent view = click(activity, R.id.ivResult);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The viewer has no other access to the app's files, so the read-grant flag bit must be
        // set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertProviderUri(view.getData());

        Intent chooser = click(activity, R.id.ibShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertProviderUri(share.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent trim = click(activity, R.id.ibEdit);
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(saved, trim.getStringExtra("path"));

        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.ibClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesFileAndFinishes() throws Exception {
        ResultActivity activity = open("clip.mp4");
        // The path is read back from the launch intent because open() returns only the activity.
        String path = activity.getIntent().getStringExtra("result");
        activity.findViewById(R.id.ibDelete).performClick();
        assertFalse(new File(path).exists());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageHidesTrimAndPlayAndIsSharedAsImage() throws Exception {
        ResultActivity activity = open("shot.png");
        assertEquals(View.GONE, activity.findViewById(R.id.ibEdit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivPlay).getVisibility());
        Intent share = click(activity, R.id.ibShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
    }
}
