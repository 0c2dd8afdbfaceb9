/*
 * Press-back-twice-to-exit: the first press shows a toast, and a second press within 2000 ms
 * finishes the activity and ends the process.
 */
package net.meltetia.ubisound.settings;

import android.app.Activity;
import android.widget.Toast;

import net.meltetia.ubisound.R;

public class BackPressHandler {

    private Activity activity;
    private long lastPressTime = 0;
    private Toast toast;

    public BackPressHandler(Activity activity) {
        this.activity = activity;
    }

    private void showExitToast() {
        toast = Toast.makeText(activity, R.string.back_button, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void handleBackPress() {
        if (System.currentTimeMillis() > lastPressTime + 2000) {
            lastPressTime = System.currentTimeMillis();
            showExitToast();
        } else if (System.currentTimeMillis() <= lastPressTime + 2000) {
            activity.finish();
            toast.cancel();
            System.exit(0);
        }
    }
}
