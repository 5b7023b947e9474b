package com.valrotra.tech.relativetimealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start, with Robolectric as its host: does only Android's part. It finds the manifest's
 * launcher activity through the package manager, starts it and prints what its screen shows.
 * Run by the README's start command; surefire's normal run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Prints the title, then one line per alarm, or the default text.
        Activity activity = launch().get();
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView listView = (ListView) activity.findViewById(R.id.alarmsDetListView);
        // The list shows when alarms are saved, and the default text otherwise.
        if (listView.getVisibility() == View.VISIBLE) {
            ListAdapter rows = listView.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println(rows.getItem(i));
            }
        } else {
            System.out.println(((TextView) activity.findViewById(R.id.defTextView)).getText());
        }
    }

    /** Starts the launcher activity as Android does, then runs its AsyncTasks and main looper. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Set here too, since start runs without AppTestCase's setup.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The launcher activity is read from the manifest, so no activity class is named here.
        ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // start builds the activity from the class the intent names.
        return start(intent.setClassName(launcher.packageName, launcher.name));
    }

    /** Starts the activity that the intent names, then runs the main looper. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Runs the work the activity posted while starting, so its screen is complete when it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
