/*
 * Robolectric tests of SetAlarmActivity: the hour buttons, the repeat box, cancel and the
 * countdown. Each test acts on the screen and then checks the app's preferences ("alarm_hour",
 * "t", "repeat") and the alarms held by the shadow AlarmManager.
 */
package galneza.tonypeng.babytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * JUnit creates a new instance for every test method, so each test gets a freshly resumed
     * activity.
     */
    private final SetAlarmActivity activity = Robolectric.buildActivity(SetAlarmActivity.class).setup().get();

    /**
     * All nine hour buttons must share the given visibility.
     */
    private void assertHourButtons(int visibility) {
        for (Button button : new Button[]{activity.buttonAlarm1h, activity.buttonAlarm2h, activity.buttonAlarm3h,
                activity.buttonAlarm4h, activity.buttonAlarm5h, activity.buttonAlarm6h, activity.buttonAlarm7h,
                activity.buttonAlarm8h, activity.buttonAlarm9h}) {
            assertEquals(visibility, button.getVisibility());
        }
    }

    @Test
    public void hourButtonSetsAlarm() {
        // `now` is taken before the click, so the stored trigger can differ from it by at most the
        // 1000 ms tolerance below.
        long now = System.currentTimeMillis();
        activity.buttonAlarm3h.performClick();

        assertEquals(3, prefs.getInt("alarm_hour", 0));
        long t = prefs.getLong("t", 0);
        // The trigger is 3 × TIME_BASE seconds after the click; multiplying by 1000L converts it
        // to milliseconds in long arithmetic.
        assertEquals(now + 3 * SetAlarmActivity.TIME_BASE * 1000L, t, 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device when the alarm is due.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(t, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(R.drawable.alarm_3h_selector, shadowOf(activity.viewAlarmHour.getBackground()).getCreatedFromResId());
        // Once an alarm is set, the hour buttons are hidden and the alarm views take their place.
        assertHourButtons(View.GONE);
        assertEquals(View.VISIBLE, activity.viewAlarmHour.getVisibility());
        assertEquals(View.VISIBLE, activity.textViewTime.getVisibility());
        assertEquals(View.VISIBLE, activity.checkBoxRepeat.getVisibility());
        assertEquals(View.VISIBLE, activity.buttonCancel.getVisibility());
    }

    @Test
    public void setAlarmWithoutHourSchedulesNothing() {
        SetAlarmActivity.setAlarm(context);

        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, prefs.getLong("t", 0));
    }

    @Test
    public void repeatBoxStoresRepeat() {
        activity.checkBoxRepeat.performClick();
        // Each default is the opposite of the expected value, so a missing key fails the assert.
        // The first click stores false, which means the box starts checked.
        assertFalse(prefs.getBoolean("repeat", true));
        activity.checkBoxRepeat.performClick();
        assertTrue(prefs.getBoolean("repeat", false));
    }

    @Test
    public void cancelRemovesAlarm() {
        activity.buttonAlarm3h.performClick();
        activity.buttonCancel.performClick();

        assertNull(alarms.getNextScheduledAlarm());
        // The -1 defaults show that both keys hold a stored 0, not a missing value.
        assertEquals(0, prefs.getLong("t", -1));
        assertEquals(0, prefs.getInt("alarm_hour", -1));
        assertHourButtons(View.VISIBLE);
        assertEquals(View.GONE, activity.buttonCancel.getVisibility());
    }

    @Test
    public void countdownFollowsClock() {
        activity.buttonAlarm3h.performClick();
        // Either value is accepted because a second may pass between the click and this read.
        assertTrue(activity.textViewTime.getText().toString().matches("03:00|02:59"));

        // The clock here is the real one: moving "t" moves the time left as the clock would.
        prefs.edit().putLong("t", System.currentTimeMillis() + Duration.ofMinutes(119).plusSeconds(30).toMillis()).apply();
        // Advancing the looper by 1 s runs the pending countdown update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With 119 min 30 s left, the screen shows "01:59", so the leftover seconds are dropped,
        // not rounded up.
        assertEquals("01:59", activity.textViewTime.getText().toString());

        prefs.edit().putLong("t", System.currentTimeMillis() - 1000).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A trigger time already past shows "00:00", not a negative time.
        assertEquals("00:00", activity.textViewTime.getText().toString());
    }
}
