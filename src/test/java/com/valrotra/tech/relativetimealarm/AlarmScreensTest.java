/*
 * Drives the new, edit, details and delete screens as a user would. Each step clicks a view, idles
 * the main looper, then starts the activity the last one asked for through next, because
 * Robolectric only records started activities. Results are checked against the list adapter, the
 * AlarmStorage singleton and rtaRecord.xml. Most tests start through startGranted, because without
 * the phone permissions the add button shows a toast and starts the permission requests instead of
 * the form, as asksForThePhonePermissionsInTurn checks.
 */
package com.valrotra.tech.relativetimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AlarmScreensTest extends AppTestCase {

    /** Starts the app once the user has granted the phone permissions. */
    private ActivityController<? extends Activity> startGranted() throws Exception {
        // The grants must come before launch, since the add button checks them when touched.
        shadowOf(m_app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        return LaunchApp.launch();
    }

    private static void touch(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller's checks see its
        // effects.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListAdapter rows(Activity list) {
        return ((ListView) list.findViewById(R.id.alarmsDetListView)).getAdapter();
    }

    /**
     * Trigger is a spinner position; the tests pass TriggerReason constants as positions, and
     * hours and minutes go to the two NumberPickers.
     */
    private static void fill(Activity form, String number, int trigger, int hours, int mins, String snooze) {
        ((TextView) form.findViewById(R.id.mobileNumber)).setText(number);
        ((Spinner) form.findViewById(R.id.triggerSpinner)).setSelection(trigger);
        ((NumberPicker) form.findViewById(R.id.alarmHrNp)).setValue(hours);
        ((NumberPicker) form.findViewById(R.id.alarmMnNp)).setValue(mins);
        ((TextView) form.findViewById(R.id.snoozeTimeEdit)).setText(snooze);
    }

    /** OK on the form with a number that another alarm has: the form stays and tells why. */
    private static void assertRefused(Activity form, String number) {
        // These values pass every check that formShowsEachErrorAndSavesNothing covers, so only the
        // taken number can cause the refusal.
        fill(form, number, TriggerReason.MISSED_CALL, 1, 30, "5");
        touch(form, R.id.newAlarmOkBtn);
        // Not finishing means the form stayed open rather than saving and closing.
        assertFalse(form.isFinishing());
        assertEquals("Alarm already set for " + number, ShadowToast.getTextOfLatestToast());
    }

    /** Touches the row, as the user does, and opens the details it asks for. */
    private static ActivityController<? extends Activity> details(Activity list, int row) throws Exception {
        ListView listView = (ListView) list.findViewById(R.id.alarmsDetListView);
        // Builds the row's view through the adapter and passes the row as both position and id, so
        // the list's click listener gets the index it would get from a real touch.
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        return next(list);
    }

    /** Touches Delete on the details and answers the confirmation with the button. */
    private static void answerDelete(Activity alarm, int button) {
        touch(alarm, R.id.alarmRptDeleteBtn);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private void saveTwoAlarms() throws Exception {
        // Written as records 1 and 2 in the file, but the list and storage index them from 0, so
        // row 1 is the second number.
        saveAlarms(new String[]{"9876543210", "0", "1:30:0", "5"},
                new String[]{"9123456780", "2", "0:45:0", "10"});
    }

    @Test
    public void addsAnAlarmAndRefusesASecondForTheSameNumber() throws Exception {
        ActivityController<? extends Activity> list = startGranted();
        touch(list.get(), R.id.fab);
        Activity form = next(list.get()).get();
        assertEquals("New Alarm", form.getTitle().toString());

        // The number is typed with a space and is expected back without it, so the form strips it;
        // ANSWERED_CALL is stored as trigger "1".
        fill(form, "98765 43210", TriggerReason.ANSWERED_CALL, 1, 30, "5");
        touch(form, R.id.newAlarmOkBtn);
        assertTrue(form.isFinishing());
        // Pause, resume and idle bring the list back to the foreground, and only then is the new
        // row expected.
        list.pause().resume();
        idle();
        assertEquals(1, rows(list.get()).getCount());
        assertEquals("9876543210 - Answered Call", rows(list.get()).getItem(0));
        // readXmlFile keys records from 1, and the time gains a seconds field of 0, so 1 h 30 min
        // is stored as "1:30:0".
        assertEquals(Arrays.asList("9876543210", "1", "1:30:0", "5"),
                Utilities.readXmlFile(m_app, "rtaRecord.xml").get(1));

        touch(list.get(), R.id.fab);
        form = next(list.get()).get();
        // A second add with the same number must be refused, leaving the form open with a toast.
        assertRefused(form, "9876543210");

        fill(form, "9123456780", TriggerReason.MISSED_CALL, 0, 10, "5");
        // Cancel must close the form even with valid input and save nothing, so the count stays at
        // 1.
        touch(form, R.id.newAlarmCancelBtn);
        assertTrue(form.isFinishing());
        assertEquals(1, AlarmStorage.getInstance().getNumberOfAlarms());
    }

    @Test
    public void formShowsEachErrorAndSavesNothing() throws Exception {
        ActivityController<? extends Activity> list = startGranted();
        touch(list.get(), R.id.fab);
        Activity form = next(list.get()).get();
        NumberPicker mins = (NumberPicker) form.findViewById(R.id.alarmMnNp);
        // Each row holds number, hours, minutes, snooze, the view that should carry the error, and
        // the error text. The cases run in order on one form, each fixing the previous field. The
        // time error sits on the minutes picker's first child, cast to a TextView. 0:00 is refused
        // while 0:30 passes.
        Object[][] cases = {
                {"", 0, 30, "5", form.findViewById(R.id.mobileNumber), "Enter valid Phone number!"},
                {"12345", 0, 30, "5", form.findViewById(R.id.mobileNumber), "Enter valid Phone number!"},
                {"9876543210", 0, 0, "5", mins.getChildAt(0), "Select valid Alarm Time!"},
                {"9876543210", 0, 30, "", form.findViewById(R.id.snoozeTimeEdit), "Enter Snooze Time!"},
        };
        for (Object[] input : cases) {
            fill(form, (String) input[0], TriggerReason.MISSED_CALL, (int) input[1], (int) input[2], (String) input[3]);
            touch(form, R.id.newAlarmOkBtn);
            // String.valueOf turns a missing error into "null", so the assertion fails with a
            // message instead of throwing.
            assertEquals(input[5], String.valueOf(((TextView) input[4]).getError()));
            assertFalse(form.isFinishing());
            // No failed attempt may save anything.
            assertEquals(0, AlarmStorage.getInstance().getNumberOfAlarms());
        }
    }

    @Test
    public void detailsShowTheTouchedAlarm() throws Exception {
        saveTwoAlarms();
        // Row 1 is the second saved record, whose trigger "2" reads "Any Call". Its stored
        // "0:45:0" is shown without the seconds.
        Activity alarm = details(startGranted().get(), 1).get();

        assertEquals("Phone Number: 9123456780", text(alarm, R.id.mobNoTxtRptView));
        assertEquals("Trigger: Any Call", text(alarm, R.id.triggerTxtRptView));
        assertEquals("Alarm Time (hh:mm): 0:45", text(alarm, R.id.alarmTimeTxtRptView));
        assertEquals("Snooze (min): 10", text(alarm, R.id.alarmSnoozeTimeRptView));
        touch(alarm, R.id.alarmRptOkBtn);
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void editsAnAlarmButNotToAnotherAlarmsNumber() throws Exception {
        saveTwoAlarms();
        ActivityController<? extends Activity> alarm = details(startGranted().get(), 0);
        touch(alarm.get(), R.id.alarmRptEditBtn);
        // Edit asks for the same form, titled "Edit Alarm" and filled from the record.
        Activity form = next(alarm.get()).get();
        assertEquals("Edit Alarm", form.getTitle().toString());
        assertEquals("9876543210", text(form, R.id.mobileNumber));
        assertEquals("Missed Call", ((Spinner) form.findViewById(R.id.triggerSpinner)).getSelectedItem());
        assertEquals(1, ((NumberPicker) form.findViewById(R.id.alarmHrNp)).getValue());
        assertEquals(30, ((NumberPicker) form.findViewById(R.id.alarmMnNp)).getValue());
        assertEquals("5", text(form, R.id.snoozeTimeEdit));

        // Editing may not take the other alarm's number either.
        assertRefused(form, "9123456780");

        // Keeping its own number is allowed, so the duplicate check leaves out the record being
        // edited, as storageRefusesAnotherAlarmsNumber also checks through updateAlarm.
        fill(form, "9876543210", TriggerReason.ANSWERED_CALL, 2, 15, "7");
        touch(form, R.id.newAlarmOkBtn);
        assertTrue(form.isFinishing());
        // After returning from the form, the details screen must show the edited trigger, time and
        // snooze.
        alarm.pause().resume();
        assertEquals("Trigger: Answered Call", text(alarm.get(), R.id.triggerTxtRptView));
        assertEquals("Alarm Time (hh:mm): 2:15", text(alarm.get(), R.id.alarmTimeTxtRptView));
        assertEquals("Snooze (min): 7", text(alarm.get(), R.id.alarmSnoozeTimeRptView));
    }

    @Test
    public void deletesAnAlarmOnlyOnYes() throws Exception {
        saveTwoAlarms();
        ActivityController<? extends Activity> list = startGranted();
        Activity alarm = details(list.get(), 1).get();
        // The neutral button is the "no" answer: the screen stays and both alarms remain.
        answerDelete(alarm, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(alarm.isFinishing());
        assertEquals(2, AlarmStorage.getInstance().getNumberOfAlarms());

        answerDelete(alarm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alarm.isFinishing());
        // Only the first record is left, still under key 1 in the file.
        assertEquals("{1=[9876543210, 0, 1:30:0, 5]}", Utilities.readXmlFile(m_app, "rtaRecord.xml").toString());
        list.pause().resume();
        idle();
        assertEquals(1, rows(list.get()).getCount());
        assertEquals("9876543210 - Missed Call", rows(list.get()).getItem(0));

        // With the last alarm gone, the list shows its default text again
        answerDelete(details(list.get(), 0).get(), DialogInterface.BUTTON_POSITIVE);
        list.pause().resume();
        idle();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.defTextView).getVisibility());
    }

    @Test
    public void asksForThePhonePermissionsInTurn() throws Exception {
        // Launched without any granted permission.
        Activity list = LaunchApp.launch().get();
        touch(list, R.id.fab);
        // Without the permissions, the add button shows this toast instead of opening the form.
        assertEquals(m_app.getString(R.string.APP_PERMISSION_ERROR_INFO), ShadowToast.getTextOfLatestToast());

        String[] chain = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
        for (String permission : chain) {
            // Each permission is requested alone, and the next request appears only after the
            // previous result comes back. So each pass grants the permission and then delivers an
            // OK result naming it as granted.
            Intent request = shadowOf(list).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(permission, asked[0]);
            shadowOf(m_app).grantPermissions(permission);
            shadowOf(list).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        // Once both phone permissions are granted, the app goes on to the overlay permission
        // screen in Settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        Activity list = LaunchApp.launch().get();
        // The settings menu item opens the help link as a view intent, not a settings screen.
        shadowOf(list).clickMenuItem(R.id.action_settings);

        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(m_app.getString(R.string.APP_HELP_PAGE_LINK), help.getDataString());
    }

    @Test
    public void storageRefusesAnotherAlarmsNumber() {
        // Works on storage directly, without the screens; initializeStorage reads the saved file,
        // which this test never writes.
        AlarmStorage storage = AlarmStorage.getInstance();
        storage.initializeStorage(m_app);
        assertTrue(storage.setAlarmDetails(new AlarmStoreDetails("9876543210", 0, (byte) 1, (byte) 0, (byte) 0, (byte) 5)));
        assertTrue(storage.setAlarmDetails(new AlarmStoreDetails("9123456780", 1, (byte) 1, (byte) 0, (byte) 0, (byte) 5)));

        // Neither a new alarm nor an update may take record 0's number, and the refused calls must
        // leave both records as they were.
        assertFalse(storage.setAlarmDetails(new AlarmStoreDetails("9876543210", 2, (byte) 2, (byte) 0, (byte) 0, (byte) 5)));
        assertFalse(storage.updateAlarm(1, new AlarmStoreDetails("9876543210", 2, (byte) 2, (byte) 0, (byte) 0, (byte) 5)));
        assertEquals(2, storage.getNumberOfAlarms());
        assertEquals("9123456780", storage.getAlarmReportForId(1).getMobileNumber());
        assertEquals(1, storage.getAlarmReportForId(0).getHour());

        // Updating record 1 while keeping its own number succeeds and changes its trigger to 2.
        assertTrue(storage.updateAlarm(1, new AlarmStoreDetails("9123456780", 2, (byte) 2, (byte) 0, (byte) 0, (byte) 5)));
        assertEquals(2, storage.getAlarmReportForId(1).getAlarmTriggerPt());
    }
}
