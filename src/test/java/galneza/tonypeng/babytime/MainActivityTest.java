/*
 * One launch through the manifest's launcher intent must store a launch count of 1 in the
 * "GalneZaSuggest" preferences and start SetAlarmActivity. Robolectric gives each test a fresh
 * application, so the count starts from zero.
 */
package galneza.tonypeng.babytime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchCountsAndOpensAlarmScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertEquals(1, context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE)
                .getInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 0));
        assertEquals(SetAlarmActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
