/*
 * Turns broadcast actions, mostly sent from the recorder's own notification buttons, into start,
 * pause, resume, stop, open-camera and exit commands. The action string is first mapped to a
 * command number, then a second switch acts on it through RecordActivity's static state and
 * methods and by starting or stopping MainService and WebcamService. Pausing rebuilds the ongoing
 * notification with resume, open-camera and stop buttons that broadcast back to this receiver, so
 * the paused state is driven from the notification alone.
 */
package com.pelvalix.recorder.cutter.controller.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.view.activity.RecordActivity;
import com.pelvalix.recorder.cutter.view.service.MainService;
import com.pelvalix.recorder.cutter.view.service.WebcamService;

public class RecordReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent or an empty action makes the receiver do nothing, not even close the
        // system dialogs.
        if (intent != null) {

            if (!TextUtils.isEmpty(intent.getAction())) {

                // -1 stays for unknown actions, which fall to the default branch and only get the
                // dialog-closing broadcast at the end.
                int command = -1;

                switch (intent.getAction()) {

                    case "com.example.recorder.PAUSE":
                        command = 1;
                        break;
                    case "com.example.recorder.START":
                        command = 0;
                        break;
                    case "com.example.recorder.STOP":
                        command = 3;
                        break;
                    case "com.example.recorder.EXIT":
                        command = 5;
                        break;
                    case "com.example.recorder.RESUME":
                        command = 2;
                        break;
                    case "com.example.recorder.OPEN":
                        command = 4;
                        break;
                    default:
                        break;
                }
                // Commands: 0 start, 1 pause, 2 resume, 3 stop, 4 open camera, 5 exit.
                switch (command) {

                    case 0:

                        // Starting while a recording runs only shows a toast; otherwise
                        // RecordActivity is opened to begin one.
                        if (RecordActivity.isRecording) {

                            String message = context.getResources().getString(R.string.recording_in_progress);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        } else {

                            Intent recordIntent = new Intent(context, RecordActivity.class);
                            // NEW_TASK is required because a receiver's context is not an
                            // activity.
                            recordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(recordIntent);
                        }

                        break;

                    case 1:

                        // Pause and resume both run only on API 24 (N) and later and show a toast
                        // below it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            RecordActivity.pauseRecording();
                            // The app name string doubles as the notification channel id.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
                            builder.setTicker(context.getResources().getString(R.string.app_name));
                            builder.setSmallIcon(R.drawable.ic_launcher);
                            builder.setAutoCancel(false);
                            // Ongoing and not auto-cancelled, so the user cannot swipe the paused
                            // notification away.
                            builder.setOngoing(true);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            Notification notification = builder.build();
                            // All three PendingIntents share request code 0, but their actions
                            // differ, so the system keeps them as distinct intents instead of
                            // reusing one; setClass routes each back to this receiver.
                            PendingIntent resumeIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.example.recorder.RESUME").setClass(context, RecordReceiver.class), 0);
                            PendingIntent openIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.example.recorder.OPEN").setClass(context, RecordReceiver.class), 0);
                            PendingIntent stopIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.example.recorder.STOP").setClass(context, RecordReceiver.class), 0);
                            // Collapsed layout: tapping its top area resumes recording.
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_main);
                            views.setTextViewText(R.id.tvRecordTop, context.getResources().getString(R.string.resume));
                            views.setTextViewText(R.id.tvTopRecordStatus, context.getResources().getString(R.string.recording_paused));
                            views.setTextViewText(R.id.tvTopRecordDes, context.getResources().getString(R.string.tap_to_resume));
                            notification.contentView = views;
                            views.setOnClickPendingIntent(R.id.llTopClick, resumeIntent);
                            // Expanded layout: the top area and the record button resume, the
                            // camera button sends OPEN to toggle the webcam, and the exit button
                            // sends STOP.
                            views = new RemoteViews(context.getPackageName(), R.layout.notification_main_expanded);
                            views.setTextViewText(R.id.tvRecordTop, context.getResources().getString(R.string.resume));
                            views.setTextViewText(R.id.tvTopRecordStatus, context.getResources().getString(R.string.recording_paused));
                            views.setTextViewText(R.id.tvTopRecordDes, context.getResources().getString(R.string.tap_to_resume));
                            views.setTextViewText(R.id.tvRecord, context.getResources().getString(R.string.resume));
                            views.setTextViewText(R.id.tvOpenCamera, context.getResources().getString(R.string.open_camera));
                            views.setTextViewText(R.id.tvExit, context.getResources().getString(R.string.stop));
                            notification.bigContentView = views;
                            views.setOnClickPendingIntent(R.id.llTopClick, resumeIntent);
                            views.setOnClickPendingIntent(R.id.tvRecord, resumeIntent);
                            views.setOnClickPendingIntent(R.id.tvOpenCamera, openIntent);
                            // After these bindings the notification is posted under id 1994, the
                            // same id the exit branch cancels.
                            views.setOnClickPendingIntent(R.id.tvExit, stopIntent);
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1994, notification);
                        } else {

                            // A literal rather than a string resource, so this message is not
                            // translated.
                            String unsupportedMessage = "Android's version do not support.(API >= 24)";
                            Toast.makeText(context, unsupportedMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            // Resume restores the normal recording notification through
                            // RecordActivity.showNotification instead of the paused layout built
                            // by the pause branch.
                            RecordActivity.resumeRecording();
                            RecordActivity.showNotification(context);
                        } else {

                            String unsupportedMessage = "Android's version do not support.(API >= 24)";
                            Toast.makeText(context, unsupportedMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 3:

                        // Stopping runs whether or not a recording is active, unlike the exit
                        // branch.
                        RecordActivity.stopRecording(context);
                        String stopMessage = context.getResources().getString(R.string.stop_record);
                        Toast.makeText(context, stopMessage, Toast.LENGTH_LONG).show();

                        // Restart the main service so it picks up the stopped state.
                        if (MainService.isRunning) {

                            Intent stopIntent = new Intent(context, MainService.class);
                            context.stopService(stopIntent);
                            Intent startIntent = new Intent(context, MainService.class);
                            context.startService(startIntent);
                        } else {

                            Intent startIntent = new Intent(context, MainService.class);
                            context.startService(startIntent);
                        }
                        break;

                    case 4:
                        // Toggles the webcam overlay.
                        if (WebcamService.isRunning) {

                            Intent stopIntent = new Intent(context, WebcamService.class);
                            context.stopService(stopIntent);
                        } else {

                            Intent startIntent = new Intent(context, WebcamService.class);
                            context.startService(startIntent);
                        }
                        break;

                    case 5:

                        // Only when a recording runs is it stopped and the show_touches system
                        // setting written to 0; the services are stopped and the notification
                        // cleared either way.
                        if (RecordActivity.isRecording) {

                            RecordActivity.stopRecording(context);
                            Settings.System.putInt(context.getContentResolver(), "show_touches", 0);
                            String exitMessage = context.getResources().getString(R.string.stop_record);
                            Toast.makeText(context, exitMessage, Toast.LENGTH_LONG).show();
                        }
                        // stopService on a service that is not running simply has nothing to stop,
                        // so no running check is needed here.
                        Intent webcamIntent = new Intent(context, WebcamService.class);
                        context.stopService(webcamIntent);
                        Intent mainIntent = new Intent(context, MainService.class);
                        context.stopService(mainIntent);
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // getSystemService may return null, so the cancel is skipped in that case.
                        if (notificationManager != null) {

                            notificationManager.cancel(1994);
                        }
                        break;

                    default:
                        break;
                }

                // Sent after every known or unknown action; closing the system dialogs collapses
                // the notification shade after a button tap.
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialogs);
            }
        }

    }
}
