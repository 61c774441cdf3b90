/* Stand-in for Amazon's Kiwi licence check, which no registry here serves. The check stays in force:
   onCreate with verification on always refuses and finishes the activity. Its other hooks do nothing. */
package com.amazon.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

public final class Kiwi {
    private Kiwi() {
    }

    public static void onCreate(Activity activity, boolean checkLicense) {
        if (checkLicense) {
            activity.finish();
        }
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static Dialog onCreateDialog(Activity activity, int id) {
        return null;
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
