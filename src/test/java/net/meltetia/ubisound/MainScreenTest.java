/*
 * Launches MainActivity through AndroidSystem and checks its look and input handling. Each of the
 * four themes stored under setting_theme selects the art, background, text colour and button-bar
 * height. Pressing a button swaps in its selected art, and lifting from the settings button opens
 * a screen of type Flexible. The volume keys step the music stream, and back exits only when
 * pressed twice within two seconds. The art helper resolves an ImageView's drawable back to its
 * resource entry name, so assertions compare names rather than bitmaps.
 */
package net.meltetia.ubisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ssomai.android.scalablelayout.ScalableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AndroidSystem system;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        system.grantAll();
    }

    /**
     * Works only for drawables Robolectric created from a resource ID.
     */
    private static String art(MainActivity main, int viewId) {
        int id = shadowOf(((ImageView) main.findViewById(viewId)).getDrawable()).getCreatedFromResId();
        return main.getResources().getResourceEntryName(id);
    }

    @Test
    public void themeRestylesTheMainScreen() {
        // Indexed by theme number 0 to 3.
        String[] prefixes = {"aw_", "ab_", "bw_", "bb_"};
        for (int theme = 0; theme < 4; theme++) {
            // The preference is committed before launch because MainActivity reads it when it is
            // created; each pass launches a new activity on top of the previous one.
            PreferenceManager.getDefaultSharedPreferences(system.app).edit().putInt("setting_theme", theme).commit();
            MainActivity main = system.launch(MainActivity.class);
            // Odd themes are dark: black background and text_blacktype text.
            boolean dark = theme % 2 == 1;

            assertEquals(prefixes[theme] + "main_cover", art(main, R.id.ivMainCover));
            assertEquals(prefixes[theme] + "setting_unselect", art(main, R.id.ibSetting));
            assertEquals(dark ? 0xff000000 : 0xffffffff,
                    ((ColorDrawable) main.findViewById(R.id.llFullBg).getBackground()).getColor());
            assertEquals(main.getResources().getColor(dark ? R.color.text_blacktype : R.color.text_whitetype),
                    ((TextView) main.findViewById(R.id.tvMsg)).getCurrentTextColor());
            // Themes 0 and 1 give the button bar a scale height of 100, and themes 2 and 3 give it
            // 90.
            assertEquals(theme < 2 ? 100f : 90f,
                    ((ScalableLayout) main.findViewById(R.id.llBtnLayout)).getScaleHeight(), 0f);
        }
    }

    @Test
    public void buttonsShowPressedArtAndVolumeKeysAdjustMusic() {
        MainActivity main = system.launch(MainActivity.class);
        // No theme is stored in this test, so the art carries the aw_ prefix; ACTION_DOWN alone is
        // enough to swap in the _select art.
        system.touch(main.findViewById(R.id.ibList), MotionEvent.ACTION_DOWN);
        assertEquals("aw_list_select", art(main, R.id.ibList));
        system.touch(main.findViewById(R.id.ibPlay), MotionEvent.ACTION_DOWN);
        assertEquals("aw_play_select", art(main, R.id.ibPlay));
        system.touch(main.findViewById(R.id.ibSetting), MotionEvent.ACTION_DOWN);
        assertEquals("aw_setting_select", art(main, R.id.ibSetting));
        // Pressing without lifting opens nothing.
        assertEquals(main, system.current());
        // Lifting restores the unselected art, and after the settle a Flexible screen is on top.
        system.touch(main.findViewById(R.id.ibSetting), MotionEvent.ACTION_UP);
        system.settle();
        assertEquals("aw_setting_unselect", art(main, R.id.ibSetting));
        assertTrue(system.current() instanceof net.meltetia.ubisound.fragments.api.Flexible);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The volume is read back rather than assumed, so the checks hold whatever range the
        // stream clamps 7 into.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // onKeyDown returns true for the volume keys, and each press moves the music volume by
        // exactly one step.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        final MainActivity main = system.launch(MainActivity.class);
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // triesToExit turns System.exit into an exception, so an exit shows up as true instead of
        // ending the JVM.
        assertFalse(AndroidSystem.triesToExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals(main.getString(R.string.back_button), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts as a first press again.
        Thread.sleep(2100);
        assertFalse(AndroidSystem.triesToExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertFalse(main.isFinishing());

        // This press falls within two seconds of the previous one, so the app exits and finishes
        // the activity.
        assertTrue(AndroidSystem.triesToExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(main.isFinishing());
    }
}
