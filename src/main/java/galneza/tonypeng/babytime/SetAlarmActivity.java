/*
 * Lets the user pick a countdown alarm of one to nine hours, keeps the chosen hour and the target
 * time in shared preferences, and schedules a wakeup broadcast to AlarmReceiver. A click on an
 * hour button writes "alarm_hour", then setAlarm reads it back, works out the target time and
 * stores it as "t". updateLayout and updateTime read "t" to choose between the hour grid and the
 * countdown screen. While the activity is in the foreground, a Handler reposts a runnable every
 * second to refresh the remaining time, and onPause stops it. Views are placed by scaling
 * coordinates from a 1080 by 1920 design grid to the real display size.
 */
package galneza.tonypeng.babytime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Locale;

public class SetAlarmActivity extends Activity {

    private int screenWidth;
    private int screenHeight;

    /**
     * Seconds per selected hour unit; setAlarm multiplies the hour by it, so hour 3 gives 3 * 3600
     * = 10800 seconds. It is public and not final, so any assignment changes later alarm lengths.
     */
    public static int TIME_BASE = 3600;
    /**
     * Created in onResume and set back to null in onPause; the countdown runnable checks for null
     * to decide whether to post itself again.
     */
    Handler handlerCountDown = null;
    TextView textViewTime;
    View viewAlarm;
    View viewAlarmHour;
    Button buttonAlarm1h;
    Button buttonAlarm2h;
    Button buttonAlarm3h;
    Button buttonAlarm4h;
    Button buttonAlarm5h;
    Button buttonAlarm6h;
    Button buttonAlarm7h;
    Button buttonAlarm8h;
    Button buttonAlarm9h;
    Button buttonCancel;
    CheckBox checkBoxRepeat;
    private InterstitialAd interstitial;

