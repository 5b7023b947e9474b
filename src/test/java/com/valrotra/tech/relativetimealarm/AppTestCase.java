/*
 * Base class for the app's Robolectric tests. Before each test it resets the static state of
 * AlarmStorage, RtaResourceHolder, PhoneStateReceiver and RTAService, so no test sees another's
 * alarms, listener or player, and it makes AsyncTasks run inline. saveAlarms writes the alarm file
 * before a launch, idle runs posted work, and next starts an activity that Robolectric only
 * records.
 */
package com.valrotra.tech.relativetimealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Runs each test on a fresh app: the app's singletons outlive a test in Robolectric's sandbox. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application m_app;

    @Before
    public void resetApp() {
        m_app = RuntimeEnvironment.getApplication();
        // Clearing the flag lets the next initializeStorage read the file again; the map is
        // emptied too, since the singleton keeps its entries across tests.
        ReflectionHelpers.setStaticField(AlarmStorage.class, "m_isInitialized", false);
        AlarmStorage.getInstance().getAlarmDetails().clear();
        ReflectionHelpers.setStaticField(RtaResourceHolder.class, "m_resourceHolder", null);
        ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "m_isInitialized", false);
        ReflectionHelpers.setStaticField(RTAService.class, "customPlayer", null);
        // Background tasks run on the calling thread, so their work is done when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Saves rtaRecord.xml as the app leaves it, one record of number, trigger, h:m:s and snooze an alarm. */
    protected void saveAlarms(String[]... alarms) throws IOException {
        StringBuilder xml = new StringBuilder("<records>");
        for (int i = 0; i < alarms.length; i++) {
            // Ids start at 1, matching the keys readXmlFile returns, for example {1=[...]}.
            xml.append("<record id=\"").append(i + 1).append("\">");
            // Fields are written as given, so test values must not contain XML markup characters.
            for (String field : alarms[i]) {
                xml.append("<field>").append(field).append("</field>");
            }
            xml.append("</record>");
        }
        // Mode 0 is MODE_PRIVATE, which replaces any file an earlier saveAlarms wrote in the same
        // test.
        try (FileOutputStream file = m_app.openFileOutput("rtaRecord.xml", 0)) {
            file.write(xml.append("</records>").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} asked for, as Android would. */
    protected static ActivityController<? extends Activity> next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // taken only once.
        return LaunchApp.start(shadowOf(from).getNextStartedActivity());
    }
}
