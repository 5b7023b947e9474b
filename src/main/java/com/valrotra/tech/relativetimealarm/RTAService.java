/*
 * Handles every broadcast of the alarm flow: phone-state and boot broadcasts that register the
 * call listener, the delayed alarm broadcast scheduled by the call listener or by snoozing, and
 * the snooze, dismiss and display actions from its own notification. When an alarm fires it plays
 * a looping announcement, vibrates for five seconds and posts a notification whose actions
 * broadcast back here. The media player is a static field because each broadcast gets a new
 * receiver instance; this lets a later dismiss or snooze broadcast stop the player an earlier one
 * started. AlarmStorage and RtaResourceHolder are initialized before any record lookup.
 */
package com.valrotra.tech.relativetimealarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

public class RTAService extends BroadcastReceiver {

    private static final String TAG = RTAService.class.getSimpleName();
    /**
     * Serves as the notification channel id and, parsed as 1986, as the base offset encoded into
     * the record numbers and request codes of the notification actions.
     */
    private static final String CHANNEL_ID = "1986";
    private static MediaPlayer customPlayer = null;

    private final String ALARM_ACTION_SNOOZE = "ACTION_SNOOZE";
    private final String ALARM_ACTION_DISMISS = "ACTION_DISMISS";
    private final String ALARM_ACTION_DISPLAY = "ACTION_DISPLAY";
    private final String ALARM_RECORD_NO = "ALARM_RECORD_NO";
    /**
     * Notification ids are the record index plus this value, e.g. index 3 posts and cancels id
     * 2984.
     */
    private final int ALARM_NOTIFICATION_START_ID = 2981;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Create Notification Channel for Notifications to alarms..
        createNotificationChannel(context);

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // Extras arrive both on the alarm broadcast and on the notification actions, so storage
        // and resources are made ready before either path reads a record.
        if (bundle != null) {
            if (AlarmStorage.getInstance().isInitialized() == false) {
                AlarmStorage.getInstance().initializeStorage(context);
            }

            //Store reference to UI Context to get resources when required.
            RtaResourceHolder.initialize(context);

            String message = bundle.getString("Alarm_Password");
            // Only the alarm broadcast carries this key; it has no action, so the action branches
            // below are skipped for it.
            if (message != null && message.equalsIgnoreCase("Alarm-Missed")) {
                int index = bundle.getInt("Alarm_Record_No");
                // Sound the notification and vibrate to notify the alarm has gone off.
                // Trigger the notification.
                // Create an alarm announcement here.
                closeMediaPlayer();
                // The previous player is released first so repeated alarms never stack players.
                // createMediaPlayer already starts playback, so startMediaPlayer normally just
                // finds it playing.
                customPlayer = createMediaPlayer(context, true);
                sendNotification(context, index);
                startMediaPlayer(context);
                turnOnVibration(context);
            }
        }

