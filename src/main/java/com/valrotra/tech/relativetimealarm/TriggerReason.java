/*
 * Maps trigger reason codes to and from their display strings in the triggerList resource array,
 * using array position as the code; RtaResourceHolder must be initialized first.
 */
package com.valrotra.tech.relativetimealarm;

public class TriggerReason {

    private static final String TAG = TriggerReason.class.getSimpleName();

    public final static int MISSED_CALL = 0;
    public final static int ANSWERED_CALL = 1;
    public final static int ANY_CALL = 2;
    public final static int NONE = -1;

    /**
     * Returns the position of the first exact match, e.g. the first entry yields MISSED_CALL, or
     * NONE when nothing matches.
     */
    public static int getReasonFromString(String value) {

        String[] triggerList = RtaResourceHolder.Ref().getRtaResources().getStringArray(R.array.triggerList);
        int count = -1;
        for (String string : triggerList) {
            count++;
            if (value.compareTo(string) == 0) {
                return count;
            }
        }
        return NONE;
    }

    public static String getStringFromReason(int reason) {
        String[] triggerList = RtaResourceHolder.Ref().getRtaResources().getStringArray(R.array.triggerList);
        // Only codes 0 to 2 index the array; any other code gets the unknown-trigger text.
        if (reason > NONE && reason <= ANY_CALL) {
            return triggerList[reason];
        }
        return RtaResourceHolder.Ref().getRtaResources().getString(R.string.UNKNOWN_TRIGGER_PT);
    }

}
