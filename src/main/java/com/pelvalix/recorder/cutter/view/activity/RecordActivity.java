/*
 * Drives one screen recording from consent to saved file. On resume the activity asks for the
 * audio and storage permissions, then asks once per instance for screen-capture consent. The
 * consent result configures a MediaRecorder from the saved settings and points a virtual display
 * of the projection at the recorder's input surface. Recording then starts after an optional
 * countdown, and the activity finishes. The recorder, projection, display, sensor listener and
 * output path live in static fields, so the static pause, resume and stop methods still reach the
 * recording after the activity is gone.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver;
import com.pelvalix.recorder.cutter.controller.receiver.ShakeDetector;
import com.pelvalix.recorder.cutter.controller.resolution.ResolutionHelper;
import com.pelvalix.recorder.cutter.controller.resolution.ResolutionSpinnerAdapter;
import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.util.Resolution;
import com.pelvalix.recorder.cutter.util.StorageUtils;
import com.pelvalix.recorder.cutter.view.service.MainService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordActivity extends Activity {

    // Notification
    private static RemoteViews buildNotificationViews(Context context, int type) {
        final PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(context, "com.example.recorder.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent cameraIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(context, "com.example.recorder.OPEN"), PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent stopIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(context, "com.example.recorder.STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = null;
        if (type == 1) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_main);
            contentView.setTextViewText(R.id.tvRecordTop, context.getResources().getString(R.string.stop));
            contentView.setTextViewText(R.id.tvTopRecordStatus, context.getResources().getString(R.string.recording_in_progress));
            contentView.setTextViewText(R.id.tvTopRecordDes, context.getResources().getString(R.string.tap_to_stop));
            contentView.setOnClickPendingIntent(R.id.llTopClick, stopIntent);
        } else {
            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_main_expanded);
            contentView.setTextViewText(R.id.tvRecordTop, context.getResources().getString(R.string.stop));
            contentView.setTextViewText(R.id.tvTopRecordStatus, context.getResources().getString(R.string.recording_in_progress));
            contentView.setTextViewText(R.id.tvTopRecordDes, context.getResources().getString(R.string.tap_to_stop));
            contentView.setTextViewText(R.id.tvRecord, context.getResources().getString(R.string.pause));
            contentView.setTextViewText(R.id.tvOpenCamera, context.getResources().getString(R.string.open_camera));
            contentView.setTextViewText(R.id.tvExit, context.getResources().getString(R.string.stop));

            contentView.setOnClickPendingIntent(R.id.llTopClick, stopIntent);
            contentView.setOnClickPendingIntent(R.id.tvRecord, pauseIntent);
            contentView.setOnClickPendingIntent(R.id.tvOpenCamera, cameraIntent);
            contentView.setOnClickPendingIntent(R.id.tvExit, stopIntent);
        }

        return contentView;
    }

    /**
     * Pauses the static recorder only on Android 7.0 (API 24) and later, where MediaRecorder.pause
     * exists; on older versions it does nothing. Any error, such as a null or unstarted recorder,
     * is printed and swallowed.
     */
    public static void pauseRecording() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the ongoing recording notification with collapsed and expanded custom layouts. On
     * Android 8.0+ a silent channel named after the app is created first; creating an existing
     * channel again is harmless, and the builder targets that channel. Older versions build with
     * NotificationCompat and assign the two layouts to the notification's view fields directly.
     * Both branches post under the same id, so a second call replaces the earlier notification
     * instead of adding one.
     */
    public static void showNotification(Context context) {
        Notification notification = null;
        NotificationManager notificationManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

            final String NOTIFICATION_CHANNEL_ID = context.getResources().getString(R.string.app_name);
            final String channelName = context.getResources().getString(R.string.app_name);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            notificationChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setTicker(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCustomContentView(buildNotificationViews(context, 1))
                    .setCustomBigContentView(buildNotificationViews(context, 2))
                    .build();

            if (notificationManager != null) {
                notificationManager.notify(1994, notification);
            }
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
            mBuilder.setTicker(context.getResources().getString(R.string.app_name));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification = mBuilder.build();
            notification.contentView = buildNotificationViews(context, 1);
            notification.bigContentView = buildNotificationViews(context, 2);

            notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            if (notificationManager != null) {
                notificationManager.notify(1994, notification);
            }
        }
    }

    /**
     * Creates the broadcast intent for a recorder action. On Android 8.0+ it names the
     * RecordReceiver component explicitly, because from that version manifest-declared receivers
     * generally do not get implicit broadcasts. Earlier versions send the bare action.
     */
    static Intent createActionIntent(Context context, String action) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setAction(action);
            intent.setComponent(new ComponentName(context.getPackageName(), "com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver"));
        } else {
            intent = new Intent(action);
        }
        return intent;
    }

    /**
     * Mirror of pauseRecording: it resumes only on API 24+ and prints and swallows any error the
     * recorder throws.
     */
    public static void resumeRecording() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // End: Notification

    public static boolean isRecording = false;

    /**
     * Steps run in order inside one try. If stop() throws, as on a recorder that received no
     * frames, the recorder and the virtual display are still released, but the result screen is
     * not opened. If any other step throws, the later steps are skipped.
     */
    public static void stopRecording(Context context) {

        try {
            // Cleared first, so the flag already reports no recording even if a later step throws.
            isRecording = false;
            // The shake listener is removed early, so further shakes stop sending STOP broadcasts
            // during teardown.
            if (sensorManager != null) sensorManager.unregisterListener(shakeDetector);
            if (mediaProjection != null) {
                // Stopping the projection ends capture into the virtual display; nulling the field
                // makes a repeated call skip this step.
                mediaProjection.stop();
                mediaProjection = null;
            }
            RuntimeException stopFailure = null;
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    stopFailure = e;
                }
                // reset and release run even when stop() threw, so the native recorder is freed in
                // both outcomes.
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (stopFailure != null) {
                throw stopFailure;
            }
            Intent intentResult = new Intent(context, ResultActivity.class);
            // NEW_TASK is required because context may be a non-activity context, such as a
            // receiver's or the application's.
            intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // outputPath is the static path set when the recorder was configured; ResultActivity
            // reads it from the "result" extra.
            intentResult.putExtra("result", outputPath);
            context.startActivity(intentResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so that stopRecording, a static method, can unregister the listener.
     */
    private static SensorManager sensorManager;
    private static ShakeDetector shakeDetector;

    private boolean permissionGranted = false;

    /**
     * Output names follow yyyy-MM-dd-HH-mm-ss with ".mp4" as quoted literal text; Locale.US keeps
     * the digits ASCII whatever the device locale. Two recordings set up in the same second get
     * the same name.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

    /**
     * Recording state shared with the static methods; onActivityResult sets it and stopRecording
     * releases it.
     */
    private static MediaRecorder mediaRecorder;
    private static MediaProjectionManager projectionManager;
    private static MediaProjection mediaProjection;
    private static VirtualDisplay virtualDisplay;

    private Intent screenCaptureIntent;

    /**
     * Static so a new countdown can cancel one still running from an earlier setup.
     */
    private static CountDownTimer countDownTimer;

    private Configuration configuration;
    private Resolution fittingResolution;
    private ResolutionSpinnerAdapter resolutionAdapter;

    /**
     * Absolute path of the current output file, kept static so stopRecording can hand it to the
     * result screen.
     */
    private static String outputPath;
    private RecordReceiver recordReceiver;
    /**
     * Makes onResume request capture consent only the first time both permissions are found
     * granted. Later returns to the activity, such as when the consent dialog closes, do not ask
     * again.
     */
    private int resumeCount = 0;


    /**
     * Runs startRecording 500 ms later. new Handler() binds to the calling thread's looper, which
     * here is the main thread.
     */
    final void startRecordingDelayed() {
        new Handler().postDelayed(this::startRecording, 500);
    }
    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.RECORD_AUDIO },
                101);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                102);
    }

    private boolean hasAudioPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs once the recorder is prepared and the virtual display is drawing into its surface.
     * finish() runs in both outcomes; a started recording goes on in the static fields after the
     * activity closes.
     */
    private void startRecording() {
        try {
            mediaRecorder.start();
            // The flag is set and the notification posted only when start() succeeds.
            isRecording = true;
            showNotification(this);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing records: STOP releases what was set up and brings the overlay back.
            sendBroadcast(createActionIntent(this, "com.example.recorder.STOP"));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 101:
                if (resultCode == RESULT_OK && !hasStoragePermission()) {
                    requestStoragePermission();
                }
                break;
            case 102:
                if (resultCode == RESULT_OK && !hasAudioPermission()) {
                    requestAudioPermission();
                }
                break;
            // 9653 matches the request code onResume uses for the screen-capture consent intent.
            case 9653:
                // A resultCode other than RESULT_OK means consent was refused, and the activity
                // closes without recording or listening for shakes.
                if (resultCode == RESULT_OK) {
                    // When hideRecord is 1, MainService is stopped before capture is set up.
                    if (hideRecord == 1) {
                        Intent hideIntent = new Intent(this, MainService.class);
                        stopService(hideIntent);
                    }

                    Log.e("onActivityResult", "124");
                    // The consent result code and data are exchanged for the projection that later
                    // creates the virtual display.
                    mediaProjection = projectionManager.getMediaProjection(resultCode, data);

                    // The screen metrics supply the fallback video size and the virtual display's
                    // density.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    final int width = metrics.widthPixels;
                    final int height = metrics.heightPixels;
                    final int density = metrics.densityDpi;

                    // MediaRecorder setters must follow its state order. Sources come before the
                    // output format. The format comes before the encoders, size, frame rate and
                    // bit rate. The output file comes before prepare. Calls out of order throw
                    // IllegalStateException. The audio source and audio encoder are both set only
                    // when recordAudio is 1.
                    mediaRecorder = new MediaRecorder();
                    if (recordAudio == 1) {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }

                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                    // A non-Auto value is read from its first two characters, so a value beginning
                    // "24" gives 24 frames per second. If those characters are not digits,
                    // NumberFormatException is thrown, and this method does not catch it.
                    if (fps.equals("Auto")) {
                        mediaRecorder.setVideoFrameRate(30);
                    } else {
                        int frames = Integer.parseInt(fps.substring(0, 2));
                        mediaRecorder.setVideoFrameRate(frames);
                    }

                    int video_width = width;
                    int video_height = height;

                    // Each preset gives a portrait width by height; for example, "720p" gives 720
                    // x 1280. Any other value keeps the screen's own pixel size from the metrics.
                    switch (resolution) {
                        case "1080p":
                            video_width = 1080;
                            video_height = 1920;
                            break;
                        case "720p":
                            video_width = 720;
                            video_height = 1280;
                            break;
                        case "540p":
                            video_width = 540;
                            video_height = 960;
                            break;
                        case "480p":
                            video_width = 480;
                            video_height = 858;
                            break;
                        case "360p":
                            video_width = 360;
                            video_height = 480;
                            break;
                        case "240p":
                            video_width = 240;
                            video_height = 352;
                            break;
                        default:
                            break;
                    }

                    mediaRecorder.setVideoSize(video_width, video_height);

                    // Auto gives 3,000,000 bits per second. Otherwise the " Mbps" suffix is
                    // removed and the number is scaled, so "2.5 Mbps" gives 2.5 * 1,000,000 =
                    // 2,500,000.
                    if (quality.equals("Auto")) {
                        mediaRecorder.setVideoEncodingBitRate(3000 * 1000);
                    } else {
                        float bit = Float.parseFloat(quality.replace(" Mbps", "")) * 1000 * 1000;
                        int videoBitRate = (int) bit;

                        mediaRecorder.setVideoEncodingBitRate(videoBitRate);
                    }

                    if (recordAudio == 1) {
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    }
                    // Writing show_touches into system settings needs the write-settings grant; a
                    // refusal is logged and setup continues without it.
                    if (showTouches == 1) {
                        try {
                            Settings.System.putInt(getContentResolver(), "show_touches", 1);
                        } catch (Exception e) {
                            Log.e("Settings.System", "show_touches : 0", e);
                        }
                    }

                    // The timestamped name is appended to the directory path with no separator
                    // added. An existing file of that name is deleted and an empty one is created;
                    // a failed create is only printed.
                    String path = AppStorage.getInstance(this).getAppDirPath();
                    String name = dateFormat.format(new Date(System.currentTimeMillis()));
                    File videoFile = new File(path + name);
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }

                    try {
                        videoFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The path is kept both in the static field, for stopRecording, and in shared
                    // preferences under StorageUtils.INTENT_PATH.
                    outputPath = videoFile.getAbsolutePath();
                    StorageUtils.getPreferences(this).edit().putString(StorageUtils.INTENT_PATH, videoFile.getAbsolutePath()).apply();

                    // A MediaStore video row pointing at the file path is inserted before any
                    // frames are written; its title is the full path.
                    ContentValues values = new ContentValues(3);
                    values.put(MediaStore.Video.Media.TITLE, outputPath);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                    values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
                    ContentResolver contentResolver = this.getContentResolver();
                    contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Log.e("video file:", outputPath);

                    // prepare is the last setup step and must follow setOutputFile. A failure is
                    // rethrown unchecked and escapes onActivityResult.
                    mediaRecorder.setOutputFile(outputPath);
                    try {
                        mediaRecorder.prepare();
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to prepare MediaRecorder.", e);
                    }
                    // With a SURFACE video source, the recorder's input surface exists only after
                    // prepare.
                    final Surface surface = mediaRecorder.getSurface();

                    // The virtual display uses the same width and height as the encoded video and
                    // draws into the recorder's surface, so each display frame matches the
                    // encoder's frame size. The screen density keeps content at its on-screen
                    // scale.
                    virtualDisplay = mediaProjection.createVirtualDisplay("Recording Display",
                            video_width, video_height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                            surface, null, null
                    );

                    // Without a countdown, recording starts after the 500 ms delay.
                    if (countdown.equals("No countdown")) {
                        startRecordingDelayed();
                    } else {
                        // One second is added to the chosen count, so "3s" gives a 4000 ms timer
                        // that ticks every 1000 ms. A value that is not a number once "s" is
                        // removed throws NumberFormatException.
                        int timer = Integer.parseInt(countdown.replace("s", "")) + 1;

                        // A timer left from an earlier setup is cancelled, so only one countdown
                        // can start the recorder.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }

                        countDownTimer = new CountDownTimer(timer * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Each tick shows the whole seconds left, millisUntilFinished /
                                // 1000, in a centred custom toast.
                                long seconds = millisUntilFinished / 1000;
                                Context applicationContext = RecordActivity.this.getApplicationContext();
                                View toastView = getLayoutInflater().inflate(R.layout.toast, new LinearLayout(RecordActivity.this), false);
                                ((TextView) toastView.findViewById(R.id.textView)).setText(String.valueOf(seconds));
                                final Toast toast = new Toast(applicationContext);
                                toast.setView(toastView);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                                // Hide the countdown toast before the next tick
                                new Handler().postDelayed(toast::cancel, 999);
                            }

                            @Override
                            public void onFinish() {
                                // After the last tick, recording starts with the same 500 ms delay
                                // used without a countdown.
                                startRecordingDelayed();
                            }

                        }.start();
                    }
                } else {
                    // A refusal removes the shake listener that onResume registered.
                    sensorManager.unregisterListener(shakeDetector);
                    finish();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private int showTouches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start receiver
        recordReceiver = new RecordReceiver();
        // This receiver is registered at runtime, listens only for the START action, and is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.recorder.START");
        registerReceiver(recordReceiver, intentFilter);

        // Settings come from the "sample_recorder_settings" preferences, with defaults when a key
        // is absent. The defaults are 720p, Auto quality and frame rate, hideRecord 1, shake on,
        // audio on, touches off and a "3s" countdown.
        SharedPreferences preferences = getSharedPreferences("sample_recorder_settings", MODE_PRIVATE);
        resolution = preferences.getString(keyResolution, "720p");
        quality = preferences.getString(keyQuality, "Auto");
        fps = preferences.getString(keyFps, "Auto");
        hideRecord = preferences.getInt(keyHideRecord, 1);
        shakeEnabled = preferences.getInt(keyShake, 1);
        recordAudio = preferences.getInt(keyRecordAudio, 1);
        showTouches = preferences.getInt(keyShowTouches, 0);
        countdown = preferences.getString(keyCountdown, "3s");
        permissionGranted = preferences.getBoolean(keyPermission, false);
        // The static sensor manager and detector are replaced on each onCreate. A shake sends the
        // same STOP broadcast as the notification's stop button.
        sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake() {
                        final Intent intent = createActionIntent(RecordActivity.this, "com.example.recorder.STOP");
                        sendBroadcast(intent);
                    }
                });

        // The consent intent is created once here. If the projection service is unavailable it
        // stays null, and onResume never asks for consent.
        projectionManager = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE));
        if (projectionManager != null) {
            screenCaptureIntent = projectionManager.createScreenCaptureIntent();
        }
    }

    @Override
    protected void onDestroy() {
        if (recordReceiver != null) {
            unregisterReceiver(recordReceiver);
        }
        recordReceiver = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered on every resume, and stopRecording or a refused consent
        // unregisters it.
        if(shakeEnabled == 1){
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        // Until both permissions are granted, each resume requests whichever is missing and leaves
        // resumeCount at 0. Consent is therefore asked on the first resume after both are granted.
        if (hasAudioPermission() && hasStoragePermission()) {
            if (resumeCount == 0) {
                resumeCount++;
                Log.e("onResume", "resume");
                if (screenCaptureIntent != null)
                    startActivityForResult(this.screenCaptureIntent, 9653);

                configuration = getResources().getConfiguration();
                Resolution deviceResolution = ResolutionHelper.getDeviceResolution(this);
                if (fittingResolution != null) {
                    if (deviceResolution.isPortrait() != fittingResolution.isPortrait()) {
                        fittingResolution.rotate();
                    }
                } else {
                    fittingResolution = ResolutionHelper.getFittingResolution(deviceResolution);
                }

                String recordOrientation = "ORIENTATION_CURRENT";

                // recordOrientation is fixed to "ORIENTATION_CURRENT", so neither branch below
                // matches and the current configuration orientation is used.
                int orientation = configuration.orientation;
                Log.e("orientation", String.valueOf(orientation));

                if ("ORIENTATION_LANDSCAPE".equals(recordOrientation)) {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                } else if ("ORIENTATION_PORTRAIT".equals(recordOrientation)) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                }

                resolutionAdapter = ResolutionSpinnerAdapter.create(this, orientation);
            }
        } else {
            if (!hasAudioPermission()) requestAudioPermission();
            if (!hasStoragePermission()) requestStoragePermission();
        }
    }

    /**
     * Int flags where 1 means enabled; onCreate overwrites these defaults from preferences.
     */
    private int hideRecord = 1;
    private int shakeEnabled = 1;
    private int recordAudio = 1;

    /**
     * Preference keys for the settings onCreate loads.
     */
    private final String keyResolution = "key_resolution";
    private final String keyQuality = "key_quality";
    private final String keyFps = "key_fps";
    private final String keyHideRecord = "key_hide_record";
    private final String keyShake = "key_shake";
    private final String keyRecordAudio = "key_record_audio";
    private final String keyShowTouches = "key_show_touches";
    private final String keyPermission = "permission";
    private final String keyCountdown = "key_countdown";

    /**
     * Raw setting strings that onActivityResult parses for resolution, bit rate, frame rate and
     * countdown.
     */
    private String resolution = "";
    private String quality = "";
    private String fps = "";
    private String countdown = "";
}
