/*
 * Tests the call-triggered alarm from end to end. A phone state broadcast registers
 * PhoneStateReceiver with TelephonyManager, and simulated call states reach it. A matching call
 * schedules an AlarmManager alarm for RTAService, and firing that alarm posts a notification,
 * loops the announcement and vibrates. Snooze, dismiss and the notification's dialog are checked
 * for stopping sound, vibration and notification, and for rescheduling or not. The custom shadow
 * passes numbers on every state. setUpPhone saves a missed-call alarm with a 1:30 delay and a
 * 5-minute snooze, which tests use unless they save their own.
 */
package com.valrotra.tech.relativetimealarm;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every TelephonyManager in these tests uses the shadow below.
 */
@Config(shadows = CallAlarmTest.ShadowCallingTelephonyManager.class)
public class CallAlarmTest extends AppTestCase {

    /**
     * Android hands the call state's listeners the caller's number, or "" where there is none;
     * Robolectric's TelephonyManager hands them null past ringing. This one hands them as Android does.
     */
    @Implements(TelephonyManager.class)
    public static class ShadowCallingTelephonyManager extends ShadowTelephonyManager {
        @Override
        protected void initListener(PhoneStateListener listener, int flags) {
            // A newly registered listener at once gets an idle state with an empty number.
            listener.onCallStateChanged(CALL_STATE_IDLE, "");
        }

        @Override
        public void setCallState(int callState, String incomingPhoneNumber) {
            // Every state, idle and off-hook included, carries the number the test gives.
            for (PhoneStateListener listener : getListenersForFlags(PhoneStateListener.LISTEN_CALL_STATE)) {
                listener.onCallStateChanged(callState, incomingPhoneNumber);
            }
        }
    }

    private ShadowCallingTelephonyManager m_calls;
    private ShadowAlarmManager m_alarms;
    private ShadowNotificationManager m_notifications;
    private MediaPlayer m_player;

    @Before
    public void setUpPhone() throws Exception {
        // Shadow.extract returns the custom shadow, because the class-level Config installs it.
        m_calls = Shadow.extract(m_app.getSystemService(Context.TELEPHONY_SERVICE));
        // The calls below arrive as +91 numbers while the stored number has no prefix, and the app
        // is given this SIM country for its matching.
        m_calls.setSimCountryIso("in");
        m_alarms = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
        m_notifications = shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A device decodes the announcement; Robolectric's MediaPlayer is told about it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + m_app.getPackageName() + "/" + R.raw.custom_announcement), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The most recently created player is kept; each new one replaces it, so checks see the
        // latest alarm's sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_player = player);
        // Trigger "0" is a missed call, and 1:30:0 gives a 90-minute delay.
        saveAlarms(new String[]{"9876543210", "0", "1:30:0", "5"});
    }

    /** Android's phone state broadcast starts the call watching; then the call goes through its states. */
    private void call(String number, int... states) {
        // The broadcast registers the call listener, and the idle lets that happen before any
        // state is sent.
        m_app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        for (int state : states) {
            m_calls.setCallState(state, number);
        }
        idle();
    }

    private static void assertDueIn(long millis, ShadowAlarmManager.ScheduledAlarm alarm) {
        // A 1000 ms tolerance covers the time between scheduling and this reading of the clock.
        assertEquals(System.currentTimeMillis() + millis, alarm.triggerAtTime, 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RTAService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Alarm-Missed", intent.getStringExtra("Alarm_Password"));
        // The record number is zero-based, so the first saved alarm is 0.
        assertEquals(0, intent.getIntExtra("Alarm_Record_No", -1));
    }

    private Notification missedCallAlarmGoesOff() {
        // Ringing then idle, with no off-hook, is a missed call.
        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_IDLE);
        m_alarms.fireAlarm(m_alarms.peekNextScheduledAlarm());
        idle();
        return m_notifications.getAllNotifications().get(0);
    }

