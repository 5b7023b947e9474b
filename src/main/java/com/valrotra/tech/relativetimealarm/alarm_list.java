/*
 * Shows the stored alarms as a list of "number - reason" rows and asks for the runtime permissions
 * the app needs. An InitializeMainUi task loads the rows off the UI thread on every onCreate and
 * onResume, then fills the list or shows the placeholder text. Tapping a row opens AlarmDetails
 * with that row's position. The floating button requests READ_PHONE_STATE when permissions are
 * missing, and each permission result then triggers the next request from
 * onRequestPermissionsResult, so the requests form a chain rather than one batch. AddNewAlarm
 * opens only when isNecessaryPermissionsGranted passes.
 */
package com.valrotra.tech.relativetimealarm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Activity showing the list of stored alarms. Touching an item opens
 * {@link AlarmDetails} for that alarm.
 */
public class alarm_list extends AppCompatActivity implements
        AdapterView.OnItemClickListener {

    private ProgressDialog p;
    private static final String TAG = "alarm_list";
    /**
     * Distinct request codes let onRequestPermissionsResult tell which single-permission request
     * is answering, and so which request comes next in the chain.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG = 2;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED = 3;
    private static final int MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 4;
    private static final int MY_PERMISSIONS_REQUEST_VIBRATE = 5;

    /**
     * Asks for READ_PHONE_STATE only while it is denied; this is the first link of the chain, and
     * its result leads to the next request.
     */
    private void checkAndRequestForReadPhoneState() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    private void checkAndRequestForReadCallLog() {
        // Below API 28 the call log is not requested at all, so on those devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    MY_PERMISSIONS_REQUEST_READ_CALL_LOG);
        }
    }

    /**
     * This is the last link of the chain: its result case only logs and starts no further request.
     */
    private void checkAndRequestForReceiveBootCompleted() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED},
                    MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED);
        }
    }

    /**
     * Reached only from the READ_PHONE_STATE result on devices below API 23; its result leads on
     * to the vibration request.
     */
    private void checkAndRequestForSysAlertWindow() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.SYSTEM_ALERT_WINDOW);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW);
        }
    }

    /**
     * From API 23 the overlay right is granted on a system settings screen rather than through a
     * runtime dialog, so this opens that screen for this package.
     */
    private void checkAndRequestForOverlayWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opening settings gives no onRequestPermissionsResult callback, so a chain that
                // reaches this point stops here.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Its result leads to the RECEIVE_BOOT_COMPLETED request.
     */
    private void checkAndRequestForVibration() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.VIBRATE);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.VIBRATE},
                    MY_PERMISSIONS_REQUEST_VIBRATE);
        }

    }

    /**
     * The gate for adding an alarm checks READ_PHONE_STATE, RECEIVE_BOOT_COMPLETED and, on API 28
     * and up, READ_CALL_LOG. Overlay and vibration rights are not part of it, so a user who
     * refused those can still add alarms.
     */
    private boolean isNecessaryPermissionsGranted() {
        if (PackageManager.PERMISSION_DENIED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            return false;
        }

        if (PackageManager.PERMISSION_DENIED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            return false;
        }
        // READ_CALL_LOG is only checked on SDK 28 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (PackageManager.PERMISSION_DENIED ==
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows only the message as a long toast; the title argument is accepted but not shown.
     */
    private void informUserOfReasonThroughToast(Context context, String info, String title ) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a modal dialog with a single OK button that only closes it; setCancelable(false)
     * means back or an outside touch cannot dismiss it.
     */
    private void informUserOfReason(Context context, String info, String title ) {

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(title);
        adb.setMessage(info);
        adb.setIcon(R.drawable.ic_user_info_icon);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog ad = adb.create();
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 onward; older releases
        // use TYPE_SYSTEM_ALERT. Either way the dialog is raised as a window above other apps
        // rather than inside this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ad.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        } else {
            ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        ad.setCancelable(false);
        ad.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        // Resource holder setup runs before the layout and the first load task, so it is ready for
        // whatever they call.
        RtaResourceHolder.initialize(getApplicationContext());
        
        setContentView(R.layout.activity_alarm_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a permission is missing, explain why and start the permission chain at
                // READ_PHONE_STATE.
                if (!isNecessaryPermissionsGranted()) {
                    informUserOfReasonThroughToast(
                            getApplicationContext(),
                            getApplicationContext().getResources().getString(
                                    R.string.APP_PERMISSION_REQ_INFO),
                            getApplicationContext().getResources().getString(
                                    R.string.APP_PERMISSION_REQ_TITLE));
                    checkAndRequestForReadPhoneState();
                }

                // requestPermissions returns at once and the user answers later, so on a first tap
                // this second check still fails and the user must tap again after granting.
                if (!isNecessaryPermissionsGranted()) {
                    informUserOfReasonThroughToast(
                            getApplicationContext(),
                            getApplicationContext().getResources().getString(
                                    R.string.APP_PERMISSION_ERROR_INFO),
                            getApplicationContext().getResources().getString(
                                    R.string.APP_PERMISSION_REQ_TITLE));
                    // Stay in this UI and do not proceed further.
                    return;
                }
                // Reached only when every permission in isNecessaryPermissionsGranted is held.
                Intent i = new Intent(alarm_list.this, AddNewAlarm.class);
                startActivity(i);
            }
        });

        // The "onCreate" argument lets the background task initialise storage. A task started from
        // onResume never does.
        new InitializeMainUi().execute("onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item opens the help page address from string resources in an ACTION_VIEW
        // handler such as a browser; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.APP_HELP_PAGE_LINK)));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloading on each resume means alarms added in AddNewAlarm or changed in AlarmDetails
        // show up once the user comes back.
        super.onResume();
        // Always refresh the list
        new InitializeMainUi().execute("onResume");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The row position is passed as the alarm index. This works because the adapter rows are
        // built in the same order as the list from getAlarmDetails, so that order must not be
        // changed or filtered in one place only.
        Intent i = new Intent(this, AlarmDetails.class);
        i.putExtra("AlarmInfoIntRpt", position);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the permission dialog was interrupted, so no further request
        // in the chain is made.
        if (0 == grantResults.length) {
            return;
        }

        // Each case logs the outcome and, except for RECEIVE_BOOT_COMPLETED, starts the next
        // request whether or not this one was granted, so a refusal does not break the chain.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_READ_PHONE_STATE Permission granted!");
                } else {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_READ_PHONE_STATE Permission Not granted!");
                }

                // Request for CALL_LOG only on SDK 28 or greater
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and up the order is phone state, then call log, then the overlay
                    // settings screen. From API 23 to 27 it is phone state then overlay settings.
                    // Below API 23 it is phone state, system alert window, vibration, then boot
                    // completed.
                    checkAndRequestForReadCallLog();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkAndRequestForOverlayWindow();
                } else {
                    checkAndRequestForSysAlertWindow();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_READ_CALL_LOG: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_READ_CALL_LOG Permission granted!");
                } else {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_READ_CALL_LOG Permission Not granted!");
                }

                // After the call log the chain moves on to the overlay settings screen and ends
                // there.
                checkAndRequestForOverlayWindow();
                break;
            }

            case MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED Permission granted!");
                } else {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_RECEIVE_BOOT_COMPLETED Permission Not granted!");
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW Permission granted!");
                } else {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW Permission Not granted!");
                }

                // Proceed on to next permission by first requesting vibration
                checkAndRequestForVibration();
                break;
            }

            // The vibration answer hands on to the boot-completed request, which is the final step
            // of the pre-API-23 chain.
            case MY_PERMISSIONS_REQUEST_VIBRATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_VIBRATE Permission granted!");
                } else {
                    Log.i(TAG, "MY_PERMISSIONS_REQUEST_VIBRATE Permission Not granted!");
                }

                // Proceed on to next permission by requesting Receive Boot Completed
                checkAndRequestForReceiveBootCompleted();
                break;
            }

            default: {
                Log.i(TAG, "Unknown Permission request:" + requestCode);
                break;
            }
        }
    }

    /**
     * The String parameter says which lifecycle method started the task. The result is the row
     * text for the list, built in doInBackground and applied to the views in onPostExecute on the
     * UI thread.
     */
    private class InitializeMainUi extends AsyncTask<String, String, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Load the alarms in a background thread
        @Override
        protected String[] doInBackground(String... calledFrom) {
            // Initialize the Storage class and restore the data if the app is initializing
            if (false == AlarmStorage.getInstance().isInitialized()) {
                // Storage is filled from its saved data only on the onCreate path. On the first
                // launch the onCreate task is queued before the onResume one, and AsyncTask runs
                // them one after another by default, so the onResume load sees storage that is
                // already initialised.
                if (!calledFrom[0].equals("onResume")) {
                    AlarmStorage.getInstance().initializeStorage(getApplicationContext());
                }
            }

            // Retrieve all the alarms from the Storage class.
            ArrayList<AlarmStoreDetails> alarmArrayStoreDetails =
                    AlarmStorage.getInstance().getAlarmDetails();
            // The array matches the stored list one to one, so index i here is the position that
            // onItemClick passes on.
            String[] alarmArray = new String[alarmArrayStoreDetails.size()];

            for (int i = 0; i < alarmArrayStoreDetails.size(); i++) {
                // Each row reads the mobile number, then " - ", then the reason text, for example
                // a stored number 12345 gives "12345 - " followed by the reason's string.
                alarmArray[i] = alarmArrayStoreDetails.get(i).getMobileNumber();
                // Add the reason too along with the alarms
                alarmArray[i] += " - " +
                        TriggerReason.getStringFromReason(
                                alarmArrayStoreDetails.get(i).getAlarmTriggerPt());
            }

            return alarmArray;
        }

        /**
         * After completing the background task, show the alarms in the list.
         * **/
        @Override
        protected void onPostExecute(String[] alarmArray) {
            super.onPostExecute(alarmArray);

            ListView listView = (ListView) findViewById(R.id.alarmsDetListView);
            // With no alarms the list is hidden and the placeholder text is shown, and no adapter
            // is attached.
            if (alarmArray.length <= 0) {
                // There is no alarms present. So keep the list hidden.
                listView.setVisibility(View.INVISIBLE);
                findViewById(R.id.defTextView).setVisibility(View.VISIBLE);
                return;
            }

            // Remove the default text view.
            TextView tView = (TextView) findViewById(R.id.defTextView);
            tView.setVisibility(View.INVISIBLE);

            listView.setVisibility(View.VISIBLE);

            // Each row inflates content_alarm_list and places its string in the TextView with id
            // defTextView inside that row.
            ListAdapter listAdapter = new ArrayAdapter<String>(
                    alarm_list.this, R.layout.content_alarm_list, R.id.defTextView, alarmArray);
            listView.setAdapter(listAdapter);

            // The click listener is attached only after the list has rows.
            listView.setOnItemClickListener(alarm_list.this);
        }
    }
}
