/*
 * Launches the app's launcher activity and checks the alarm list screen in its two states. With no
 * saved alarms, the list is hidden and the toolbar title and default text show. With two saved
 * records, the default text is hidden and there is one row per record, in file order, each as
 * number, dash and trigger label.
 */
package com.valrotra.tech.relativetimealarm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class AlarmListTest extends AppTestCase {

    @Test
    public void opensEmptyWithTheDefaultText() throws Exception {
        Activity list = LaunchApp.launch().get();

        assertEquals("Relative Time Alarm", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.alarmsDetListView).getVisibility());
        TextView defaultText = (TextView) list.findViewById(R.id.defTextView);
        assertEquals(View.VISIBLE, defaultText.getVisibility());
        assertEquals(m_app.getString(R.string.NO_ALARMS_SET), defaultText.getText().toString());
    }

    @Test
    public void listsTheSavedAlarms() throws Exception {
        // Trigger fields "0" and "2" must come out as "Missed Call" and "Any Call" below, and the
        // number is shown as stored, including its plus sign.
        saveAlarms(new String[]{"9876543210", "0", "1:30:0", "5"},
                new String[]{"+14155550100", "2", "0:45:0", "10"});

        Activity list = LaunchApp.launch().get();

        ListView rows = (ListView) list.findViewById(R.id.alarmsDetListView);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.defTextView).getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("9876543210 - Missed Call", rows.getAdapter().getItem(0));
        assertEquals("+14155550100 - Any Call", rows.getAdapter().getItem(1));
    }
}
