// Stand-in for the Siren update-prompt library, which no registry here serves: reads the app's
// entry of a version JSON, e.g. {"<package>": {"minVersionName": "2.7.0"}}, and when the installed
// version is older asks the user to update from the store.
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class Siren {
    private static final String TAG = "Siren";
    private static final String PREFERENCES = "siren";
    private static final String LAST_PROMPT = "lastPromptMillis";
    private static final long WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);

    protected Context mApplicationContext;

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private SirenVersionCheckType checkType = SirenVersionCheckType.IMMEDIATELY;

    protected Siren() {
    }

    /** Remembers where and how often to prompt, then runs the version check for the URL. */
    public void checkVersion(Activity activity, SirenVersionCheckType type, String url) {
        this.activity = new WeakReference<>(activity);
        this.checkType = type;
        performVersionCheck(url);
    }

    /** The app hands the JSON to handleVerificationResults itself, so nothing is fetched here. */
    protected void performVersionCheck(String url) {
    }

    /** Prompts on the remembered activity if the JSON names a newer version than the installed one. */
    protected void handleVerificationResults(String json) {
        String packageName = mApplicationContext.getPackageName();
        String minVersion;
        String installedVersion;
        try {
            JSONObject entry = new JSONObject(json).getJSONObject(packageName);
            minVersion = entry.optString("minVersionName", "");
            installedVersion = mApplicationContext.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No version to compare with", e);
            return;
        }
        if (minVersion.isEmpty() || installedVersion == null
                || compareVersions(installedVersion, minVersion) >= 0) {
            return;
        }

        SharedPreferences preferences =
                mApplicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (checkType == SirenVersionCheckType.WEEKLY
                && now - preferences.getLong(LAST_PROMPT, 0) < WEEK_MILLIS) {
            return;
        }

        Activity current = activity.get();
        if (current == null || current.isFinishing()) return;
        preferences.edit().putLong(LAST_PROMPT, now).apply();
        showPrompt(current, packageName, minVersion);
    }

    private void showPrompt(final Activity current, final String packageName, String version) {
        CharSequence appName = mApplicationContext.getApplicationInfo()
                .loadLabel(mApplicationContext.getPackageManager());
        new AlertDialog.Builder(current)
                .setTitle("Update available")
                .setMessage("A new version of " + appName + " (" + version
                        + ") is available. Please update to the latest version.")
                .setPositiveButton("Update", (dialog, which) -> openStore(current, packageName))
                .setNegativeButton("Not now", null)
                .show();
    }

    private static void openStore(Activity current, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(current.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        try {
            current.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Nothing can open the store page", e);
        }
    }

    /** Compares dot by dot as numbers; a missing or non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? leadingNumber(as[i]) : 0;
            int y = i < bs.length ? leadingNumber(bs[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
