/*
 * Runs the trimmer on a real 5 s mp4 copied from test resources and checks the cut it writes.
 * open() resets the trimmer library's static state, registers a 5000 ms duration with the metadata
 * retriever shadow, launches TrimmerActivity with the "path" extra, then walks the timeline's view
 * tree to collect its SeekBars and Buttons. The save test moves the range and clicks Save. It then
 * idles the main looper until the activity finishes and parses the one new file's movie header.
 * The cancel test only checks that the screen closes.
 */
package com.pelvalix.recorder.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.view.activity.TrimmerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;

/** Job 8 / issue 4: cutting a range of a real 5 s mp4 (key frame every second). */
@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(AppStorage.getInstance(app).getAppDirPath());
    /**
     * Filled by collect in depth-first order; the save test sets index 1 to 3 and index 0 to 1 and
     * expects a 2 s cut, so the order of the bars in the tree matters.
     */
    private final List<SeekBar> bars = new ArrayList<>();
    /**
     * Keyed by the button's visible text, so the "Save" and "Cancel" lookups depend on the
     * default-locale strings.
     */
    private final Map<String, View> buttons = new HashMap<>();

    private TrimmerActivity open() throws Exception {
        // Called before every launch so each test starts from the library's destroyed static
        // state.
        K4LVideoTrimmer.destroy();
        File video = new File(folder, "video.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video.mp4")) {
            // Files.copy throws if video.mp4 already exists, so open() can run only once per test.
            Files.copy(in, video.toPath());
        }
        // The shadow retriever answers only for data sources registered here, so the key is built
        // from the same file URI the trimmer is given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        Intent intent = new Intent(app, TrimmerActivity.class).putExtra("path", video.getPath());
        TrimmerActivity activity = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
        collect(activity.findViewById(R.id.timeLine));
        return activity;
    }

    private void collect(View view) {
        if (view instanceof SeekBar) bars.add((SeekBar) view);
        if (view instanceof Button) buttons.put(((Button) view).getText().toString(), view);
        // The instanceof test is part of the loop condition, so leaf views run no iterations and
        // are never cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void saveWritesTheRangeAndOpensIt() throws Exception {
        TrimmerActivity activity = open();
        // Range 1 to 3 on a video with a key frame every second, which the header check below
        // expects to give 2 s.
        bars.get(1).setProgress(3);
        bars.get(0).setProgress(1);
        buttons.get("Save").performClick();
        // Idles the main looper repeatedly until the activity finishes, for at most 20 s of real
        // time; on timeout isFinishing stays false and the next assertion fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        // Every file other than the source counts as output, so exactly one must have been
        // written.
        File[] trimmed = folder.listFiles((dir, name) -> !name.equals("video.mp4"));
        assertEquals(1, trimmed.length);
        try (IsoFile iso = new IsoFile(trimmed[0].getPath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // Duration divided by timescale gives seconds, e.g. 2000 at a timescale of 1000 is
            // 2.0; the 0.15 s tolerance allows for frame boundaries.
            assertEquals(2.0, (double) header.getDuration() / header.getTimescale(), 0.15);
        }
        // Saving also opens the new file by its file URI as video/mp4 and toasts its path.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(trimmed[0]), view.getData());
        assertEquals("video/mp4", view.getType());
        assertEquals(app.getString(R.string.video_saved_at, trimmed[0].getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        TrimmerActivity activity = open();
        buttons.get("Cancel").performClick();
        assertTrue(activity.isFinishing());
    }
}
