package galneza.tonypeng.babytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches the app from the manifest's launcher intent as Android would,
 * follows the activity it opens and writes a PNG of each screen shown to target/screens/.
 * Run with: mvn -q test -Dtest=LaunchApp; -Dlaunches=N launches it N times and -DdeveloperPage=URL
 * points GalneZaSuggest at a developer page, so that the 11th launch shows the suggestion.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {
    @Test
    public void launch() throws IOException, InterruptedException {
        String developerPage = System.getProperty("developerPage");
        if (developerPage != null) {
            GalneZaSuggest.DEVELOPER_PAGE_URL = developerPage;
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The property defaults to 1; 0 or less leaves activity null, and the screenshot below
        // then throws NullPointerException.
        for (int i = Integer.getInteger("launches", 1); i > 0; i--) {
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        }
        screenshot(activity.getWindow().getDecorView(), "1-main");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen is built from the intent MainActivity started, as Android would follow
        // it.
        screenshot(Robolectric.buildActivity(SetAlarmActivity.class, next).setup().get().getWindow().getDecorView(),
                "2-set-alarm");
        // A suggestion is fetched off the UI thread and shows on MainActivity once it is in.
        for (int i = 0; developerPage != null && i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowDialog.getLatestDialog() != null) {
            screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3-suggestion");
        }
    }

    private static void screenshot(View view, String name) throws IOException {
        // The view has its laid-out size from setup; the qualifier gives a 360×640 dp screen at
        // xxhdpi, 3 px per dp, so 1080×1920 px.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on the first run; the result is ignored as the folder may already
        // exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
