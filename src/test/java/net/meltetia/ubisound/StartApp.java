package net.meltetia.ubisound;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app under Robolectric as a user who grants what
 * it asks, follows it into the main screen and prints what that screen shows. Left out of the
 * test run; started alone with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.grantAll();
        system.exemptFromBatteryOptimizations(true);
        system.launch(LaunchScreen.class);
        system.await("the main screen", 10000, () -> system.current() instanceof MainActivity);

        MainActivity main = (MainActivity) system.current();
        System.out.println("== " + main.getString(R.string.app_name) + ": main screen ==");
        System.out.println("message:  " + ((TextView) main.findViewById(R.id.tvMsg)).getText());
        System.out.println("cover:    " + art(main, (ImageView) main.findViewById(R.id.ivImageCover)));
        System.out.println("settings: " + art(main, (ImageView) main.findViewById(R.id.ibSetting)));
        System.out.println("play:     " + art(main, (ImageView) main.findViewById(R.id.ibPlay)));
        System.out.println("list:     " + art(main, (ImageView) main.findViewById(R.id.ibList)));
    }

    private static String art(MainActivity main, ImageView view) {
        Drawable drawable = view.getDrawable();
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? "(none)" : main.getResources().getResourceEntryName(id);
    }
}
