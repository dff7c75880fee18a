/*
 * Launches MainActivity under Robolectric and checks three things that creating it must leave
 * behind: the window keeps the screen on, the process-wide uncaught exception handler belongs to
 * FleetCrash, and the label the package manager reports for the app matches the app_name string.
 */
package com.beltefen.courtboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrilio.crash.FleetCrash;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithCrashRecorderAndScreenKeptOn() {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The keep-screen-on bit is isolated with a mask, so other window flags don't affect the
        // result.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The handler is an instance of a class nested in FleetCrash, so its enclosing class is
        // compared rather than its own class.
        assertEquals(FleetCrash.class,
                Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()),
                activity.getString(R.string.app_name));
    }
}
