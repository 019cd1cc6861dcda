/*
 * Runs as a foreground service that keeps a draggable floating control on top of other apps and a
 * custom notification, and both drive recording by broadcasting START, OPEN and EXIT intents built
 * by createActionIntent. A RecordReceiver registered here for START lives as long as the service.
 * The overlay switches between a collapsed icon and an expanded panel by toggling the visibility
 * of two child views: a tap on the collapsed view expands it, and the expanded close button
 * collapses it. onCreate builds the overlay and notification; onDestroy removes the overlay,
 * unregisters the receiver and clears isRunning.
 */
package com.pelvalix.recorder.cutter.view.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver;
import com.pelvalix.recorder.cutter.view.activity.CaptureActivity;
import com.pelvalix.recorder.cutter.view.activity.ManagerActivity;

public class MainService extends Service {
    /**
     * Static flag set in onCreate and cleared in onDestroy, so other code can tell whether the
     * service is alive without binding to it.
     */
    public static boolean isRunning = false;
    View rootView;
    WindowManager windowManager;
    /**
     * Position of the floating window; the touch listener reads and rewrites x and y while
     * dragging, and they count from the top-left corner because of the gravity set in onCreate.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Each toggle in this class makes one of collapseView and expandedContainer visible and hides
     * the other.
     */
    View collapseView;
    View expandedContainer;
    private int screenWidth;
    private int screenHeight;
    private RecordReceiver recordReceiver;

