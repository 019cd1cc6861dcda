// Stand-in for the K4LVideoTrimmer library's K4LVideoTrimmer: a view that shows a video, lets the
// user pick a start and an end second and saves that part into a new mp4 with isoparser.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * The layout is built in code from a VideoView, two plain SeekBars and two buttons, whereas the
 * library inflates a layout with a thumbnail timeline and a single range bar.
 */
public class K4LVideoTrimmer extends LinearLayout {
    private static final String TAG = "K4LVideoTrimmer";

    /** The thread of the cut in progress, or null. destroy() clears it so its result is dropped. */
    private static volatile Thread trimThread;

    private VideoView videoView;
    private TextView rangeView;
    private SeekBar startBar;
    private SeekBar endBar;
    private Uri videoUri;
    private String destinationPath;
    private OnTrimVideoListener listener;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        videoView = new VideoView(context);
        // A tap plays or pauses the preview.
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rangeView = new TextView(context);
        addView(rangeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Both bars count whole seconds. The start always stays before the end.
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        startBar.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int limit = Math.max(0, endBar.getProgress() - 1);
                if (progress > limit) {
                    bar.setProgress(limit);
                    return;
                }
                showRange(progress);
            }
        });
        endBar.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int limit = Math.min(bar.getMax(), startBar.getProgress() + 1);
                if (progress < limit) {
                    bar.setProgress(limit);
                    return;
                }
                showRange(progress);
            }
        });
        addView(startBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(endBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.stopPlayback();
                if (listener != null) {
                    listener.cancelAction();
                }
            }
        });
        Button saveButton = new Button(context);
        saveButton.setText("Save");
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        buttons.addView(cancelButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(saveButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setMaxDuration(0);
    }

    /**
     * Sets the length of both bars in seconds and selects the whole range.
     */
    public void setMaxDuration(int seconds) {
        // Here the value becomes the full length of both bars and the whole span is selected,
        // while in the library it only caps how long the selected cut may be.
        endBar.setMax(seconds);
        endBar.setProgress(seconds);
        startBar.setMax(seconds);
        startBar.setProgress(0);
        showRange(0);
    }

    /**
     * Sets the folder the cut video is saved in.
     */
    public void setDestinationPath(String folder) {
        destinationPath = folder;
    }

    /**
     * Sets the video to show and cut. Only file:// Uris can be cut.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the cut in progress, if any: its file is deleted and no result is reported.
     */
    public static void destroy() {
        Thread thread = trimThread;
        trimThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void showRange(int seekSecond) {
        rangeView.setText(startBar.getProgress() + " s - " + endBar.getProgress() + " s");
        videoView.seekTo(seekSecond * 1000);
    }

    private void save() {
        final int start = startBar.getProgress();
        final int end = endBar.getProgress();
        // One cut at a time, and never an empty one.
        if (trimThread != null || videoUri == null || destinationPath == null || end <= start) {
            return;
        }
        videoView.pause();
        final File source = new File(videoUri.getPath());
        File folder = new File(destinationPath);
        folder.mkdirs();
        final File target = new File(folder, "trimmed_" + System.currentTimeMillis() + ".mp4");
        final OnTrimVideoListener resultListener = listener;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();
                boolean cut;
                try {
                    cut(source, target, start, end);
                    cut = true;
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Could not cut " + source, e);
                    cut = false;
                }
                final boolean saved = cut;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // destroy() was called meanwhile: the result is dropped.
                        if (trimThread != self) {
                            target.delete();
                            return;
                        }
                        trimThread = null;
                        if (!saved) {
                            target.delete();
                            Toast.makeText(getContext(), "Could not cut the video", Toast.LENGTH_SHORT).show();
                        } else if (resultListener != null) {
                            resultListener.getResult(Uri.fromFile(target));
                        }
                    }
                });
            }
        });
        trimThread = thread;
        thread.start();
    }

    /**
     * Writes the part of source from startSeconds to endSeconds into target. The start moves back
     * to the last video sync sample (key frame) at or before it, so the new file begins with a
     * whole picture. Every track ends with the last sample that starts before endSeconds.
     */
    private static void cut(File source, File target, double startSeconds, double endSeconds) throws IOException {
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        List<Track> tracks = new ArrayList<>(movie.getTracks());
        try {
            double start = startSeconds;
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = Math.min(start, syncTimeBefore(track, startSeconds));
                }
            }
            movie.setTracks(new ArrayList<Track>());
            for (Track track : tracks) {
                movie.addTrack(new CroppedTrack(track, sampleAt(track, start), sampleAt(track, endSeconds)));
            }
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The builder's own chunking leaves a track shorter than 2 s without chunks, so its
            // samples would be missing from the file.
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(movie);
            FileOutputStream out = new FileOutputStream(target);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Index of the first sample of the track that starts at or after the given second, or the
     * sample count when none does.
     */
    private static long sampleAt(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time / timescale >= seconds) {
                return i;
            }
            time += durations[i];
        }
        return durations.length;
    }

    /**
     * Start, in seconds, of the last sync sample of the track at or before the given second.
     */
    private static double syncTimeBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        // Sync samples are numbered from 1, in ascending order.
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double syncTime = 0;
        long time = 0;
        int next = 0;
        for (int i = 0; i < durations.length && time / timescale <= seconds; i++) {
            if (next < syncSamples.length && syncSamples[next] == i + 1) {
                syncTime = time / timescale;
                next++;
            }
            time += durations[i];
        }
        return syncTime;
    }

    /** Leaves the tracking callbacks of a SeekBar listener empty. */
    private abstract static class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
