/*
 * Runs the form for creating or editing one alarm. The form holds a phone number, a trigger chosen
 * from a spinner, an hour and a minute picked from two wheels, and a snooze length in minutes. An
 * intent extra carries the alarm's position in AlarmStorage's list, or -1 for a new alarm; when
 * editing, a background task copies the stored record into the views. Pressing OK reads the views
 * into a fresh AlarmStoreDetails and checks it with validateAlarmDetails. It then either adds the
 * record or overwrites the one at that position through the AlarmStorage singleton, and closes the
 * screen only when storage accepts the change.
 */
package com.valrotra.tech.relativetimealarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class AddNewAlarm extends AppCompatActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener {

    private static String TAG = "AddNewAlarm";
    /**
     * Index into AlarmStorage's alarm list of the record being edited, or -1 while creating a new
     * one; onClick uses it to choose between adding and updating.
     */
    private int alarmDetRptId = -1;
    private RTAService callStateListener = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_alarm);

        boolean isAddNewAlarm = false;
        // The key and the -1 default match what AlarmDetails puts in the intent, so a launch
        // without the extra opens an empty form.
        alarmDetRptId = getIntent().getIntExtra("AlarmInfoIntRpt",-1);
        if(-1 == alarmDetRptId)
        {
            setTitle(R.string.app_new_alarm_title);
            isAddNewAlarm = true;
        }
        else
        {
            setTitle(R.string.app_edit_alarm_title);
        }

        Spinner spinner = (Spinner)findViewById(R.id.triggerSpinner);
        //Create an ArrayAdapter using the string array and default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.triggerList,android.R.layout.simple_spinner_item);
        //Specify the layout to use when the list of choices appear
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(this);

        // Both wheels run from 0 to 99 and wrap around, and the formatter pads single digits so 7
        // shows as 07; values up to 99 fit the byte fields they are cast to in onClick.
        NumberPicker hour = (NumberPicker)findViewById(R.id.alarmHrNp);
        hour.setMinValue(0);
        hour.setMaxValue(99);
        hour.setWrapSelectorWheel(true);
        hour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d",i);
            }
        });

        NumberPicker mins = (NumberPicker)findViewById(R.id.alarmMnNp);
        mins.setMinValue(0);
        mins.setMaxValue(99);
        mins.setWrapSelectorWheel(true);
        mins.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d",i);
            }
        });

        ((Button)findViewById(R.id.newAlarmCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddNewAlarm.this.finish();
            }
        });

        ((Button)findViewById(R.id.newAlarmOkBtn)).setOnClickListener(this);

        //Editing an existing alarm: load its details into the form
        if(!isAddNewAlarm)
        {
            // The record is read on a worker thread and written into the views in onPostExecute,
            // after all listeners above are already attached.
            new AlarmEditDetailsUpdate().execute(alarmDetRptId);
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that view and
     * marking it with an error, or showing a toast when the error cannot be placed. Fields that
     * pass have any earlier error cleared, except the time, which sets none to clear. Returns true
     * only when all four checks pass.
     */
    private boolean validateAlarmDetails(Context context, AlarmStoreDetails alarmDetails)
    {
        // The number is rejected when it is empty or shorter than the minimum length held as an
        // integer resource.
        if(alarmDetails.getMobileNumber().isEmpty()|| alarmDetails.getMobileNumber().length()< RtaResourceHolder.Ref().getRtaResources().getInteger(R.integer.PHONE_NUMBER_MIN_LENGTH) ){
            findViewById(R.id.mobileNumber).requestFocus();
            ((TextView)findViewById(R.id.mobileNumber)).setError("Enter valid Phone number!");
            return false;
        }
        else
        {
            ((TextView)findViewById(R.id.mobileNumber)).setError(null);

        }

        // Valid trigger values form the inclusive range from MISSED_CALL to ANY_CALL; anything
        // else, such as the NONE default, fails.
        if((alarmDetails.getAlarmTriggerPt() < TriggerReason.MISSED_CALL) || (alarmDetails.getAlarmTriggerPt() > TriggerReason.ANY_CALL)){
            findViewById(R.id.triggerSpinner).requestFocus();

            // The spinner's selected row is cast to a TextView to carry the error; if the row is
            // another kind of view the message goes to a toast instead.
            try
            {

                ((TextView)((Spinner)findViewById(R.id.triggerSpinner)).getSelectedView()).setError("Select Valid Trigger!");
            }
            catch (ClassCastException exp)
            {
                informUserThroughToast(context,"Select Valid Trigger!");
            }
            return false;
        }
        else
        {
            ((TextView)((Spinner)findViewById(R.id.triggerSpinner)).getSelectedView()).setError(null);
        }

        // getTime formats hour, minute and second, and the seconds of a record built in onClick
        // stay 0, so hour 0 with minute 0 gives "0:0:0" and is rejected; any other pair passes.
        if(alarmDetails.getTime().equals("0:0:0"))
        {
            findViewById(R.id.alarmMnNp).requestFocus();
            // The error goes on the minute picker's first child when that child is a TextView,
            // otherwise to a toast.
            try
            {
                ((TextView)((NumberPicker)findViewById(R.id.alarmMnNp)).getChildAt(0)).setError("Select valid Alarm Time!");
            }
            catch (ClassCastException exp)
            {
                informUserThroughToast(context,"Select valid Alarm Time!");
            }
            return false;
        }

        // A blank snooze box leaves the value at 0 in onClick, which fails here.
        if(alarmDetails.getSnoozeMins()<=0)
        {
            findViewById(R.id.snoozeTimeEdit).requestFocus();
            ((TextView)findViewById(R.id.snoozeTimeEdit)).setError("Enter Snooze Time!");
            return false;
        }
        else
        {
            ((TextView)findViewById(R.id.snoozeTimeEdit)).setError(null);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        String mobNumber = ((TextView)findViewById(R.id.mobileNumber)).getText().toString();
        //Remove space from mobile number
        AlarmStoreDetails alarmStoreDetails = new AlarmStoreDetails();
        alarmStoreDetails.setMobileNumber(mobNumber.trim().replace(" ",""));

        // The spinner's displayed text is mapped back to a trigger value by TriggerReason.
        alarmStoreDetails.setAlarmTriggerPt(TriggerReason.getReasonFromString(((Spinner)findViewById(R.id.triggerSpinner)).getSelectedItem().toString()));

        alarmStoreDetails.setHour((byte)((NumberPicker)findViewById(R.id.alarmHrNp)).getValue());
        alarmStoreDetails.setMins((byte)((NumberPicker)findViewById(R.id.alarmMnNp)).getValue());

        TextView snoozeTimeView = (TextView)findViewById(R.id.snoozeTimeEdit);

        byte snoozeTime = 0;
        if(!(snoozeTimeView.getText().toString().isEmpty()))
        {
            // The parsed number is narrowed to a byte, so 200 becomes -56 and then fails the
            // snooze check, while 1 to 127 keep their value.
            snoozeTime = (byte)Integer.parseInt(snoozeTimeView.getText().toString());
        }

        alarmStoreDetails.setSnoozeMins(snoozeTime);

        boolean isSuccess = validateAlarmDetails(view.getContext(),alarmStoreDetails);
        if(!isSuccess)
        {
            return;
        }

        boolean newAlarmSet = true;
        // Adding fails when any stored alarm has the same mobile number; updating fails when
        // another index holds that number or the snooze is not positive.
        if (-1 == alarmDetRptId) {
            newAlarmSet = AlarmStorage.getInstance().setAlarmDetails(alarmStoreDetails);
        } else {
            newAlarmSet = AlarmStorage.getInstance().updateAlarm(alarmDetRptId,alarmStoreDetails);
        }


        // On failure the screen stays open with the entered values so the user can change them.
        if (!newAlarmSet)
        {
            informUserThroughToast(view.getContext(), "Alarm already set for " + alarmStoreDetails.getMobileNumber());
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void informUserThroughToast(Context context, String alert_message) {
        Toast.makeText(context, alert_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the record at alarmDetRptId, read from the outer field rather than from the task
     * argument, and fills the form once the read finishes.
     */
    private class AlarmEditDetailsUpdate extends AsyncTask<Integer,String,AlarmStoreDetails>
    {

        @Override
        protected AlarmStoreDetails doInBackground(Integer... integers) {

            return AlarmStorage.getInstance().getAlarmReportForId(alarmDetRptId);
        }

        /**
         * Runs on the UI thread after the read; the stored trigger value is used directly as the
         * spinner position, and the snooze is set as its decimal text.
         */
        @Override
        protected void onPostExecute(AlarmStoreDetails alarmStoreDetails) {
            ((TextView)findViewById(R.id.mobileNumber)).setText(alarmStoreDetails.getMobileNumber());

            ((Spinner)findViewById(R.id.triggerSpinner)).setSelection(alarmStoreDetails.getAlarmTriggerPt());
            ((NumberPicker)findViewById(R.id.alarmHrNp)).setValue(alarmStoreDetails.getHour());
            ((NumberPicker)findViewById(R.id.alarmMnNp)).setValue(alarmStoreDetails.getMins());
            ((TextView)findViewById(R.id.snoozeTimeEdit)).setText(alarmStoreDetails.getSnoozeTime());
        }
    }
}
