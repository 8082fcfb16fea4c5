package galneza.tonypeng.babytime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: counts the launch for GalneZaSuggest, which may show its dialog on this activity,
 * and opens the alarm screen.
 */
public class MainActivity extends AppCompatActivity {
    public static final String PREF_NAME = "BabyTime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch is counted first; nothing here finishes this activity, so it stays behind
        // SetAlarmActivity for the suggestion dialog.
        GalneZaSuggest.init(this);
        startActivity(new Intent(this, SetAlarmActivity.class));
    }
}
