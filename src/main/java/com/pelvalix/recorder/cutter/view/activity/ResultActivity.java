/*
 * Shows one finished capture named by the "result" extra and lets the user open, share, delete or
 * edit it. The file counts as an image by its .png or .jpg extension and otherwise as a video.
 * onCreate loads a Glide preview and hides the edit and play controls for images. onClick builds
 * the view or share intent, deletes the file, or opens TrimmerActivity.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.util.StorageUtils;

import java.io.File;

public class ResultActivity extends Activity implements View.OnClickListener {
    private final String appPackage = "movie.maker.moviemaker";
    private ImageView previewView;
    private ImageView playButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton closeButton;

    private String path = "";
    private boolean isImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        try {
            path = getIntent().getStringExtra("result");
            // A null or empty path finishes the activity, but finish() does not return, so the
            // views below are still set up with that path.
            if (path == null || path.equals("")) {
                finish();
            } else {
                // The check ignores case, so "clip.MP4" counts as a video and "shot.JPG" as an
                // image.
                isImage = path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg");
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
            e.printStackTrace();
        }

        previewView = findViewById(R.id.ivResult);
        Glide.with(this)
                .load(path)
                .into(previewView);
        previewView.setOnClickListener(this);

        shareButton = findViewById(R.id.ibShare);
        shareButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.ibDelete);
        deleteButton.setOnClickListener(this);

        editButton = findViewById(R.id.ibEdit);
        editButton.setOnClickListener(this);

        closeButton = findViewById(R.id.ibClose);
        closeButton.setOnClickListener(this);

        playButton = findViewById(R.id.ivPlay);

        if (isImage) {
            editButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            default:
                break;
            case R.id.ivResult:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File playFile = new File(path);

                Uri playUri = null;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    playUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", playFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    playUri = Uri.fromFile(playFile);
                }

                intent.setDataAndType(playUri, isImage ? "image/*" : "video/*");

                startActivity(intent);
                break;
            case R.id.ibShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                File shareFile = new File(path);

                Uri uri = null;
                // Same URI choice as the preview click; the stream goes to the chooser as
                // EXTRA_STREAM.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", shareFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    uri = Uri.fromFile(shareFile);
                }

                shareIntent.setType(isImage ? "image/*" : "video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share using..."));
                break;
            case R.id.ibDelete:
                // The activity closes after the toast whether or not the delete succeeded.
                if (AppStorage.deleteFile(path)) {
                    Toast.makeText(this, getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.cannot_delete), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case R.id.ibEdit:
                // The editor receives the path from StorageUtils.getPath, not the path field this
                // activity shows.
                String realPath = StorageUtils.getPath(this);
                Intent editIntent = new Intent(this, TrimmerActivity.class);
                editIntent.putExtra("path", realPath);
                startActivity(editIntent);
                break;
            case R.id.ibClose:
                finish();
                break;
        }
    }
}
