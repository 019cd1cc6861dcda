/*
 * Opens the video whose file path arrives in the "path" intent extra in a trimming view, limits
 * the selectable length to the video's own duration and writes trimmed output to the app's storage
 * directory. The activity registers itself as the trimmer's listener, so the trimmer later calls
 * either getResult, which hands the new file to a video player and closes, or cancelAction, which
 * closes without output. Both callbacks dismiss the shared progress dialog first.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.App;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.AppStorage;

import java.io.File;
import java.io.IOException;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener {
    private K4LVideoTrimmer trimmer;
    /**
     * Created non-cancelable in onCreate with the trimming message; both listener callbacks cancel
     * it before the activity finishes.
     */
    private ProgressDialog progressDialog;
    private File videoFile;
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        app = (App) getApplication();

        Intent extraIntent = getIntent();
        String path = "";

        if (extraIntent != null) {
            path = extraIntent.getStringExtra("path");
            videoFile = new File(path);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.trimming_progress));

        trimmer = findViewById(R.id.timeLine);
        AppStorage appStorage = AppStorage.getInstance(this);

        if (trimmer != null) {
            //Use the length of the video in seconds as the maximum duration
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, Uri.fromFile(videoFile));
            // The retriever reports the duration as a string of milliseconds, and integer division
            // drops the remainder, so 12750 ms becomes 12 seconds.
            int durationSeconds = (int) Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            try {
                // release() declares IOException from API 29 on.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            trimmer.setMaxDuration(durationSeconds);
            //Set the destination folder
            trimmer.setDestinationPath(appStorage.getAppDirPath());
            //Set video for trimming using a video URI
            trimmer.setVideoURI(Uri.fromFile(videoFile));
            //Set a listener for the events of video trimmer
            trimmer.setOnTrimVideoListener(this);
        }
    }

    //This is the listener when trimming is finished
    @Override
    public final void getResult(final Uri uri) {
        //Here we have the URI of the trimmed video
        progressDialog.cancel();
        // runOnUiThread runs the interstitial and the toast on the main thread, posting them there
        // if the trimmer calls back from another thread.
        runOnUiThread(new Runnable() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public final void run() {
                App.showInterstitial();
                Toast.makeText(TrimmerActivity.this, getString(R.string.video_saved_at, uri.getPath()), Toast.LENGTH_SHORT).show();
            }
        });

        // setDataAndType sets the URI and the video/mp4 type together so the system can match a
        // video player; finish then removes the trimmer from the back stack.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
        finish();
    }

    @Override
    public final void cancelAction() {
        //Called whenever trimming is cancelled
        progressDialog.cancel();
        K4LVideoTrimmer.destroy();
        finish();
    }

}
