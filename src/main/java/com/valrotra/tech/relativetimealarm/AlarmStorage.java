/*
 * Keeps all alarms in one in-memory list owned by a single shared instance, and mirrors changes to
 * the file rtaRecord.xml through Utilities. initializeStorage must run first: it stores the
 * Context that later writes use and loads the saved records into the list, once per process. Each
 * alarm's id is its current index in the list, which the screens use to fetch, update or delete
 * it. Lookups by phone number and call trigger return either that index or the alarm time in
 * seconds. Adds, updates and deletes each rewrite the whole file.
 */
package com.valrotra.tech.relativetimealarm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//The Alarm storage class is a singleton class, used to store
//and maintain app/alarm settings across states

public class AlarmStorage {
    private static final String TAG = "AlarmStorage";
    private Context m_context = null;
    /**
     * Static flag guarding initializeStorage, so later calls neither reload nor append duplicate
     * records.
     */
    private static boolean m_isInitialized = false;
    public boolean isInitialized() { return m_isInitialized; }

    public void initializeStorage(Context context) {
        if(!m_isInitialized) {
            setContext(context);
            // Each value list holds the fields by position, in the order writeAlarmRecordInXmlFile
            // stores them: number, trigger, time as h:m:s, snooze minutes.
            Map<Integer, ArrayList<String>> record = Utilities.readXmlFile(m_context,"rtaRecord.xml");

            if(record.size()>=1)
            {

                for(Map.Entry<Integer,ArrayList<String>> entry: record.entrySet())
                {
                    AlarmStoreDetails retrievedAlarmDetails = new AlarmStoreDetails();

                    // A list shorter than four leaves the remaining fields at their defaults, and
                    // entries past position 3 are ignored.
                    for(int i = 0; i< entry.getValue().size();i++)
                    {
                        switch(i)
                        {
                            case 0:
                                retrievedAlarmDetails.setMobileNumber(entry.getValue().get(i));
                                break;
                            case 1:
                                retrievedAlarmDetails.setAlarmTriggerPt(Integer.parseInt(entry.getValue().get(i)));
                                break;
                            case 2:
                                retrievedAlarmDetails.setTime(entry.getValue().get(i));
                                break;
                            case 3:
                               retrievedAlarmDetails.setSnoozeMins((byte)Integer.parseInt(entry.getValue().get(i)));
                               break;
                        }
                    }
                    alarmStoreDetails.add(retrievedAlarmDetails);
                }
            }
            m_isInitialized = true;
        }


    }

    private void setContext(Context context)
    {
        m_context = context;
    }
    private static final AlarmStorage ourInstance = new AlarmStorage();

    public static AlarmStorage getInstance() {
        return ourInstance;
    }




    /**
     * Alarm records in id order; ids are indexes, so removing one shifts every later id down by
     * one.
     */
    private ArrayList<AlarmStoreDetails> alarmStoreDetails = new ArrayList<>();

    private AlarmStorage() {
    }
    /**
     * Returns the list field itself, not a copy; changes made through it are not written to the
     * file.
     */
    public ArrayList<AlarmStoreDetails> getAlarmDetails() {
        return alarmStoreDetails;
    }

    /**
     * Appends the record and saves the file only when no stored alarm has the same mobile number,
     * as decided by AlarmStoreDetails.equals; returns whether it was added.
     */
    public boolean setAlarmDetails(AlarmStoreDetails alarmStoreDetails) {
        boolean isAlarmSet = false;
        if (!isAlarmAlreadySet(alarmStoreDetails)) {
            this.alarmStoreDetails.add(alarmStoreDetails);
            writeAlarmRecordInXmlFile();  //xml
            isAlarmSet = true;
        }
        return isAlarmSet;
    }

    public int getNumberOfAlarms() {
        return alarmStoreDetails.size();
    }

    /**
     * The id is a list index; an id outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public AlarmStoreDetails getAlarmReportForId(int id) {
        return alarmStoreDetails.get(id);
    }

    private boolean isAlarmAlreadySet(AlarmStoreDetails alarmDetailsForReference) {
        boolean isAlarmAlreadySet = false;
        for (AlarmStoreDetails alarmStoreDetails : alarmStoreDetails) {
            if (alarmStoreDetails.equals(alarmDetailsForReference)) {
                isAlarmAlreadySet = true;
                break;
            }
        }

        return isAlarmAlreadySet;
    }

    /**
     * Allows an update only when no other index holds the same mobile number, ignoring case, and
     * the new snooze is above zero; the record's own index may keep its number.
     */
    private boolean validateAlarmUpdate(int alarmId,AlarmStoreDetails newAlarmSettings)
    {
        boolean isNewDetailsInconsistent = false;
        boolean isAlarmUpdatable = false;

        int i = -1;
        for(AlarmStoreDetails alarmStoreDetails: alarmStoreDetails)
        {
            i++;
            if(alarmStoreDetails.getMobileNumber().equalsIgnoreCase(newAlarmSettings.getMobileNumber()) && (alarmId!=i)) {
                //Mobile number already exists, in case of update this maybe true, but if alarm Id is
                //different. Then this maybe a mistake
                isNewDetailsInconsistent = true;
                break;
            }
        }

        if(!isNewDetailsInconsistent)
        {
            if(newAlarmSettings.getSnoozeMins()>0) {
                isAlarmUpdatable = true;
            }
        }

        return isAlarmUpdatable;
    }

