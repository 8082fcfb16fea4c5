/*
 * Robolectric tests of the alarm screen: a scheduled alarm must reach AlarmActivity and play
 * raw/alarm on a loop, and leaving the screen must release the player and either re-arm or clear
 * the alarm. The tests share the app's preferences file, with keys "alarm_hour", "t" and "repeat",
 * and the shadow AlarmManager. `ringing` seeds those keys and builds a resumed activity, so each
 * test starts from a screen that is already ringing.
 */
package galneza.tonypeng.babytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
    /**
     * The shadow lets the tests read the next alarm scheduled through the real AlarmManager
     * service.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Runs before every test. Without an entry for this exact resource URI, ShadowMediaPlayer has
     * no media info for the source the activity loads. MediaInfo(1000, 0) gives a 1000 ms sound
     * with no preparation delay, so the player is ready at once.
     */
    @Before
    public void registerAlarmSound() {
        // What a device's decoder would know of raw/alarm.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Seeds an alarm of hour 2 whose trigger time "t" is 1 ms, long past. `setup` then runs
     * create, start and resume, so the returned activity is already ringing.
     */
    private ActivityController<AlarmActivity> ringing(boolean repeat) {
        // `apply` updates the in-memory preferences at once, so the activity built on the next
        // line reads these values.
        prefs.edit().putInt("alarm_hour", 2).putLong("t", 1).putBoolean("repeat", repeat).apply();
        return Robolectric.buildActivity(AlarmActivity.class).setup();
    }

    @Test
    public void scheduledBroadcastRingsAlarm() throws PendingIntent.CanceledException {
        // An hour must be stored first: SetAlarmActivityTest shows that `setAlarm` schedules
        // nothing without one.
        prefs.edit().putInt("alarm_hour", 3).apply();
        SetAlarmActivity.setAlarm(context);
        // Sends the PendingIntent as AlarmManager would at trigger time. Idling the main looper
        // delivers the broadcast to AlarmReceiver, which starts AlarmActivity.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        // Builds the screen from the intent that was actually started, so this checks what the
        // broadcast opens.
        MediaPlayer mp = Robolectric.buildActivity(AlarmActivity.class, started).setup().get().mp;
        assertEquals(R.raw.alarm, shadowOf(mp).getSourceResId());
        assertTrue(mp.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
    }

    @Test
    public void stopWithRepeatRearms() {
        ActivityController<AlarmActivity> controller = ringing(true);
        MediaPlayer mp = controller.get().mp;
        controller.get().buttonStop.performClick();
        assertTrue(controller.get().isFinishing());
        // The player's state is checked only after onPause has run.
        controller.pause();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(prefs.getLong("t", 0) > System.currentTimeMillis());
        assertEquals(prefs.getLong("t", 0), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void leavingAtOnceWithoutRepeatStopsAndClears() {
        // A one-slot array because the lambda can only capture effectively final locals. It
        // records which thread created the player.
        Thread[] playerThread = new Thread[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> playerThread[0] = Thread.currentThread());
        ActivityController<AlarmActivity> controller = ringing(false);
        // Made on the UI thread, the player is there for onPause however soon the screen is left.
        assertEquals(Thread.currentThread(), playerThread[0]);
        MediaPlayer mp = controller.get().mp;
        // Pauses straight after setup, with no Stop press.
        controller.pause();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(controller.get().mp);
        assertTrue(controller.get().isFinishing());
        // The -1 and 0 defaults set apart a stored 0 from a key that was never written.
        assertEquals(0, prefs.getLong("t", -1));
        assertEquals(0, prefs.getInt("alarm_hour", -1));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void volumeKeyReleaseClosesScreen() {
        AlarmActivity activity = ringing(false).get();
        // The key-down event is consumed but does not yet close the screen. Only the matching
        // key-up finishes it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.isFinishing());
    }
}