    private void assertAlarmStopped() {
        assertEquals(0, m_notifications.getAllNotifications().size());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(m_player)).getState());
        assertFalse(shadowOf((Vibrator) m_app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void bootAndPhoneStateRegisterTheCallListener() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, TelephonyManager.ACTION_PHONE_STATE_CHANGED}) {
            // The flag is reset so each action registers a fresh listener, which must replace the
            // previous one.
            ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "m_isInitialized", false);
            PhoneStateListener before = m_calls.getListener();
            m_app.sendBroadcast(new Intent(action));
            idle();
            assertTrue(m_calls.getListener() instanceof PhoneStateReceiver);
            assertNotSame(before, m_calls.getListener());
        }
    }

    @Test
    public void aMissedCallSetsTheAlarm() {
        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_IDLE);

        // 1:30:0 gives 90 × 60 × 1000 = 5,400,000 ms.
        assertDueIn(90 * 60 * 1000, m_alarms.getNextScheduledAlarm());
    }

    @Test
    public void onlyACallOfTheAlarmsTriggerSetsIt() throws Exception {
        // Trigger "1", answered call, with a 10-minute delay, replacing the file from setUpPhone.
        saveAlarms(new String[]{"9876543210", "1", "0:10:0", "5"});
        // A missed call from the alarm's number, or an answered call from another number,
        // schedules nothing.
        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_IDLE);
        assertNull(m_alarms.peekNextScheduledAlarm());
        call("9123456780", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        assertNull(m_alarms.peekNextScheduledAlarm());

        // Only an answered call from the number matches; given without the +91 prefix, it still
        // matches.
        call("9876543210", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        assertDueIn(10 * 60 * 1000, m_alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmRecordMatchesTheNumberAndItsTrigger() throws Exception {
        saveAlarms(new String[]{"9876543210", "0", "1:30:0", "5"}, new String[]{"+914412345678", "2", "0:10:0", "5"});
        AlarmStorage storage = AlarmStorage.getInstance();
        storage.initializeStorage(m_app);

        // The result is the zero-based record or -1. Record 0, a missed-call alarm, matches the
        // number with or without +91 but not an answered call. Record 1, stored with +91 and
        // trigger "2", matches either call from the bare number.
        assertEquals(0, storage.getAlarmRecordId("9876543210", "+91", (short) TriggerReason.MISSED_CALL));
        assertEquals(0, storage.getAlarmRecordId("+919876543210", "+91", (short) TriggerReason.MISSED_CALL));
        assertEquals(-1, storage.getAlarmRecordId("9876543210", "+91", (short) TriggerReason.ANSWERED_CALL));
        assertEquals(1, storage.getAlarmRecordId("4412345678", "+91", (short) TriggerReason.MISSED_CALL));
        assertEquals(1, storage.getAlarmRecordId("4412345678", "+91", (short) TriggerReason.ANSWERED_CALL));
        assertEquals(-1, storage.getAlarmRecordId("9123456780", "+91", (short) TriggerReason.MISSED_CALL));
    }

    @Test
    public void aCallStateWithNoNumberStillEndsTheCall() {
        // The call goes off-hook, then ends with an empty number, which must still end it. Being
        // answered, it sets no missed-call alarm, and the next ring and idle count as a fresh
        // missed call.
        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_OFFHOOK);
        call("", CALL_STATE_IDLE);
        assertNull(m_alarms.peekNextScheduledAlarm());

        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_IDLE);
        assertDueIn(90 * 60 * 1000, m_alarms.getNextScheduledAlarm());
    }

    /** The record each scheduled alarm goes off for, in the order they are due. */
    private List<Integer> scheduledRecords() {
        List<Integer> records = new ArrayList<>();
        // getScheduledAlarms gives the alarms in the order they are due.
        for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms()) {
            records.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("Alarm_Record_No", -1));
        }
        return records;
    }

    @Test
    public void twoAlarmsKeepTheirOwnRecords() throws Exception {
        // 1:30 and 1:40 make record 0 due first, then record 1.
        saveAlarms(new String[]{"9876543210", "0", "1:30:0", "5"}, new String[]{"9123456780", "0", "1:40:0", "10"});
        call("+919876543210", CALL_STATE_RINGING, CALL_STATE_IDLE);
        call("+919123456780", CALL_STATE_RINGING, CALL_STATE_IDLE);
        assertEquals(Arrays.asList(0, 1), scheduledRecords());

        // When the second alarm fires, the first player is released, so only the newest one plays.
        m_alarms.fireAlarm(m_alarms.peekNextScheduledAlarm());
        idle();
        MediaPlayer first = m_player;
        m_alarms.fireAlarm(m_alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());
        assertTrue(m_player.isPlaying());

        List<Notification> notifications = m_notifications.getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            // actions[0] is snooze. Snoozing both clears both notifications and reschedules them
            // at 5 and 10 minutes, so record 0 is still due first.
            notification.actions[0].actionIntent.send();
            idle();
        }
        assertEquals(0, m_notifications.getAllNotifications().size());
        assertEquals(Arrays.asList(0, 1), scheduledRecords());
    }

    @Test
    public void theAlarmGoesOff() {
        Notification notification = missedCallAlarmGoesOff();

        assertEquals(m_app.getString(R.string.ALARM_NOTIFY_HEADING), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(m_app.getString(R.string.ALARM_TRIGGERED_MSG) + "9876543210",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The snooze label carries the record's 5-minute snooze.
        assertEquals("SNOOZE...5 MN", notification.actions[0].title.toString());
        assertEquals("DISMISS", notification.actions[1].title.toString());
        assertTrue(m_player.isPlaying());
        assertTrue(m_player.isLooping());
        assertTrue(shadowOf((Vibrator) m_app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void snoozeStopsTheAlarmAndSetsItAgain() throws Exception {
        missedCallAlarmGoesOff().actions[0].actionIntent.send();
        idle();

        assertAlarmStopped();
        // The snooze of 5 minutes is 300,000 ms.
        assertDueIn(5 * 60 * 1000, m_alarms.getNextScheduledAlarm());
    }

    @Test
    public void dismissStopsTheAlarm() throws Exception {
        missedCallAlarmGoesOff().actions[1].actionIntent.send();
        idle();

        assertAlarmStopped();
        // Dismiss stops the alarm without scheduling another.
        assertNull(m_alarms.peekNextScheduledAlarm());
    }

    /** Touches the alarm's notification, then the dialog's button with that label. */
    private void answerNotification(int button, String label) throws Exception {
        // Touching the notification body opens a dialog with the alarm's message instead of acting
        // on the alarm.
        missedCallAlarmGoesOff().contentIntent.send();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_app.getString(R.string.ALARM_TRIGGERED_MSG) + "9876543210",
                shadowOf(dialog).getMessage().toString());
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        idle();
        assertAlarmStopped();
    }

    @Test
    public void touchingTheNotificationAsksToStopOrWait() throws Exception {
        // The positive answer stops the alarm for good. Each answerNotification makes a fresh
        // missed call first, so the second round starts a new alarm.
        answerNotification(DialogInterface.BUTTON_POSITIVE, "Got It!");
        assertNull(m_alarms.peekNextScheduledAlarm());

        // The neutral button's label shows the 5-minute snooze, and choosing it reschedules the
        // alarm for that delay.
        answerNotification(DialogInterface.BUTTON_NEUTRAL, "Wait...5 min");
        assertDueIn(5 * 60 * 1000, m_alarms.getNextScheduledAlarm());
    }
}
