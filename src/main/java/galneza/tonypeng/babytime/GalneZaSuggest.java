/*
 * Counts app launches and, once the count passes ten, reads the developer's store page in the
 * background and suggests one of that developer's other apps that is not installed. init clears
 * the shared appData list, bumps the count and, past the threshold, calls sync. sync parses the
 * page with Jsoup on a new thread, adds matching apps to appData under the class lock, then calls
 * showDialog. showDialog takes the first app not yet shown, downloads its image with an AsyncTask
 * and shows a dialog. It then resets the count and marks that app as shown. openAppRating opens a
 * store listing, preferring the Google Play app and otherwise a browser.
 */
package galneza.tonypeng.babytime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class GalneZaSuggest {
    private static final String PREF_NAME = "GalneZaSuggest";
    /**
     * Each entry maps "title", "href" (a package name), "description" and "imgSrc". The list is
     * shared by the sync thread and showDialog and guarded by the class lock.
     */
    private static final ArrayList<Map<String, String>> appData = new ArrayList<>();
    public static final String TAG = "GalneZaSuggest";
    /**
     * Stored in this class's own preference file, together with one boolean per package name
     * recording that its suggestion was shown.
     */
    private static final String PREF_KEY_SUGGEST_LAUNCH_TIMES = "PREF_KEY_SUGGEST_LAUNCH_TIMES";
    // The developer's store page that sync() reads; a setting, so it can point elsewhere.
    public static String DEVELOPER_PAGE_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";

    /**
     * Runs under the same class lock as showDialog and the add in sync. For example, a stored
     * count of 10 becomes 11, which is above 10, so sync starts.
     */
    static synchronized void init(final Context context) {
        appData.clear();
        incLaunchTimes(context);
        if (getLaunchTimes(context) > 10) {
            sync(context);
        }
    }

    private static void incLaunchTimes(final Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        int launchTimes = sharedPreference.getInt(PREF_KEY_SUGGEST_LAUNCH_TIMES, 0);
        launchTimes++;
        // Capping at 20 keeps the count from growing without bound; every value from 11 to 20
        // triggers a sync.
        if (launchTimes > 20) {
            launchTimes = 20;
        }
        editor.putInt(PREF_KEY_SUGGEST_LAUNCH_TIMES, launchTimes);
        editor.apply();
    }

    /**
     * Called only after a dialog is shown, so eleven more launches are needed before the next
     * sync.
     */
    private static void resetLaunchTimes(final Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(PREF_KEY_SUGGEST_LAUNCH_TIMES, 0);
        editor.apply();
    }

    private static int getLaunchTimes(final Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getInt(PREF_KEY_SUGGEST_LAUNCH_TIMES, 0);
    }

    /**
     * Scans installed applications for an exact package-name match and stops at the first hit;
     * returns false when none matches.
     */
    private static boolean isPackageExisted(Context context, final String targetPackage) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static void openAppRating(Context context, String packageName) {
        boolean marketFound = false;
        // find all applications able to handle our rateIntent
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                // task reparenting if needed
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(webIntent);
        }

    }

    /**
     * Opens the store listing for the calling app's own package.
     */
    public static void openAppRating(Context context) {
        openAppRating(context, context.getPackageName());
    }

    private static synchronized void showDialog(final Context context) {
        // Nothing is shown when sync found no candidates.
        if (appData.size() == 0) {
            return;
        }
        final SharedPreferences sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String, String> item = null;
        // The first entry in page order without a true "shown" flag for its package name is
        // picked; if every entry is flagged, no dialog appears.
        for (int i = 0; i < appData.size(); i++) {
            if (!sharedPreference.getBoolean(appData.get(i).get("href"), false)) {
                item = appData.get(i);
                break;
            }
        }
        if (item != null) {
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout relativeLayout = (RelativeLayout) li.inflate(R.layout.suggest_layout, null);

            final ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.imageView);
            TextView textViewTitle = (TextView) relativeLayout.findViewById(R.id.textViewTitle);
            TextView textViewDescription = (TextView) relativeLayout.findViewById(R.id.textViewDescription);
            final Button buttonGooglePlay = (Button) relativeLayout.findViewById(R.id.buttonGooglePlay);
            final Button buttonClose = (Button) relativeLayout.findViewById(R.id.buttonClose);

            Locale current = Locale.getDefault();
            // Only the language code "zh" selects the Chinese badge; every other locale gets the
            // English one.
            if (current.getLanguage().equalsIgnoreCase("zh")) {
                buttonGooglePlay.setBackgroundResource(R.drawable.zh_badge_web_generic);
            } else {
                buttonGooglePlay.setBackgroundResource(R.drawable.en_badge_web_generic);
            }

            textViewTitle.setText(item.get("title"));
            textViewDescription.setText(item.get("description"));
            final String packageName = item.get("href");
            buttonGooglePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppRating(context, packageName);
                }
            });

            // The image is fetched off the main thread. On IOException the bitmap stays null and
            // the dialog is still shown, just without an image.
            AsyncTask<String, Void, Bitmap> bitmapAsyncTask = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(params[0]);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                    // context is cast to AppCompatActivity, so callers must pass one. When it is
                    // finishing nothing is shown, and neither the count reset nor the shown mark
                    // happens, so the same app stays eligible next time.
                    if (!((AppCompatActivity) context).isFinishing()) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        buttonClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(relativeLayout);
                        alertDialog.show();
                        resetLaunchTimes(context);
                        SharedPreferences.Editor editor = sharedPreference.edit();
                        // Keyed by package name so the loop above skips this app in later dialogs.
                        editor.putBoolean(packageName, true);
                        editor.apply();
                    }
                    super.onPostExecute(bitmap);
                }
            };
            // imgSrc becomes params[0] in doInBackground.
            bitmapAsyncTask.execute(item.get("imgSrc"));
        }
    }

    private static void sync(final Context context) {
        new Thread() {
            @Override
            public void run() {
                Document doc = null;
                try {
                    // 3000 ms timeout. On failure doc stays null and nothing else happens; the
                    // count is not reset, so the next launch tries again.
                    doc = Jsoup.connect(DEVELOPER_PAGE_URL).timeout(3000).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (doc != null) {
                    Elements detailsElements = doc.select("div.details");
                    Elements coverImageElements = doc.select("img.cover-image");
                    // Detail blocks and cover images are paired by index; blocks past the last
                    // cover image are skipped.
                    for (int i = 0; i < detailsElements.size() && i < coverImageElements.size(); i++) {
                        Element detailsElement = detailsElements.get(i);
                        Element coverImageElement = coverImageElements.get(i);

                        Elements titleElements = detailsElement.getElementsByClass("title");
                        String title = titleElements.text();
                        // text() joins the text of all matched title elements, while attr() reads
                        // href from the first one that has it.
                        String href = titleElements.attr("href");
                        String description = detailsElement.getElementsByClass("description").text();
                        String imgSrc = coverImageElement.attr("src");
                        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(href) || TextUtils.isEmpty(description) || TextUtils.isEmpty(imgSrc)) {
                            continue;
                        }
                        boolean isSuggest = false;
                        // Keeps what follows the first "=", so
                        // "/store/apps/details?id=com.example.app" becomes "com.example.app". With
                        // no "=", indexOf gives -1 and the whole string is kept.
                        int index = href.indexOf("=");
                        href = href.substring(index + 1);
                        // An app is suggested only when its description contains two consecutive
                        // dots and its package is not installed.
                        if (description.contains("..")) {
                            if (!isPackageExisted(context, href)) {
                                isSuggest = true;
                            }
                        }
                        if (isSuggest) {
                            Map<String, String> item = new HashMap<>();
                            item.put("title", title);
                            item.put("href", href);
                            item.put("description", description);
                            if ((imgSrc.charAt(0) == '/') && (imgSrc.charAt(1) == '/')) {
                                imgSrc = String.format(Locale.getDefault(), "https:%s", imgSrc);
                            }
                            item.put("imgSrc", imgSrc);
                            // Uses the same lock as init's clear and showDialog's reads so they do
                            // not interleave with this add.
                            synchronized (GalneZaSuggest.class) {
                                appData.add(item);
                            }
                        }
                    }
                    // Called once after all pairs are processed, still on this worker thread.
                    showDialog(context);
                }
            }
        }.start();
    }
}