    /**
     * Shared by all nine hour buttons, which it tells apart by reference; a view that matches none
     * of them falls back to hour 1.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int hour = 1;

            if (v == buttonAlarm1h) {
                hour = 1;
            } else if (v == buttonAlarm2h) {
                hour = 2;
            } else if (v == buttonAlarm3h) {
                hour = 3;
            } else if (v == buttonAlarm4h) {
                hour = 4;
            } else if (v == buttonAlarm5h) {
                hour = 5;
            } else if (v == buttonAlarm6h) {
                hour = 6;
            } else if (v == buttonAlarm7h) {
                hour = 7;
            } else if (v == buttonAlarm8h) {
                hour = 8;
            } else if (v == buttonAlarm9h) {
                hour = 9;
            }

            // Shows the hour's image in the indicator that appears on the countdown screen.
            switch (hour) {
                case 1:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_1h_selector);
                    break;
                case 2:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_2h_selector);
                    break;
                case 3:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_3h_selector);
                    break;
                case 4:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_4h_selector);
                    break;
                case 5:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_5h_selector);
                    break;
                case 6:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_6h_selector);
                    break;
                case 7:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_7h_selector);
                    break;
                case 8:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_8h_selector);
                    break;
                case 9:
                    viewAlarmHour.setBackgroundResource(R.drawable.alarm_9h_selector);
                    break;
            }

            SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Reloads the repeat flag into the checkbox, defaulting to true when none is stored;
            // the checkbox listener then writes the same value back.
            boolean bRepeat = sharedPref.getBoolean("repeat", true);
            checkBoxRepeat.setChecked(bRepeat);
            // The hour must be stored before setAlarm runs, because setAlarm reads it back from
            // preferences; apply updates the in-memory values at once, so that read sees the new
            // hour.
            editor.putInt("alarm_hour", hour);
            editor.apply();
            setAlarm(SetAlarmActivity.this);
            // setAlarm has just stored a nonzero "t", so the countdown shows the full duration and
            // updateLayout switches to the countdown views.
            updateTime();
            updateLayout();
            // Shows the interstitial only if it has finished loading; otherwise nothing is shown.
            showInterstitialAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setalarm);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The display size must be captured before the layoutView calls below, which scale against
        // these two fields.
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        screenWidth = outSize.x;
        screenHeight = outSize.y;

        // Starts loading the ad here so it has time to load before an hour is picked.
        setupInterstitialAd();

        viewAlarm = findViewById(R.id.viewAlarm);
        buttonAlarm1h = (Button) findViewById(R.id.buttonAlarm1h);
        buttonAlarm2h = (Button) findViewById(R.id.buttonAlarm2h);
        buttonAlarm3h = (Button) findViewById(R.id.buttonAlarm3h);
        buttonAlarm4h = (Button) findViewById(R.id.buttonAlarm4h);
        buttonAlarm5h = (Button) findViewById(R.id.buttonAlarm5h);
        buttonAlarm6h = (Button) findViewById(R.id.buttonAlarm6h);
        buttonAlarm7h = (Button) findViewById(R.id.buttonAlarm7h);
        buttonAlarm8h = (Button) findViewById(R.id.buttonAlarm8h);
        buttonAlarm9h = (Button) findViewById(R.id.buttonAlarm9h);

        checkBoxRepeat = (CheckBox) findViewById(R.id.checkBoxRepeat);
        viewAlarmHour = findViewById(R.id.viewAlarmHour);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);

        // Arguments are in 1080 by 1920 design units. On a 720 by 1280 display, buttonAlarm2h's x
        // of 405 becomes 720 * 405 / 1080 = 270 px, its y of 650 becomes 1280 * 650 / 1920 = 433
        // px after integer division, and its 270 by 270 size becomes 180 by 180 px.
        layoutView(viewAlarm, 360, 195, 360, 360);
        layoutView(buttonAlarm1h, 55, 650, 270, 270);
        layoutView(buttonAlarm2h, 405, 650, 270, 270);
        layoutView(buttonAlarm3h, 755, 650, 270, 270);
        layoutView(buttonAlarm4h, 55, 1000, 270, 270);
        layoutView(buttonAlarm5h, 405, 1000, 270, 270);
        layoutView(buttonAlarm6h, 755, 1000, 270, 270);
        layoutView(buttonAlarm7h, 55, 1350, 270, 270);
        layoutView(buttonAlarm8h, 405, 1350, 270, 270);
        layoutView(buttonAlarm9h, 755, 1350, 270, 270);
        layoutView(checkBoxRepeat, 170, 630, 570, 100);
        layoutView(viewAlarmHour, 405, 790, 270, 270);
        layoutView(textViewTime, 0, 1060, 1080, 490);
        layoutView(buttonCancel, 290, 1550, 500, 150);

        buttonAlarm1h.setOnClickListener(clickListener);
        buttonAlarm2h.setOnClickListener(clickListener);
        buttonAlarm3h.setOnClickListener(clickListener);
        buttonAlarm4h.setOnClickListener(clickListener);
        buttonAlarm5h.setOnClickListener(clickListener);
        buttonAlarm6h.setOnClickListener(clickListener);
        buttonAlarm7h.setOnClickListener(clickListener);
        buttonAlarm8h.setOnClickListener(clickListener);
        buttonAlarm9h.setOnClickListener(clickListener);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the pending broadcast, then clears "t" so updateLayout shows the hour
                // grid. Clearing "alarm_hour" makes any later setAlarm call return without
                // scheduling.
                cancelAlarm(SetAlarmActivity.this);

                SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("t", 0);
                editor.putInt("alarm_hour", 0);
                editor.apply();
                updateLayout();
            }
        });

        // Saves the repeat flag on every change; this class only writes it and reads it back into
        // the checkbox.
        checkBoxRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("repeat", isChecked);
                editor.apply();
            }
        });
    }


    private void showInterstitialAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Creates the interstitial and starts loading it; showInterstitialAd later shows it only if
     * loading has finished.
     */
    private void setupInterstitialAd() {
        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

    }

    /**
     * Scales against the full display size found in onCreate, so the design grid maps to the whole
     * screen.
     */
    private Rect layoutView(View v, int x, int y, int w, int h) {
        return layoutViewWithParentSize(v, x, y, w, h, screenWidth, screenHeight);
    }

    /**
     * The view's layout params must be RelativeLayout.LayoutParams, or the cast throws.
     * Coordinates are multiplied before dividing so integer division loses less precision. A
     * negative width or height is passed through unscaled, so constants such as MATCH_PARENT and
     * WRAP_CONTENT are kept. The returned Rect is in pixels.
     */
    private Rect layoutViewWithParentSize(View v, int x, int y, int w, int h, int pw, int ph) {
        Rect r = new Rect();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

        lp.leftMargin = pw * x / 1080;
        r.left = lp.leftMargin;
        lp.topMargin = ph * y / 1920;
        r.top = lp.topMargin;

        if (w < 0) {
            lp.width = w;
        } else {
            lp.width = pw * w / 1080;
        }
        r.right = lp.leftMargin + lp.width;

        if (h < 0) {
            lp.height = h;
        } else {
            lp.height = ph * h / 1920;
        }
        r.bottom = lp.topMargin + lp.height;

        v.setLayoutParams(lp);
        return r;
    }

