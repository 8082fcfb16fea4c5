/*
 * Shows a full-screen alarm over the lock screen and plays a looping sound until the user taps
 * stop or presses one of several hardware keys. onCreate reads the display size, places two views
 * on a 1080x1920 design grid through layoutView, and starts the player. When the screen is left,
 * onPause either schedules the next alarm through SetAlarmActivity.setAlarm or clears the stored
 * alarm time, depending on the "repeat" preference. It then releases the player and finishes. The
 * mp field is the state shared by these steps.
 */
package galneza.tonypeng.babytime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class AlarmActivity extends Activity {
    Button buttonStop;
    View viewAlarm;
    private int screenWidth;
    private int screenHeight;

    MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // 顯示在鎖定畫面之上
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // The display size must be read before the layoutView calls below, because every margin
        // and size is scaled by screenWidth and screenHeight.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        viewAlarm = findViewById(R.id.viewAlarm);
        buttonStop = (Button) findViewById(R.id.buttonStop);

        // Arguments are in 1080x1920 design units. On a 720x1280 screen viewAlarm gets left margin
        // 720*360/1080=240, top 1280*195/1920=130 and a 240x240 size.
        layoutView(viewAlarm, 360, 195, 360, 360);
        layoutView(buttonStop, 290, 885, 500, 150);

        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The player is created here on the UI thread, so onPause always finds it to stop.
        mp = MediaPlayer.create(AlarmActivity.this, R.raw.alarm);
        mp.setLooping(true);
        mp.start();
    }

    private Rect layoutView(View v, int x, int y, int w, int h) {
        return layoutViewWithParentSize(v, x, y, w, h, screenWidth, screenHeight);
    }

    /**
     * Writes margins and size into the view's RelativeLayout.LayoutParams, so the view must sit in
     * a RelativeLayout or the cast fails. A negative w or h is copied unchanged so layout
     * constants such as MATCH_PARENT keep their meaning. The returned right or bottom then holds
     * margin plus that negative value rather than a real edge.
     */
    private Rect layoutViewWithParentSize(View v, int x, int y, int w, int h, int screenWidth, int screenHeight) {
        Rect location = new Rect();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // Multiplying before dividing keeps integer precision: at full width 1080*360/1080 gives
        // exactly 360, while dividing first would round 360/1080 down to 0.
        lp.leftMargin = screenWidth * x / 1080;
        location.left = lp.leftMargin;
        lp.topMargin = screenHeight * y / 1920;
        location.top = lp.topMargin;
        if (w < 0) {
            lp.width = w;
        } else {
            lp.width = screenWidth * w / 1080;
        }
        location.right = lp.leftMargin + lp.width;
        if (h < 0) {
            lp.height = h;
        } else {
            lp.height = screenHeight * h / 1920;
        }
        location.bottom = lp.topMargin + lp.height;
        v.setLayoutParams(lp);
        return location;
    }

    @Override
    protected void onPause() {
        // mp is nulled below, so any later onPause skips rescheduling, preference writes and
        // release.
        if (mp != null) {
            SharedPreferences sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
            // With "repeat" on, the next alarm is set again; otherwise the stored "t" and
            // "alarm_hour" values are reset to 0.
            if (sharedPref.getBoolean("repeat", false)) {
                SetAlarmActivity.setAlarm(this);
            } else {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("t", 0);
                editor.putInt("alarm_hour", 0);
                editor.apply();
            }
            mp.release();
            mp = null;
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // The listed keys are consumed on both press and release, and the activity closes only on
        // ACTION_UP, so one press finishes it once; all other keys get the default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }
}
