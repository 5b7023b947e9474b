/*
 * Listens for call-state changes and, when a ringing call ends unanswered or is picked up, looks
 * up a stored alarm for the caller and schedules it. onCallStateChanged tracks ringing and
 * answered flags, strips the SIM country's calling code from the number, and passes the number,
 * the code and the reason text to an AsyncTask. That task queries AlarmStorage off the main
 * thread. Back on the main thread it sets an AlarmManager wake-up that broadcasts to RTAService
 * after the stored delay. The static initialized flag is read by RTAService, which registers a
 * listener only while the flag is false.
 */
package com.valrotra.tech.relativetimealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;

public class PhoneStateReceiver extends PhoneStateListener {

    private static final String TAG = PhoneStateReceiver.class.getSimpleName();

    /**
     * Kept for the async task, which uses it to load storage and schedule the alarm.
     */
    private Context m_context;
    private boolean ring = false;
    private boolean callReceived = false;
    /**
     * Each entry is split on a comma: the first field is the calling code and the second is the
     * ISO country id. The array is empty until a receiver is constructed, so lookups before that
     * return an empty code.
     */
    private static String[] listOfCountryCodes = {};
    private static String countryId;
    /**
     * RTAService reads this through GetStatus to avoid registering a second listener; the
     * constructor sets it and finalize clears it.
     */
    static private boolean m_isInitialized = false;

    public PhoneStateReceiver(Context context) {
        m_context = context;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased so it matches the country ids in the resource array.
        countryId = telephony.getSimCountryIso().toUpperCase();
        listOfCountryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        m_isInitialized = true;

        //Store reference to UI Context to get resources when required.
        RtaResourceHolder.initialize(m_context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Clearing the flag lets the next phone-state or boot broadcast register a fresh listener.
        m_isInitialized = false;
    }

    public static boolean GetStatus() {
        return m_isInitialized;
    }

    /**
     * Linear search for the entry whose second field equals the SIM country; e.g. an entry "91,IN"
     * with countryId "IN" returns "91". Returns an empty string when nothing matches.
     */
    public static String GetCountryCallingCode() {
        String countryCode = "";
        for (int i = 0; i < listOfCountryCodes.length; i++) {
            String[] element = listOfCountryCodes[i].split(",");
            if (element[1].trim().equals(countryId.trim())) {
                countryCode = element[0];
                break;
            }
        }
        return countryCode;
    }


    @Override
    public void onCallStateChanged(int state, String incomingNumber) {


        super.onCallStateChanged(state, incomingNumber);

        // A ringing event without a number is ignored, so ring stays false and that call never
        // triggers an alarm.
        if (incomingNumber.isEmpty() && state == TelephonyManager.CALL_STATE_RINGING) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle after ringing, with no off-hook in between, means the call was missed.
                if (ring == true && callReceived == false) {
                    checkAndSetTimerForUnAnsweredCall(incomingNumber);
                }
                ring = false;
                callReceived = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook counts only when it follows ringing; outgoing calls go off-hook without
                // ringing and are ignored.
                if (ring == true) {
                    checkAndSetTimerForAnsweredCall(incomingNumber);
                    callReceived = true;
                    ring = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                ring = true;
                break;
        }
    }

    private void checkAndSetTimer(String countryCode, String shortenedNumber, short triggerReason) {

        // The reason is sent as its resource text because the task takes only strings;
        // doInBackground converts it back to a code.
        new InitializeAndSetTimer().execute(shortenedNumber, countryCode, TriggerReason.getStringFromReason(triggerReason));
    }

    private Pair<String, String> getCountryCodeAndPhoneNo(String incomingNumber) {
        String countryCode = "+" + GetCountryCallingCode();
        // replace removes every occurrence; e.g. code "+91" turns "+919876543210" into
        // "9876543210". With no code found the prefix is just "+", so only plus signs are removed.
        String shortenedNumber = incomingNumber.replace(countryCode, "");
        return new Pair<String, String>(countryCode, shortenedNumber);
    }

    private void checkAndSetTimerForAnsweredCall(String phoneNo) {
        Pair<String, String> countryCodeAndPhoneNo = getCountryCodeAndPhoneNo(phoneNo);
        checkAndSetTimer(countryCodeAndPhoneNo.first, countryCodeAndPhoneNo.second, (short) TriggerReason.ANSWERED_CALL);
    }

    private void checkAndSetTimerForUnAnsweredCall(String phoneNo) {
        Pair<String, String> countryCodeAndPhoneNo = getCountryCodeAndPhoneNo(phoneNo);
        checkAndSetTimer(countryCodeAndPhoneNo.first, countryCodeAndPhoneNo.second, (short) TriggerReason.MISSED_CALL);
    }

    private class InitializeAndSetTimer extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... criteria) {
            Integer index;
            // Storage is loaded lazily here, on the background thread.
            if (AlarmStorage.getInstance().isInitialized() == false) {
                AlarmStorage.getInstance().initializeStorage(m_context);
            }
            index = AlarmStorage.getInstance().getAlarmRecordId(criteria[0], criteria[1], (short) TriggerReason.getReasonFromString(criteria[2]));
            return index;
        }

        @Override
        protected void onPostExecute(Integer index) {
            super.onPostExecute(index);
            // -1 means no stored record matched the number, code and reason.
            if (index != -1) {
                long secs = AlarmStorage.getInstance().getAlarmTimeInSecs(index);
                if (secs >= 1) {
                    // Fire a Pending Intent.
                    Intent intent = new Intent(m_context, RTAService.class);
                    intent.putExtra("Alarm_Password", "Alarm-Missed");
                    intent.putExtra("Alarm_Record_No", index);
                    // The request code is offset by the record index so each record gets its own
                    // PendingIntent, and setting an alarm with the same one replaces the earlier
                    // alarm. The extras are what RTAService checks before sounding the alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, 234324243 + index, intent, 0);
                    AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
                    // e.g. secs 90 fires 90000 ms from now, waking the device.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (secs * 1000), pendingIntent);
                }
            }
        }
    }
}