    public boolean updateAlarm(int alarmId,AlarmStoreDetails newAlarmSettings)
    {
        boolean isAlarmUpdated = false;
        // Copies the new values field by field into the stored object, so any other reference to
        // that object sees the change.
        if(alarmId!=-1) {
            if (validateAlarmUpdate(alarmId,newAlarmSettings)) {
                alarmStoreDetails.get(alarmId).setMobileNumber(newAlarmSettings.getMobileNumber());
                alarmStoreDetails.get(alarmId).setAlarmTriggerPt(newAlarmSettings.getAlarmTriggerPt());
                alarmStoreDetails.get(alarmId).setHour(newAlarmSettings.getHour());
                alarmStoreDetails.get(alarmId).setMins(newAlarmSettings.getMins());
                alarmStoreDetails.get(alarmId).setSnoozeMins(newAlarmSettings.getSnoozeMins());
                writeAlarmRecordInXmlFile(); //xml
                isAlarmUpdated = true;
            }
        }
        return isAlarmUpdated;
    }

    public long getAlarmTimeInSecs(int alarmId)
    {
        long alarmTimeSecs = 0;
        AlarmStoreDetails alarmDetails;
        try {
            alarmDetails = alarmStoreDetails.get(alarmId);
            // Hour 1 and minute 30 give 3600 + 1800 = 5400; an id out of range prints the stack
            // trace and returns 0.
            alarmTimeSecs = (alarmDetails.getHour() * 60 * 60) + (alarmDetails.getMins() * 60);
        }catch (IndexOutOfBoundsException exp)
        {
            exp.printStackTrace();
        }

        return alarmTimeSecs;
    }

    /**
     * Finds the first alarm whose number equals the given number, or the country code plus the
     * number, ignoring case, and whose trigger matches or is ANY_CALL. With no match, the default
     * record's zero hour and minute give 0.
     */
    public long getAlarmTimeInSecs(String countryCode,String mobileNumber, short triggerReason)
    {
        Iterator<AlarmStoreDetails> iterator = alarmStoreDetails.iterator();
        AlarmStoreDetails alarmStoreDetails = new AlarmStoreDetails();

        while(iterator.hasNext())
        {
            AlarmStoreDetails candidateDetails = iterator.next();
            if(candidateDetails.getMobileNumber().equalsIgnoreCase(mobileNumber) || candidateDetails.getMobileNumber().equalsIgnoreCase(countryCode+mobileNumber)) {
                //Trigger point 2 applies to every trigger reason
                if ((candidateDetails.getAlarmTriggerPt() == triggerReason) ||
                        (candidateDetails.getAlarmTriggerPt() == TriggerReason.ANY_CALL)) {
                    alarmStoreDetails = candidateDetails;
                    break;
                }
            }
        }

        return (alarmStoreDetails.getHour() * 60 * 60) + (alarmStoreDetails.getMins() * 60);
    }

    /**
     * Returns the index of the first matching alarm, or -1. When the incoming number lacks a plus
     * sign, the plus is dropped from the country code and from each stored number. With code +44
     * and incoming 5551, a stored +445551 becomes 445551 and equals the code plus the number.
     */
    public int getAlarmRecordId(String mobileNumber,String countryCode,short triggerReason)
    {
        Iterator<AlarmStoreDetails> iterator = alarmStoreDetails.iterator();
        int alarmDetailsRecordToShow = -1;

        if(!mobileNumber.contains("+")) {
            countryCode = countryCode.replaceFirst("\\+","");
        }

        int i = -1;
        while(iterator.hasNext())
        {
            AlarmStoreDetails alarmStoreDetails = iterator.next();
            i++;

            String mobileNumberAl;

            if(!mobileNumber.contains("+")) {
                mobileNumberAl = alarmStoreDetails.getMobileNumber().replaceFirst("\\+","");
            }else
            {
                mobileNumberAl = alarmStoreDetails.getMobileNumber();
            }
            // The three tests cover stored and incoming numbers being equal, the incoming number
            // carrying the country code, and the stored number carrying it.
            if(mobileNumberAl.equalsIgnoreCase(mobileNumber) ||
                    (mobileNumber.equalsIgnoreCase(countryCode+mobileNumberAl)) ||
                    mobileNumberAl.equalsIgnoreCase(countryCode+mobileNumber)) {
                //Trigger point 2 applies to every trigger reason
                if ((alarmStoreDetails.getAlarmTriggerPt() == triggerReason) ||
                        (alarmStoreDetails.getAlarmTriggerPt() == TriggerReason.ANY_CALL)) {
                    alarmDetailsRecordToShow = i;
                    break;
                }
            }
        }

        return alarmDetailsRecordToShow;
    }

    /**
     * Rebuilds the whole map from the list and writes it out; i is incremented before put, so keys
     * start at 1 and index 0 is saved under key 1.
     */
    private void writeAlarmRecordInXmlFile()
    {
        Map<Integer,ArrayList<String>> map = new HashMap<Integer, ArrayList<String>>();
        int i = 0;

        while(i < alarmStoreDetails.size())
        {
            ArrayList<String> record = new ArrayList<>();
            record.add(alarmStoreDetails.get(i).getMobileNumber());
            record.add(Integer.toString(alarmStoreDetails.get(i).getAlarmTriggerPt()));
            record.add(alarmStoreDetails.get(i).getTime());
            record.add(alarmStoreDetails.get(i).getSnoozeTime());

            i++;
            map.put(i,record);

        }

        Utilities.writeXmlFile(m_context,"rtaRecord.xml",map);
    }

    /**
     * Removes by index and rewrites the file; an index out of range prints the stack trace and
     * returns false without writing.
     */
    public boolean deleteAlarm(int alarmId)
    {
        boolean isAlarmDeleted = false;
        try {
            alarmStoreDetails.remove(alarmId);
            writeAlarmRecordInXmlFile();//xml
            isAlarmDeleted = true;
        }
        catch (IndexOutOfBoundsException exp)
        {
            exp.printStackTrace();
        }

        return isAlarmDeleted;
    }
}
