/*
 * Tests GalneZaSuggest against a local HTTP server that serves the files under stubs/store. The
 * server's address is written into the static DEVELOPER_PAGE_URL before each test. `launch` opens
 * MainActivity through the launcher intent once per launch, and each launch raises the count kept
 * in the "GalneZaSuggest" preferences. Because the dialog appears only after a fetch that runs off
 * the UI thread, `awaitNewDialog` polls for it. Together the tests cover the eleventh-launch
 * threshold, the choice of app to suggest, the badge and close buttons, the rating link, and what
 * happens when the fetch fails.
 */
package galneza.tonypeng.babytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalneZaSuggestTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer store;

    /** Serves the stand-in developer page from stubs/store and points the setting at it. */
    @Before
    public void serveStore() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/" maps to index.html. Any other request path is read relative to stubs/store,
            // which is how icon requests get their files.
            byte[] body = Files.readAllBytes(Paths.get("stubs/store", path.equals("/") ? "index.html" : path));
            // The exact body length is sent as Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        store.start();
        // The field is static, so it must be reassigned before every test to point at this test's
        // own port.
        GalneZaSuggest.DEVELOPER_PAGE_URL = "http://127.0.0.1:" + store.getAddress().getPort() + "/";
    }

    @After
    public void stopStore() {
        store.stop(0);
    }

    /**
     * Each pass builds a new MainActivity, so GalneZaSuggest.init runs once per launch. Only the
     * last activity is returned, and times of 0 returns null.
     */
    private MainActivity launch(int times) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = null;
        for (int i = 0; i < times; i++) {
            activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        }
        return activity;
    }

    /** The fetch runs off the UI thread; the dialog shows once the icon is fetched too. */
    private Dialog awaitNewDialog(Dialog before) throws InterruptedException {
        // Polls up to 40 times with 50 ms sleeps, about 2 s in all. Idling runs the tasks the
        // fetch posted to the main thread. The dialog is new when it is no longer the same object
        // as `before`. Returns null on timeout.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != before) {
                return ShadowDialog.getLatestDialog();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Returns -1 when the count key is missing.
     */
    private int launchTimes() {
        return context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE).getInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", -1);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void suggestsFromEleventhLaunchAnAppNotShownOrInstalled() throws InterruptedException {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.lullaby";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(context.getPackageManager()).installPackage(installed);

        // After 10 launches the count is 10 and no dialog appears. The 11th launch shows the first
        // suggestion.
        launch(10);
        assertNull(awaitNewDialog(null));

        launch(1);
        Dialog first = awaitNewDialog(null);
        assertEquals("Night Light", title(first));
        assertEquals("A soft light for night feeds..",
                ((TextView) first.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals(R.drawable.en_badge_web_generic,
                shadowOf(first.findViewById(R.id.buttonGooglePlay).getBackground()).getCreatedFromResId());
        // The count is reset to 0 once a dialog is shown. The next 10 launches therefore bring it
        // back to 10 with no dialog, and the 11th after that shows the next suggestion.
        assertEquals(0, launchTimes());

        launch(10);
        // The latest dialog stays `first` until a new one appears, so `first` is the baseline
        // here.
        assertNull(awaitNewDialog(first));
        launch(1);
        // Feeding Log has no ".." and Lullaby is installed: the next one is White Noise.
        assertEquals("White Noise", title(awaitNewDialog(first)));
    }

    @Test
    @Config(qualifiers = "zh")
    public void dialogBadgeOpensStorePageAndCloseDismisses() throws InterruptedException {
        // The "zh" qualifier selects the zh badge drawable.
        launch(11);
        Dialog dialog = awaitNewDialog(null);
        assertEquals(R.drawable.zh_badge_web_generic,
                shadowOf(dialog.findViewById(R.id.buttonGooglePlay).getBackground()).getCreatedFromResId());
        // Clears the launches made so far, so the next started activity read is the one from the
        // badge click.
        shadowOf(context).clearNextStartedActivities();

        dialog.findViewById(R.id.buttonGooglePlay).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.nightlight"),
                shadowOf(context).getNextStartedActivity().getData());

        dialog.findViewById(R.id.buttonClose).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Registers an app that resolves the market details intent for this app's own package.
     */
    private void addStoreApp(String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = packageName + ".DetailsActivity";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=galneza.tonypeng.babytime")), app);
    }

    @Test
    public void appRatingOpensPlayStoreElseBrowser() {
        SetAlarmActivity activity = Robolectric.buildActivity(SetAlarmActivity.class).setup().get();
        addStoreApp("org.example.otherstore");
        GalneZaSuggest.openAppRating(activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=galneza.tonypeng.babytime"), web.getData());
        // A null component leaves the choice of handler for the web URL to the system.
        assertNull(web.getComponent());

        // The first store is still registered. The intent is pinned to com.android.vending even
        // when another app also resolves it.
        addStoreApp("com.android.vending");
        GalneZaSuggest.openAppRating(activity);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=galneza.tonypeng.babytime"), market.getData());
        assertEquals("com.android.vending", market.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, market.getFlags());
    }

    @Test
    public void failedFetchShowsNothingAndKeepsCount() throws IOException, InterruptedException {
        // try-with-resources closes the socket before the launches, so nothing listens on that
        // port and the fetch fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            GalneZaSuggest.DEVELOPER_PAGE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        launch(11);
        assertNull(awaitNewDialog(null));
        // The count stays at 11 because it is reset only after a dialog is shown.
        assertEquals(11, launchTimes());
    }
}
