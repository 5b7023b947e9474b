/*
 * Holds one alarm: phone number, trigger value, hour, minute, second and snooze minutes. It
 * converts between the time fields and an "h:m:s" string used for the saved file. Two records are
 * equal when their phone numbers match exactly, which is how AlarmStorage rejects a second alarm
 * for the same number.
 */
package com.valrotra.tech.relativetimealarm;

public class AlarmStoreDetails {
    private String mobileNumber;
    private int alarmTriggerPt;
    private byte hour;
    private byte mins;
    private byte secs;
    private byte snoozeMins;
    private static final String TAG = "AlarmStoreDetails";

    public AlarmStoreDetails(String mobileNumber, int alarmTriggerPt, byte hour, byte mins, byte secs, byte snoozeMins) {
        this.mobileNumber = mobileNumber;
        this.alarmTriggerPt = alarmTriggerPt;
        this.hour = hour;
        this.mins = mins;
        this.secs = secs;
        this.snoozeMins = snoozeMins;
    }

    /**
     * Defaults are an empty number, trigger NONE and all times 0; AlarmStorage's number lookup
     * falls back to such a record when nothing matches.
     */
    public AlarmStoreDetails() {
        this.mobileNumber = "";
        this.alarmTriggerPt = TriggerReason.NONE;
        this.hour = 0x0;
        this.mins = 0x0;
        this.secs = 0x0;
        this.snoozeMins = 0x0;
    }



    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setAlarmTriggerPt(int alarmTriggerPt) {
        this.alarmTriggerPt = alarmTriggerPt;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public void setMins(byte mins) {
        this.mins = mins;
    }

    private void setSecs(byte secs) {
        this.secs = secs;
    }

    public void setSnoozeMins(byte snoozeMins) {
        this.snoozeMins = snoozeMins;
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }

    public int getAlarmTriggerPt() { return this.alarmTriggerPt; }
    public byte getHour() {
        return this.hour;
    }
    public byte getMins() {
        return this.mins;
    }
    private byte getSecs() {
        return this.secs;
    }
    public byte getSnoozeMins() {
        return this.snoozeMins;
    }

    /**
     * Compares only the mobile number, with case and spacing counting; trigger, time and snooze
     * are ignored.
     */
    @Override
    public boolean equals(Object compare) {
        //check for reference equality
        if(compare == this)
        {
            return true;
        }
        if(!(compare instanceof AlarmStoreDetails))
        {
            return false;
        }
        AlarmStoreDetails rhsDetails = (AlarmStoreDetails)compare;

        //alarms are equal when they are set for the same mobile number
        return this.mobileNumber.compareTo(rhsDetails.mobileNumber)==0;
    }

    /**
     * Expects exactly three colon-separated parts and leaves the record unchanged otherwise. Each
     * part is parsed as a byte, so "1:30:0" sets 1, 30 and 0, while text or a value above 127
     * throws NumberFormatException.
     */
    public void setTime(String alarmTime)
    {
        String timeFields[] = alarmTime.split(":");
        if(3!=timeFields.length)
        {
            return;
        }

        setHour(Byte.parseByte(timeFields[0]));
        setMins(Byte.parseByte(timeFields[1]));
        setSecs(Byte.parseByte(timeFields[2]));
    }

    /**
     * The output is unpadded, so 1 hour 5 minutes gives "1:5:0", the form that setTime reads back.
     */
    public String getTime()
    {
        return getHour() + ":" + getMins() + ":" + getSecs();
    }

    /**
     * Snooze minutes as decimal text, the form written to the file and shown in the views.
     */
    public String getSnoozeTime(){return String.valueOf(getSnoozeMins()); }
}