    /**
     * Builds the same intent and request code 0 as setAlarm, so getBroadcast yields a
     * PendingIntent that matches the scheduled one and AlarmManager.cancel removes it. It leaves
     * the preferences untouched; the cancel button clears them itself.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * A stored hour of 0 means no alarm is selected, either never chosen or cleared by cancel, and
     * nothing is scheduled. Otherwise the target is now plus hour * TIME_BASE seconds; for hour 2
     * that is 7200 seconds ahead. The target is stored in "t" as epoch milliseconds.
     */
    public static void setAlarm(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        int hour = sharedPref.getInt("alarm_hour", 0);

        if (hour == 0) return;

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, hour * TIME_BASE);
        editor.putLong("t", calendar.getTimeInMillis());
        editor.putInt("alarm_hour", hour);
        editor.apply();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even if the device sleeps; set replaces an earlier
        // alarm that uses the same PendingIntent, so choosing again reschedules rather than adding
        // a second alarm.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    /**
     * A nonzero "t" counts as an active alarm. In this class "t" is cleared only by the cancel
     * button, so it stays nonzero after the target time passes.
     */
    private void updateLayout() {
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        long alarmTime = sharedPref.getLong("t", 0);
        boolean status = (alarmTime != 0);

        updateLayout(status);
    }

    /**
     * True shows the countdown views and hides the nine hour buttons; false does the reverse.
     */
    private void updateLayout(boolean status) {
        setViewVisibility(buttonAlarm1h, !status);
        setViewVisibility(buttonAlarm2h, !status);
        setViewVisibility(buttonAlarm3h, !status);
        setViewVisibility(buttonAlarm4h, !status);
        setViewVisibility(buttonAlarm5h, !status);
        setViewVisibility(buttonAlarm6h, !status);
        setViewVisibility(buttonAlarm7h, !status);
        setViewVisibility(buttonAlarm8h, !status);
        setViewVisibility(buttonAlarm9h, !status);
        setViewVisibility(checkBoxRepeat, status);
        setViewVisibility(viewAlarmHour, status);
        setViewVisibility(textViewTime, status);
        setViewVisibility(buttonCancel, status);
    }

    @Override
    protected void onResume() {
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        // Refreshes the checkbox, since the stored flag may have changed while the activity was
        // paused.
        boolean bRepeat = sharedPref.getBoolean("repeat", true);
        checkBoxRepeat.setChecked(bRepeat);
        // Values outside 1 to 9, including the 0 default, leave the background as it was.
        int hour = sharedPref.getInt("alarm_hour", 0);

        if (hour == 1) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_1h_selector);
        } else if (hour == 2) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_2h_selector);
        } else if (hour == 3) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_3h_selector);
        } else if (hour == 4) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_4h_selector);
        } else if (hour == 5) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_5h_selector);
        } else if (hour == 6) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_6h_selector);
        } else if (hour == 7) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_7h_selector);
        } else if (hour == 8) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_8h_selector);
        } else if (hour == 9) {
            viewAlarmHour.setBackgroundResource(R.drawable.alarm_9h_selector);
        }

        // Refreshes the views and time at once, so the screen is correct before the first tick one
        // second later.
        updateLayout();
        updateTime();
        // A new Handler on each resume, created on the UI thread, so the runnable updates views on
        // that thread.
        handlerCountDown = new Handler();
        handlerCountDown.postDelayed(runnableCountDown, 1000);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removing callbacks drops a pending tick, and setting the field to null also stops a tick
        // that is already running from posting itself again.
        handlerCountDown.removeCallbacks(runnableCountDown);
        handlerCountDown = null;
        super.onPause();
    }

    /**
     * Posts itself again after each refresh only while handlerCountDown is non-null, so ticks stop
     * once onPause has run.
     */
    Runnable runnableCountDown = new Runnable() {
        @Override
        public void run() {
            updateTime();

            if (handlerCountDown != null) {
                handlerCountDown.postDelayed(runnableCountDown, 1000);  //every sec
            }
        }
    };

    /**
     * Remaining whole seconds are clamped to 0 when "t" is 0 or already past. The display is
     * hours:minutes with seconds dropped; 5430 seconds gives 5430 / 3600 = 1 and 5430 / 60 % 60 =
     * 30, shown as "01:30".
     */
    private void updateTime() {
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        long recTime = sharedPref.getLong("t", 0);
        long curTime = System.currentTimeMillis();
        long diffSec = 0;

        if (recTime > curTime) {
            diffSec = (recTime - curTime) / 1000;
        }

        // Locale.US keeps the digits in ASCII whatever the device locale is.
        textViewTime.setText(String.format(Locale.US, "%02d:%02d", diffSec / 60 / 60, diffSec / 60 % 60));
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take up no space in the layout.
     */
    private void setViewVisibility(View v, boolean visible) {
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }
}