    /**
     * On API 26 and later the intent names the receiver class so the broadcast is explicit, since
     * from that level implicit broadcasts are not delivered to most manifest-declared receivers;
     * earlier versions send a plain action intent that any matching receiver, including the one
     * registered in onCreate for START, can pick up.
     */
    private Intent createActionIntent(String action) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setAction(action);
            intent.setComponent(new ComponentName(getPackageName(), "com.pelvalix.recorder.cutter.controller.receiver.RecordReceiver"));
        } else {
            intent = new Intent(action);
        }
        return intent;
    }

    /**
     * layoutType 1 yields the compact layout, whose whole top row starts recording; any other
     * value yields the expanded layout, which adds record, open-camera and exit buttons. onCreate
     * passes 1 for the content view and 2 for the big content view.
     */
    private RemoteViews buildRemoteViews(int layoutType) {
        RemoteViews remoteViews = null;

        // All three PendingIntents share request code 0 but carry different actions, so the system
        // keeps them apart; FLAG_UPDATE_CURRENT makes a rebuild reuse and refresh an existing one.
        PendingIntent startRecordPendingIntent = PendingIntent.getBroadcast(this, 0,
                createActionIntent("com.example.recorder.START"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openCameraPendingIntent = PendingIntent.getBroadcast(this, 0,
                createActionIntent("com.example.recorder.OPEN"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0,
                createActionIntent("com.example.recorder.EXIT"), PendingIntent.FLAG_UPDATE_CURRENT);

        switch (layoutType) {
            case 1:
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_main);
                remoteViews.setTextViewText(R.id.tvRecordTop, getResources().getString(R.string.record_up));
                remoteViews.setTextViewText(R.id.tvTopRecordStatus, getResources().getString(R.string.recorder_ready));
                remoteViews.setTextViewText(R.id.tvTopRecordDes, getResources().getString(R.string.tap_to_record));
                remoteViews.setOnClickPendingIntent(R.id.llTopClick, startRecordPendingIntent);
                break;
            default:
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_main_expanded);
                remoteViews.setTextViewText(R.id.tvRecordTop, getResources().getString(R.string.record_up));
                remoteViews.setTextViewText(R.id.tvTopRecordStatus, getResources().getString(R.string.recorder_ready));
                remoteViews.setTextViewText(R.id.tvTopRecordDes, getResources().getString(R.string.tap_to_record));
                remoteViews.setTextViewText(R.id.tvRecord, getResources().getString(R.string.record_up));
                remoteViews.setTextViewText(R.id.tvOpenCamera, getResources().getString(R.string.open_camera));
                remoteViews.setTextViewText(R.id.tvExit, getResources().getString(R.string.exit));


                remoteViews.setOnClickPendingIntent(R.id.llTopClick, startRecordPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.tvRecord, startRecordPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.tvOpenCamera, openCameraPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.tvExit, exitPendingIntent);

                break;
        }

        return remoteViews;
    }

    /**
     * Used by the expanded panel's close button to shrink the overlay back to its icon.
     */
    private void showCollapseView(View view) {
        collapseView.setVisibility(View.VISIBLE);
        expandedContainer.setVisibility(View.GONE);
    }

    private void openCaptureActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the same intent as the exit button in the notification.
     */
    private void sendExitBroadcast(View view) {
        sendBroadcast(createActionIntent("com.example.recorder.EXIT"));
    }

    /**
     * Sends the same START intent as the record buttons on the overlay and in the notification.
     */
    public final void startRecording() {
        sendBroadcast(createActionIntent("com.example.recorder.START"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = true;
        recordReceiver = new RecordReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.recorder.START");

        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits START deliveries to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recordReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(recordReceiver, intentFilter);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Without a WindowManager no overlay is added, but the service still posts its foreground
        // notification below; the null checks in onDestroy cover this case.
        if (windowManager == null) {
            Toast.makeText(this, "Cannot create the view, please close and start again.", Toast.LENGTH_SHORT).show();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;


            // Inflating against a throwaway FrameLayout with attachToRoot false lets the layout's
            // parameters resolve without attaching the view, since the WindowManager becomes its
            // parent.
            rootView = LayoutInflater.from(this).inflate(R.layout.service_main, new FrameLayout(this), false);

            // API 26 and later require TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE for windows
            // over other apps; FLAG_NOT_FOCUSABLE keeps key input such as the keyboard and back
            // button going to the app underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.x = 0;
            layoutParams.y = 200;

            // Adding a window of these types requires the draw-over-other-apps permission to be
            // granted already.
            windowManager.addView(rootView, layoutParams);

            collapseView = rootView.findViewById(R.id.collapse_view);
            expandedContainer = rootView.findViewById(R.id.expanded_container);

            // On the collapsed view the close icon broadcasts EXIT, while the close icon on the
            // expanded panel only collapses it.
            ImageView closeButtonCollapsed = rootView.findViewById(R.id.close_btn);
            closeButtonCollapsed.setOnClickListener(view -> {
                sendExitBroadcast(view);
            });


            ImageView closeButtonExpanded = rootView.findViewById(R.id.close_button);
            closeButtonExpanded.setOnClickListener(view -> {
                showCollapseView(view);
            });

            rootView.findViewById(R.id.btnWebcam).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From API 22 on, OPEN is sent only from the callback given to
                    // Permissions.check with the CAMERA permission; older versions send it at once.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Permissions.check(MainService.this, Manifest.permission.CAMERA, null, new PermissionHandler() {
                            @Override
                            public final void onGranted() {
                                sendBroadcast(createActionIntent("com.example.recorder.OPEN"));
                            }
                        });
                    } else {
                        sendBroadcast(createActionIntent("com.example.recorder.OPEN"));
                    }

                }
            });

            rootView.findViewById(R.id.btnRecord).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRecording();
                }
            });
            rootView.findViewById(R.id.btnCapture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // stopSelf leads to onDestroy, which removes this overlay and unregisters the
                    // receiver; the Handler, created on the main thread, starts CaptureActivity
                    // half a second later with this service as context, which is why
                    // openCaptureActivity sets NEW_TASK.
                    MainService.this.stopSelf();
                    new Handler().postDelayed(() -> openCaptureActivity(), 500);

                }
            });
            rootView.findViewById(R.id.btnReview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The panel is collapsed first so the overlay is small when ManagerActivity
                    // opens; NEW_TASK is needed to start an activity from a service.
                    collapseView.setVisibility(View.VISIBLE);
                    expandedContainer.setVisibility(View.GONE);

                    Intent intent = new Intent(MainService.this, ManagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // Dragging moves the floating view; a short tap on the collapsed view expands it
            rootView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {

                // Window position and raw finger position captured at ACTION_DOWN; each move
                // offsets from these rather than from the previous event, so rounding does not
                // build up.
                private int initialX;
                private int initialY;
                private float touchStartX;
                private float touchStartY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            touchStartX = motionEvent.getRawX();
                            touchStartY = motionEvent.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A release within 10 pixels of the press on both axes counts as a
                            // tap: pressing at raw (100, 400) and releasing at (106, 395) gives
                            // diffs 6 and -5, so a collapsed overlay expands, while any larger
                            // drag leaves it as it is.
                            int Xdiff = (int) (motionEvent.getRawX() - touchStartX);
                            int Ydiff = (int) (motionEvent.getRawY() - touchStartY);
                            if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
                                if (rootView == null || rootView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE) {
                                    collapseView.setVisibility(View.GONE);
                                    expandedContainer.setVisibility(View.VISIBLE);
                                }

                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The window follows the finger: starting at x=0, y=200, a drag from
                            // raw (50, 300) to (80, 340) moves it to x=30, y=240, applied at once
                            // by updateViewLayout.
                            layoutParams.x = initialX + (int) (motionEvent.getRawX() - touchStartX);
                            layoutParams.y = initialY + (int) (motionEvent.getRawY() - touchStartY);
                            windowManager.updateViewLayout(rootView, layoutParams);
                            return true;
                    }
                    // Other actions, such as ACTION_CANCEL, are not consumed.
                    return false;
                }
            });

        }

        // On API 26 and later a notification needs a channel; its id and name are both the app
        // name, and clearing its sound keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            CharSequence CHANNEL_ID = getString(R.string.app_name);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID.toString(), CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_ID.toString());
            notificationChannel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // From API 26 the channel's importance governs and the priority set here is ignored;
            // the two custom views give the compact and expanded layouts.
            Notification notification = new Notification.Builder(this, CHANNEL_ID.toString()).setTicker(getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false).setOngoing(true).setPriority(Notification.PRIORITY_HIGH).setCustomContentView(buildRemoteViews(1)).setCustomBigContentView(buildRemoteViews(2)).build();
            startForeground(1994, notification);
        } else {
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, this.getString(R.string.app_name));
            nBuilder.setTicker(getResources().getString(R.string.app_name));
            nBuilder.setSmallIcon(R.drawable.ic_launcher);
            nBuilder.setAutoCancel(false);
            nBuilder.setOngoing(true);
            nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            Notification notification = nBuilder.build();
            // Before API 26 the custom layouts are set by assigning the notification's contentView
            // and bigContentView fields after build.
            notification.contentView = buildRemoteViews(1);
            notification.bigContentView = buildRemoteViews(2);
            startForeground(1994, notification);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The overlay is removed only if onCreate managed to add it.
        if (windowManager != null && rootView != null) {
            windowManager.removeView(rootView);
        }
        if (recordReceiver != null) {
            unregisterReceiver(recordReceiver);
        }
        recordReceiver = null;
        isRunning = false;
    }
}
