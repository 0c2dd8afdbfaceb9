/*
 * Walks the settings page through its rows and dialogs and checks each choice three ways: the text
 * on the page, the value in the default SharedPreferences, and its effect elsewhere, such as the
 * main screen's background, the window flags or the language of the strings. Rows are tapped to
 * open dialogs; each dialog's SwipeSelector is stepped by its arrow children and confirmed with an
 * OK button followed by a settle. A receiver registered in setUp counts AMP_CHANGED broadcasts, so
 * tests can check that amplification broadcasts only when its value changes. Each test calls
 * openSettings first, because the helpers read views from the page it stores.
 */
package net.meltetia.ubisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.roughike.swipeselector.SwipeSelector;

import net.meltetia.ubisound.dialogs.LicenseDialog;
import net.meltetia.ubisound.fragments.api.Flexible;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AndroidSystem system;
    private MainActivity main;
    /**
     * Set by openSettings and null until that runs.
     */
    private Flexible settings;
    /**
     * Counts AMP_CHANGED broadcasts and starts at 0 for every test, since JUnit builds a new
     * instance per test.
     */
    private int ampBroadcasts;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        system.grantAll();
        main = system.launch(MainActivity.class);
        system.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ampBroadcasts++;
            }
        }, new IntentFilter("net.meltetia.nscore.AMP_CHANGED"));
    }

    private SharedPreferences prefs() {
        // Default preferences are per package, so reading them through the application reaches the
        // values the settings page writes.
        return PreferenceManager.getDefaultSharedPreferences(system.app);
    }

    /** The setting button, then the settings page once it shows. */
    private void openSettings() {
        system.tap(main.findViewById(R.id.ibSetting));
        // Waits for both the page and its theme label, so its views exist before any test reads
        // them.
        system.await("the settings page", 3000,
                () -> system.current() instanceof Flexible && system.current().findViewById(R.id.tvTheme) != null);
        settings = (Flexible) system.current();
    }

    private String shown(int viewId) {
        return ((TextView) settings.findViewById(viewId)).getText().toString();
    }

    private Dialog openRow(int rowId) {
        system.tap(settings.findViewById(rowId));
        // Takes the most recently shown dialog, which is the one the tap just opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String selected(Dialog dialog, int selectorId) {
        return ((SwipeSelector) dialog.findViewById(selectorId)).getSelectedItem().title;
    }

    /** Steps the dialog's selector once, by its right (1) or left (0) arrow. */
    private void step(Dialog dialog, int selectorId, int arrow) {
        ((SwipeSelector) dialog.findViewById(selectorId)).getChildAt(arrow == 1 ? 2 : 0).performClick();
    }

    private String icon(Dialog dialog, int imageId) {
        // Turns the drawable's source resource id into its entry name, for example amp_loud.
        int id = shadowOf(((ImageView) dialog.findViewById(imageId)).getDrawable()).getCreatedFromResId();
        return settings.getResources().getResourceEntryName(id);
    }

    private void ok(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Settles so the dialog's effects reach the page and the preferences before any assert
        // runs.
        system.settle();
    }

    @Test
    public void themeChosenInItsDialogShowsOnThePageAndTheMainScreen() {
        openSettings();
        assertEquals("Plastic White", shown(R.id.tvTheme));

        ListView themes = (ListView) openRow(R.id.rlTheme).findViewById(R.id.lv_settingdisplaydialog_listview);
        // Clicks position 3 with its own row view; that entry is Metal Black, stored as theme 3.
        themes.performItemClick(themes.getAdapter().getView(3, null, themes), 3, 3);
        system.settle();
        assertEquals("Metal Black", shown(R.id.tvTheme));
        assertEquals(3, prefs().getInt("setting_theme", 0));

        // Leaving settings returns to the main screen, whose setting icon reverts to unselected
        // and whose background takes the theme's opaque black.
        settings.onBackPressed();
        system.settle();
        assertEquals(main, system.current());
        assertEquals(R.mipmap.bb_setting_unselect,
                shadowOf(((ImageView) main.findViewById(R.id.ibSetting)).getDrawable()).getCreatedFromResId());
        assertEquals(0xff000000, ((ColorDrawable) main.findViewById(R.id.llFullBg).getBackground()).getColor());
    }

    @Test
    public void selectorDialogsStepWithIconsAndAmplificationBroadcastsOnlyOnChange() {
        openSettings();
        Dialog display = openRow(R.id.rlDisplayType);
        assertEquals("Advertisement", selected(display, R.id.ss_Display));
        assertEquals("display_ad", icon(display, R.id.iv_DisplayImage));
        // The left arrow steps from Advertisement to Normal, which is stored as 0.
        step(display, R.id.ss_Display, 0);
        assertEquals("display_normal", icon(display, R.id.iv_DisplayImage));
        ok(display, R.id.btn_DisplayOK);
        assertEquals(0, prefs().getInt("setting_display", 1));
        assertEquals("Normal", shown(R.id.tvDisplayType));

        // Confirming without a change must send no broadcast.
        ok(openRow(R.id.rlAmplification), R.id.btn_AmpOK);
        assertEquals(0, ampBroadcasts);
        Dialog amp = openRow(R.id.rlAmplification);
        // One right step selects Loud, stored as 2, and OK sends exactly one broadcast.
        step(amp, R.id.ss_Amp, 1);
        assertEquals("Loud", selected(amp, R.id.ss_Amp));
        assertEquals("amp_loud", icon(amp, R.id.iv_AmpImage));
        ok(amp, R.id.btn_AmpOK);
        assertEquals(1, ampBroadcasts);
        assertEquals(2, prefs().getInt("setting_amp", 1));
        assertEquals("Loud", shown(R.id.tvAmplification));
    }

    @Test
    public void languageChosenSwitchesTheStrings() {
        openSettings();
        Dialog language = openRow(R.id.rlLanguage);
        // One right step from the default selects the language stored as 1, and the page's labels
        // reload in it.
        step(language, R.id.ss_Language, 1);
        assertEquals("lang_ko", icon(language, R.id.iv_LanguageImage));
        ok(language, R.id.btn_LanguageOK);

        assertEquals(1, prefs().getInt("setting_language", 0));
        assertEquals("플라스틱 화이트", shown(R.id.tvTheme));
        assertEquals("한국어", shown(R.id.tvLanguage));
        assertEquals("설정", settings.getString(R.string.tab_settings));

        language = openRow(R.id.rlLanguage);
        // A second right step moves on to the next language, and the theme name then shows in that
        // language.
        step(language, R.id.ss_Language, 1);
        ok(language, R.id.btn_LanguageOK);
        assertEquals("塑料白", shown(R.id.tvTheme));
    }

    @Test
    public void resetRestoresTheDefaultsOnOkOnly() {
        // Every value the reset covers starts away from its default, so each one must be restored.
        prefs().edit().putInt("setting_display", 0).putBoolean("setting_screenlock", true)
                .putInt("setting_theme", 3).putInt("setting_amp", 2).commit();
        openSettings();
        assertEquals("Metal Black", shown(R.id.tvTheme));

        settings.findViewById(R.id.ibReset).performClick();
        // Cancel keeps the stored theme and sends no broadcast.
        ok(ShadowDialog.getLatestDialog(), R.id.btn_reset_cancel);
        assertEquals(3, prefs().getInt("setting_theme", 0));
        assertEquals(0, ampBroadcasts);

        settings.findViewById(R.id.ibReset).performClick();
        ok(ShadowDialog.getLatestDialog(), R.id.btn_reset_ok);
        assertEquals(1, prefs().getInt("setting_display", 0));
        assertFalse(prefs().getBoolean("setting_screenlock", true));
        assertEquals(0, prefs().getInt("setting_theme", 3));
        assertEquals(1, prefs().getInt("setting_amp", 2));
        // Amplification went from 2 to 1, so exactly one broadcast was sent.
        assertEquals(1, ampBroadcasts);
        assertEquals("Plastic White", shown(R.id.tvTheme));
        assertEquals("Normal", shown(R.id.tvAmplification));
    }

    @Test
    public void screenLockRowAndSwitchKeepTheScreenOn() {
        openSettings();
        Switch lock = (Switch) settings.findViewById(R.id.swcScreenLock);

        // Tapping the row, not only the switch, turns the switch on and sets FLAG_KEEP_SCREEN_ON
        // on the settings window.
        system.tap(settings.findViewById(R.id.rlScreenLock));
        assertTrue(lock.isChecked());
        assertTrue(prefs().getBoolean("setting_screenlock", false));
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Clicking the switch itself turns it off and clears the flag.
        lock.performClick();
        assertFalse(prefs().getBoolean("setting_screenlock", true));
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void informationPageLinksThePolicyAndOpensTheLicences() {
        openSettings();
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        // Settling after switching to page 1 lets the information page's views appear.
        system.settle();

        TextView policy = (TextView) settings.findViewById(R.id.information_privacy_policy);
        // Collects every URL span over the full text; the first must carry the policy link.
        URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.getText().length(), URLSpan.class);
        assertEquals("https://example.com/privacy", links[0].getURL());
        settings.findViewById(R.id.information_osl).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences instanceof LicenseDialog && licences.isShowing());
        // The licence text must include the Apache licence.
        assertTrue(((TextView) licences.findViewById(R.id.tvOSLContent)).getText().toString().contains("Apache"));
        ok(licences, R.id.btn_OSLOK);
        assertFalse(licences.isShowing());
    }

    @Test
    public void scrollingMovesTheHeaderAndSwitchingPageKeepsIt() {
        openSettings();
        View header = settings.findViewById(R.id.flexible_header);
        ((ObservableScrollView) settings.findViewById(R.id.scroll)).scrollTo(0, 20);
        // Scrolling 20 px moves the header up by the same 20 px.
        system.settle();
        assertEquals(-20f, header.getTranslationY(), 0f);

        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        system.settle();
        // Switching pages must keep the header offset rather than reset it to 0.
        assertEquals(-20f, header.getTranslationY(), 0f);
    }
}
