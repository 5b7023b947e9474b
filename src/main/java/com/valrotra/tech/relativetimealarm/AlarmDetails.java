/*
 * Shows one stored alarm as four labelled lines, picked by its position in AlarmStorage's list
 * from an intent extra, and offers OK, Edit and Delete buttons. Without the extra the screen
 * closes at once. Edit opens AddNewAlarm with the same position; Delete asks for confirmation in a
 * dialog, then removes the record and closes. The labels are filled in onCreate and again in
 * onResume, so returning from the edit screen shows the changed values.
 */
package com.valrotra.tech.relativetimealarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlarmDetails extends AppCompatActivity {

    public static final String TAG = "AlarmDetails";
    /**
     * Position of the shown alarm in AlarmStorage's list; -1 means no position was passed.
     */
    private int alarmDetRptId;

    public int getAlarmDetRptId() {
        return alarmDetRptId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_alarm_details_title);
        setContentView(R.layout.activity_alarm_details);

        alarmDetRptId = getIntent().getIntExtra("AlarmInfoIntRpt",-1);
        // The return skips all view setup, since no record can be looked up for -1.
        if(alarmDetRptId == -1)
        {
            finish();
            return;
        }

        final AlarmStoreDetails alarmDetailsToShow = AlarmStorage.getInstance().getAlarmReportForId(alarmDetRptId);
        String mobileNo = alarmDetailsToShow.getMobileNumber();
        String triggerReason = TriggerReason.getStringFromReason(alarmDetailsToShow.getAlarmTriggerPt());
        // Hour and minute are joined without padding, so 9 and 5 show as 9:5.
        String alarmTime = alarmDetailsToShow.getHour() + ":" + alarmDetailsToShow.getMins();
        String snoozeTime = alarmDetailsToShow.getSnoozeTime();

        // Each line is a label string resource, a space, then the value.
        String app_mobileNum = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_phone_number)
                + " " + mobileNo;
        String app_triggerReason = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_trigger)
                + " " + triggerReason;
        String app_alarmTime = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_alarm_time)
                + " " + alarmTime;
        String app_snoozeTime = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_snooze)
                + " " + snoozeTime;

        ((TextView)findViewById(R.id.mobNoTxtRptView)).setText(app_mobileNum);
        ((TextView)findViewById(R.id.triggerTxtRptView)).setText(app_triggerReason);
        ((TextView)findViewById(R.id.alarmTimeTxtRptView)).setText(app_alarmTime);
        ((TextView)findViewById(R.id.alarmSnoozeTimeRptView)).setText(app_snoozeTime);

        ((Button)findViewById(R.id.alarmRptOkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmDetails.this.finish();
            }
        });

        ((Button)findViewById(R.id.alarmRptEditBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Edit the alarm
                Intent intent = new Intent(AlarmDetails.this,AddNewAlarm.class);
                // Passing the same key and index makes AddNewAlarm open in edit mode for this
                // record.
                intent.putExtra("AlarmInfoIntRpt",getAlarmDetRptId());
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.alarmRptDeleteBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Delete the alarm
                AlertDialog.Builder deleteAlarmBuilder = new AlertDialog.Builder(view.getContext());
                deleteAlarmBuilder.setTitle(RtaResourceHolder.Ref().getRtaResources().getString(R.string.ALARM_DELETE_CNFRMN_TITLE));
                deleteAlarmBuilder.setMessage(RtaResourceHolder.Ref().getRtaResources().getString(R.string.ALARM_DELETE_CNFRMN_MSG));

                // Deleting by index shifts every later alarm down one position in the storage
                // list.
                deleteAlarmBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    // Removes the record, which rewrites the saved file, then closes this screen
                    // because its index no longer refers to that alarm.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Delete the alarm
                        AlarmStorage.getInstance().deleteAlarm(getAlarmDetRptId());

                        AlarmDetails.this.finish();
                    }
                });

                // NO does nothing beyond the dismissal that any AlertDialog button performs.
                deleteAlarmBuilder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                deleteAlarmBuilder.setIcon(R.drawable.ic_delete_cnfrm_icon);

                AlertDialog deleteAlarmDialog = deleteAlarmBuilder.create();
                // From Android O (API 26) the dialog window takes TYPE_APPLICATION_OVERLAY;
                // earlier versions take TYPE_APPLICATION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deleteAlarmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    deleteAlarmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                }
                // Not cancelable, so back or an outside tap leaves it open and only YES or NO
                // close it.
                deleteAlarmDialog.setCancelable(false);
                deleteAlarmDialog.show();
            }
        });
    }

    /**
     * Rebuilds the same four lines from storage each time the screen comes back, which picks up
     * edits made in AddNewAlarm; the -1 check skips the lookup when no id was given.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(alarmDetRptId!=-1)
        {
            final AlarmStoreDetails alarmDetailsToShow = AlarmStorage.getInstance().getAlarmReportForId(alarmDetRptId);
            String mobileNo = alarmDetailsToShow.getMobileNumber();
            String triggerReason = TriggerReason.getStringFromReason(alarmDetailsToShow.getAlarmTriggerPt());
            String alarmTime = alarmDetailsToShow.getHour() + ":" + alarmDetailsToShow.getMins();
            String snoozeTime = alarmDetailsToShow.getSnoozeTime();

            String app_mobileNum = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_phone_number)
                    + " " + mobileNo;
            String app_triggerReason = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_trigger)
                    + " " + triggerReason;
            String app_alarmTime = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_alarm_time)
                    + " " + alarmTime;
            String app_snoozeTime = RtaResourceHolder.getRtaContext().getResources().getString(R.string.app_snooze)
                    + " " + snoozeTime;

            ((TextView)findViewById(R.id.mobNoTxtRptView)).setText(app_mobileNum);
            ((TextView)findViewById(R.id.triggerTxtRptView)).setText(app_triggerReason);
            ((TextView)findViewById(R.id.alarmTimeTxtRptView)).setText(app_alarmTime);
            ((TextView)findViewById(R.id.alarmSnoozeTimeRptView)).setText(app_snoozeTime);
        }
    }
}