        if (action != null) {
            // Registration happens only while no listener reports itself initialized, so repeated
            // phone-state broadcasts do not add listeners.
            if (action.contains("action.PHONE_STATE") || action.contains("action.BOOT_COMPLETED")) {
                if (PhoneStateReceiver.GetStatus() == false) {
                    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    //instance of the class PhoneStateReceiver
                    PhoneStateReceiver callReceiver = new PhoneStateReceiver(context);
                    //Register(Listen) to telephonymanager with PhoneStateReceiver class
                    telephony.listen(callReceiver, PhoneStateListener.LISTEN_CALL_STATE);
                }
                return;
            }
            if (action.contains(ALARM_ACTION_SNOOZE)) {
                // Snooze Yes to be handled here.
                if (bundle != null) {
                    // Snooze extras carry 1986 + index, so subtracting the base recovers the
                    // index, e.g. 1989 gives 3.
                    int index = bundle.getInt(ALARM_RECORD_NO) - Integer.parseInt(CHANNEL_ID);
                    snoozeAlarm(context, index);
                    //Notification Manager....
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancel the alarm notification.
                    notificationManager.cancel(index + ALARM_NOTIFICATION_START_ID);
                }
                closeMediaPlayer();
                // Stop vibrating
                turnOffVibration(context);
                return;
            }
            if (action.contains(ALARM_ACTION_DISMISS)) {
                // Dismiss to be handled here.
                if (bundle != null) {
                    // Dismiss extras carry 1986 + index + 1, hence the extra minus one; e.g. 1990
                    // gives 3.
                    int index = bundle.getInt(ALARM_RECORD_NO) - Integer.parseInt(CHANNEL_ID) - 1;
                    //Notification Manager....
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancel the alarm notification.
                    notificationManager.cancel(index + ALARM_NOTIFICATION_START_ID);
                }
                closeMediaPlayer();
                // Stop vibrating
                turnOffVibration(context);
                return;
            }
            if (action.contains(ALARM_ACTION_DISPLAY)) {
                // Display Alert Dialog....
                if (bundle != null) {
                    // Display extras carry 1986 + 2 + index; e.g. 1991 gives 3. The notification
                    // is removed before the dialog opens.
                    int index = bundle.getInt(ALARM_RECORD_NO) - Integer.parseInt(CHANNEL_ID) - 2;
                    //Notification Manager....
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancel the alarm notification.
                    notificationManager.cancel(index + ALARM_NOTIFICATION_START_ID);
                    displayAlertDialog(context, index);
                }
            }
        }
    }

    /**
     * Posts a max-priority notification for the record. Tapping it broadcasts the display action,
     * and its two buttons broadcast snooze and dismiss, each with the index encoded by its own
     * offset.
     */
    private void sendNotification(Context context, int index) {
        try {
            Intent intent = new Intent(context, RTAService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(ALARM_ACTION_DISPLAY);
            intent.putExtra(ALARM_RECORD_NO, (Integer.parseInt(CHANNEL_ID) + 2 + index));
            // Request codes 1987, 1988 and 1989 plus index keep the snooze, dismiss and display
            // PendingIntents of one record apart. FLAG_UPDATE_CURRENT refreshes their extras when
            // the same record alarms again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(CHANNEL_ID) + 3 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(context.getResources().getString(R.string.ALARM_NOTIFY_HEADING))
                            .setContentText(context.getResources().getString(R.string.ALARM_TRIGGERED_MSG) + AlarmStorage.getInstance().getAlarmReportForId(index).getMobileNumber())
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_name))
                            .setTicker("Call Alarm")
                            .setVibrate(new long[]{2});

            Intent snoozeIntent = new Intent(context, RTAService.class);
            snoozeIntent.setAction(ALARM_ACTION_SNOOZE);
            snoozeIntent.putExtra(ALARM_RECORD_NO, (Integer.parseInt(CHANNEL_ID) + index));
            PendingIntent snoozePendingIntent =
                    PendingIntent.getBroadcast(context, Integer.parseInt(CHANNEL_ID) + 1 + index, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(context, RTAService.class);
            dismissIntent.setAction(ALARM_ACTION_DISMISS);
            dismissIntent.putExtra(ALARM_RECORD_NO, (Integer.parseInt(CHANNEL_ID) + index + 1));
            PendingIntent dismissPendingIntent =
                    PendingIntent.getBroadcast(context, Integer.parseInt(CHANNEL_ID) + 2 + index, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String snoozeTime = "SNOOZE..." + AlarmStorage.getInstance().getAlarmReportForId(index).getSnoozeTime() + " MN";
            mBuilder.addAction(R.drawable.ic_stat_name, snoozeTime, snoozePendingIntent);
            mBuilder.addAction(R.drawable.ic_stat_name, "DISMISS", dismissPendingIntent);

            //Notification Manager....
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same id replaces an earlier notification for that record.
            notificationManager.notify(index + ALARM_NOTIFICATION_START_ID, mBuilder.build());
        } catch (IndexOutOfBoundsException indexError) {
            // The exception is only printed, and onReceive goes on to start sound and vibration.
            indexError.printStackTrace();
        }
    }

    private void createNotificationChannel(Context context) {
        // Channels exist only from API 26. Creating one with an existing id does not add a
        // duplicate, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, "RTA Call Alarms", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("RTA-ALARM-NOTIFICATION");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Builds a player for the raw announcement and starts it. If MediaPlayer.create fails it
     * returns null, the resulting exception is printed and null is returned.
     */
    private MediaPlayer createMediaPlayer(Context context, boolean loop) {
        // On this object we announce through speakers to indicate "Alarm->Expired"
        MediaPlayer mediaPlayer = null;
        try {

            // Create the announcement object....
            mediaPlayer = MediaPlayer.create(context, R.raw.custom_announcement);
            // Set whether the player shall loop or not.
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
        } catch (Exception error) {
            error.printStackTrace();
        }
        return mediaPlayer;
    }

    /**
     * Keeps a player that is already playing; otherwise it releases that player and builds and
     * starts a new looping one.
     */
    private void startMediaPlayer(Context context) {
        if (customPlayer != null) {
            if (customPlayer.isPlaying() == true) {
                return;
            }
            closeMediaPlayer();
        }
        customPlayer = createMediaPlayer(context, true);
        customPlayer.start();
    }

    /**
     * Stop is called only while playing; reset and release free the native player, and nulling the
     * field lets the next alarm build a new one.
     */
    private void closeMediaPlayer() {
        // Reset the customPlayer....
        if (customPlayer != null) {
            if (customPlayer.isPlaying()) {
                customPlayer.stop();
            }
            customPlayer.reset();
            customPlayer.release();
            customPlayer = null;
        }
    }

    /**
     * Shows the alarm as a system overlay so it can appear from a receiver without an activity;
     * the overlay window type needs API 26 and the overlay permission. One button stops sound and
     * vibration, and the other snoozes first and then stops them.
     */
    private void displayAlertDialog(final Context context, final int index) {
        // display the alert.....
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(context.getResources().getString(R.string.ALARM_NOTIFY_HEADING));
        mBuilder.setMessage(context.getResources().getString(R.string.ALARM_TRIGGERED_MSG) + AlarmStorage.getInstance().getAlarmReportForId(index).getMobileNumber());
        mBuilder.setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stop and release the audio resource for alarm...
                closeMediaPlayer();
                // Stop vibrating
                turnOffVibration(context);
            }
        });
        String snoozeTime = "Wait..." + AlarmStorage.getInstance().getAlarmReportForId(index).getSnoozeTime() + " min";

        mBuilder.setNeutralButton(snoozeTime, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shuts off and re-sets the timer....
                // Snooze Yes to be handled here.
                snoozeAlarm(context, index);
                // Stop and release the audio resource for alarm...
                closeMediaPlayer();
                // Stop vibrating
                turnOffVibration(context);
            }
        });
        AlertDialog alert = mBuilder.create();

        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // Back presses and outside taps cannot close the dialog while the alarm sounds, so the
        // user must pick a button.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Schedules the same alarm broadcast the call listener uses, after the record's snooze
     * minutes.
     */
    private void snoozeAlarm(Context context, int index) {
        // Fire a Pending Intent.
        Intent intent = new Intent(context, RTAService.class);
        intent.putExtra("Alarm_Password", "Alarm-Missed");
        intent.putExtra("Alarm_Record_No", index);
        // Request codes based on 586768 + index stay apart from the listener's 234324243 + index,
        // so a snooze does not replace a pending call alarm for the same record. A second snooze
        // of the same record replaces the first.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 586768 + index, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        byte snoozeMins = AlarmStorage.getInstance().getAlarmReportForId(index).getSnoozeMins();
        // e.g. 5 snooze minutes gives 5 * 60 * 1000 = 300000 ms from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (snoozeMins * 60 * 1000), pendingIntent);
    }

    /**
     * Gives one five-second pulse, using the VibrationEffect form from API 26 and the plain
     * duration call before that.
     */
    private void turnOnVibration(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(5000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(5000);
            }
        }
    }

    private void turnOffVibration(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancels any vibration still running, such as the five-second pulse.
        v.cancel();
    }

}
