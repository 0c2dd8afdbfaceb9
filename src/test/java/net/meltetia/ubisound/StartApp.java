package net.meltetia.ubisound;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetia.ubisound.dialogs.NsSearchDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app under Robolectric as a user who grants what
 * it asks, follows it into the main screen and prints what that screen shows; then, with a
 * sound-server stand-in started in-process, searches for it, chooses it and prints the screen
 * while its stream plays. Left out of the test run; started alone with -Dtest=StartApp.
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
        show(main, "main screen");

        try (TestServers servers = new TestServers()) {
            servers.start(servers.options("Hall", "127.0.0.1"));
            NsSearchTest.joinServerNetwork(system, main);
            ListView found = NsSearchTest.searchResults(system);
            for (int i = 0; i < found.getAdapter().getCount(); i++) {
                NsSearchDialog.NsItem item = (NsSearchDialog.NsItem) found.getAdapter().getItem(i);
                System.out.println("found:    " + item.name + " at " + item.ipv4);
            }
            NsSearchTest.choose(found, "Hall");
            system.await("the stream", 15000, () -> system.pcm().length > 48000 * 2);
            show(main, "playing");
            System.out.println("audio:    " + system.pcm().length / 2 / 48 + " ms of PCM played");
            system.close();
        }
    }

    private static void show(MainActivity main, String what) {
        System.out.println("== " + main.getString(R.string.app_name) + ": " + what + " ==");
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
