package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Asks the user to rate the app, once it has been started often enough over enough days. The
 * counts are kept in the "apprater" preferences. "Later" starts the count again, "No thanks"
 * and "Rate" stop the prompt for good. Rating opens the app's store page through the system.
 */
public class AppRater {

    static final String PREFS = "apprater";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    static final String KEY_DONT_SHOW = "dontshowagain";

    static final int LAUNCHES_UNTIL_PROMPT = 7;
    static final int DAYS_UNTIL_PROMPT = 3;

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Counts this start and shows the prompt when both thresholds are reached.
     */
    public static void launch(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        editor.putLong(KEY_LAUNCHES, launches);
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        long now = System.currentTimeMillis();
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.commit();

        if (launches >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * DAY) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setMessage(Strings.get(R.string.rate_message));
        dialog.setPositiveButton(Strings.get(R.string.rate), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNeutralButton(Strings.get(R.string.rate_later), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(Strings.get(R.string.rate_never), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
