/*
 * Acts as the launch gate of the app. On create it applies the saved interface language, and if a
 * recording is running it stops it, resets the touch-indicator system setting and tells the user.
 * From Android M on, each resume walks a permission chain: overlay permission first through the
 * system settings page, then camera permission. With both granted it starts MainService, closes
 * itself and may forward to the manager screen. The overlayAnswered flag carries the result of the
 * settings page from onActivityResult into the next onResume, so that page is not reopened.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.view.service.MainService;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
    private String label = "srr frr";
    // Set when the overlay settings page (212) has answered, for the onResume that follows.
    private boolean overlayAnswered = false;

    /**
     * Forwards only when the launching intent carries a pageRestart extra equal to 3, and passes
     * the same value on. A plain launch has no extras, so getExtras() gives null and the call
     * throws inside the try. That is only logged, and no manager screen opens.
     */
    private void openManagerPage() {
        try {
            if (getIntent().getExtras().getInt("pageRestart") == 3) {
                Intent intent = new Intent(this, ManagerActivity.class);
                intent.putExtra("pageRestart", 3);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common end point of every path that already holds the needed permissions. The service is
     * started, then the activity finishes, and the manager page is opened from the finishing
     * activity.
     */
    private void startServiceAndFinish() {
        startService(new Intent(this, MainService.class));
        finish();
        openManagerPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 212 is the overlay permission request started in onResume
        overlayAnswered = requestCode == 212;
        // The SDK check comes before canDrawOverlays because that method exists only from M on.
        if (requestCode == 212 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            // Camera permission is asked only after overlays are allowed. If the user returns
            // without granting overlays, nothing happens here and onResume closes the screen.
            Permissions.check(this, Manifest.permission.CAMERA, null, new PermissionHandler() {
                @Override
                public final void onGranted() {
                    startServiceAndFinish();
                }

                @Override
                public final void onDenied(Context context, ArrayList<String> list) {
                    // A refusal only shows a toast, and the activity is left open.
                    Toast.makeText(MainActivity.this, R.string.camera_permission_not_granted, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Apply the language chosen in the settings before the activity is created
        String language = getSharedPreferences("sample_recorder_settings", MODE_PRIVATE).getString("key_language", "English");
        // A saved value not matched below leaves this empty, giving a Locale with no language.
        String languageCode = "";
        switch (language) {
            case "العربية":
                languageCode = "ar";
                break;
            case "English":
                languageCode = "en";
                break;
            case "Français":
                languageCode = "fr";
                break;
            case "Español":
                languageCode = "es";
                break;
            case "Português":
                languageCode = "pt";
                break;
            case "हिंदी":
                languageCode = "hi";
                break;
            case "bahasa Indonesia":
                // "in" is Java's older Locale code for Indonesian.
                languageCode = "in";
                break;
            default:
                break;
        }
        // For example, a saved "Français" gives code fr here. The configuration is updated before
        // super.onCreate, so resources loaded during creation already use it.
        Locale locale = new Locale(languageCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
        super.onCreate(bundle);
        // Opening this screen during a recording ends it: the recorder stops, the touch-indicator
        // setting is written back to 0, and a toast reports it. Writing a system setting can
        // throw, which is logged and does not stop start-up.
        if (RecordActivity.isRecording) {
            RecordActivity.stopRecording(this);
            try {
                Settings.System.putInt(getContentResolver(), "show_touches", 0);
            } catch (Exception e) {
                Log.e("Settings.System", "show_touches : 0", e);
            }
            Toast.makeText(this, getResources().getString(R.string.stop_record), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // Below M the overlay and camera checks are skipped entirely, and the service starts at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (overlayAnswered) {
                // onActivityResult has handled the answer. Without overlays the app can't run, and
                // asking again would loop, so the screen closes.
                overlayAnswered = false;
                if (!Settings.canDrawOverlays(this)) finish();
            } else if (!Settings.canDrawOverlays(this)) {
                // Request code 212 is what lets onActivityResult recognise the return from this
                // settings page.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 212);
            } else {
                Permissions.check(this, Manifest.permission.CAMERA, null, new PermissionHandler() {
                    @Override
                    public final void onGranted() {
                        startServiceAndFinish();
                    }

                    @Override
                    public final void onDenied(Context context, ArrayList<String> list) {
                        Toast.makeText(MainActivity.this, R.string.camera_permission_not_granted, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            startServiceAndFinish();
        }
        super.onResume();
    }
}
