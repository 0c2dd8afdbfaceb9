/*
 * Drives MainActivity's Wi-Fi list under AndroidSystem, covering its networks, password prompt,
 * the joins it makes, and its handling of location or Wi-Fi being off. Each test acts as the user:
 * AndroidSystem reports supplicant states, scan results and connections as broadcasts, and taps
 * and clicks reach the app's views. After each step it calls settle so posted work runs. The tests
 * then read WifiManager's shadow for the network the app enabled, RecordStore for what it saved,
 * and the latest dialog, toast or snackbar for what the user sees.
 */
package net.meltetia.ubisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.support.design.R.id;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetia.nscore.RecordStore;
import net.meltetia.ubisound.dialogs.NsSearchDialog;
import net.meltetia.ubisound.dialogs.WifiListDialog;
import net.meltetia.ubisound.dialogs.WifiPasswordDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Rows for scanFound: ssid, bssid, capabilities and level in dBm. Their names sort as Alpha,
     * Mid, Zeta, while Mid's -40 is the strongest signal.
     */
    static final Object[] ALPHA = {"Alpha", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -95};
    static final Object[] MID = {"Mid", "02:00:00:00:00:02", "[WEP][ESS]", -40};
    static final Object[] ZETA = {"Zeta", "02:00:00:00:00:03", "[ESS]", -50};

    private AndroidSystem system;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        system.grantAll();
        // With location off, tapping the list button shows a GPS prompt instead of the list, as
        // locationOffAsksForGps shows.
        system.setLocationEnabled(true);
        // Launches MainActivity directly, skipping LaunchScreen.
        main = system.launch(MainActivity.class);
    }

    /** Opens the list as the user does, while the device is connected, and lets the scan end. */
    private WifiListDialog openList() {
        return openList(ALPHA, MID, ZETA);
    }

    private WifiListDialog openList(Object[]... networks) {
        // Reports COMPLETED before the tap. With no supplicant state reported, the tap only
        // switches Wi-Fi on, as the last test but one shows.
        system.supplicant(SupplicantState.COMPLETED);
        system.tap(main.findViewById(R.id.ibList));
        // Takes the dialog before the scan results arrive, so it is open to receive them.
        WifiListDialog dialog = (WifiListDialog) ShadowDialog.getLatestDialog();
        system.scanFound(networks);
        return dialog;
    }

    private static ListView list(Dialog dialog) {
        return (ListView) dialog.findViewById(R.id.lv_listviewdialog_listview);
    }

    private void choose(WifiListDialog dialog, String ssid) {
        ListView list = list(dialog);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((WifiListDialog.ApInfo) list.getAdapter().getItem(i)).ssid.equals(ssid)) {
                // getView builds a row to pass as the clicked view. The position doubles as the
                // row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                system.settle();
                return;
            }
        }
        // Fails the test when the ssid is missing, rather than clicking a wrong row.
        throw new AssertionError(ssid + " not listed");
    }

    private WifiConfiguration lastEnabledNetwork() {
        // getLastEnabledNetwork gives null when nothing was enabled. Where no join is expected,
        // the tests check that null directly rather than calling this.
        int id = shadowOf(system.wifiManager()).getLastEnabledNetwork().first;
        return shadowOf(system.wifiManager()).getWifiConfiguration(id);
    }

    private View snackbarText() {
        // The snackbar's views carry the design library's ids, hence the imported id rather than
        // R.id. They are found through the window's decor view.
        return main.getWindow().getDecorView().findViewById(id.snackbar_text);
    }

    @Test
    public void chosenSecuredNetworkConnectsAndOpensTheServerSearch() {
        WifiListDialog dialog = openList();
        ListView list = list(dialog);
        // Rows are expected in name order, not by signal. Alpha at -95 should get the level-3 icon
        // and Mid and Zeta level 4, with the _sec suffix only on the secured two.
        assertEquals(3, list.getAdapter().getCount());
        String[] order = {"Alpha", "Mid", "Zeta"};
        String[] icons = {"wifi_3_w_sec", "wifi_4_w_sec", "wifi_4_w"};
        for (int i = 0; i < 3; i++) {
            WifiListDialog.ApInfo item = (WifiListDialog.ApInfo) list.getAdapter().getItem(i);
            assertEquals(order[i], item.ssid);
            assertEquals(icons[i], main.getResources().getResourceEntryName(shadowOf(item.icon).getCreatedFromResId()));
        }

        choose(dialog, "Alpha");
        WifiPasswordDialog cancelled = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.btn_edittextdialog_cancel).performClick();
        system.settle();
        // A cancelled prompt joins nothing, and choosing the network again asks again.
        choose(dialog, "Alpha");
        assertNull(shadowOf(system.wifiManager()).getLastEnabledNetwork());
        WifiPasswordDialog prompt = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt != cancelled && prompt.isShowing());
        EditText field = (EditText) prompt.findViewById(R.id.etPassword);
        View ok = prompt.findViewById(R.id.btn_edittextdialog_ok);
        // Seven characters leave OK disabled and eight enable it, so the boundary is checked from
        // both sides.
        field.setText("secret1");
        assertFalse(ok.isEnabled());
        field.setText("secret12");
        assertTrue(ok.isEnabled());
        ok.performClick();
        system.settle();

        WifiConfiguration network = lastEnabledNetwork();
        // WifiConfiguration holds the SSID and preSharedKey inside double quotes.
        assertEquals("\"Alpha\"", network.SSID);
        assertEquals("\"secret12\"", network.preSharedKey);

        system.wifiConnected("\"Alpha\"", "02:00:00:00:00:01");
        // Only the connection broadcast closes the list. The saved record stores the password and
        // encryption without quotes.
        assertFalse(dialog.isShowing());
        RecordStore records = new RecordStore(main);
        assertEquals("secret12", records.getWifiField("02:00:00:00:00:01", "password"));
        assertEquals("WPA2", records.getWifiField("02:00:00:00:00:01", "encryption"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof NsSearchDialog);
        NsSearchTest.searchResults(system);
    }

    @Test
    public void openAndStoredPasswordNetworksConnectWithoutAsking() {
        new RecordStore(main).saveWifiRecord("Alpha", "02:00:00:00:00:01", "WPA2", "stored12");
        // Captures System.out during openList to check what the app prints. It is restored in
        // finally so a failure does not leave output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        WifiListDialog dialog;
        try {
            dialog = openList();
        } finally {
            System.setOut(out);
        }
        // The stored record is logged, but its password must not appear in the output.
        assertTrue(printed.toString().contains("NSRecord"));
        assertFalse(printed.toString().contains("stored12"));

        choose(dialog, "Zeta");
        // An open network is joined with KeyMgmt.NONE and no prompt.
        assertTrue(lastEnabledNetwork().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        choose(dialog, "Alpha");
        // The stored key is used, and no password dialog opens.
        assertEquals("\"stored12\"", lastEnabledNetwork().preSharedKey);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WifiPasswordDialog);
    }

    @Test
    public void mixedWpaNetworkJoinsWithItsKey() {
        // Capabilities list both WPA and WPA2. The join is expected to use WPA_PSK with the typed
        // key.
        WifiListDialog dialog = openList(new Object[] {"Mixed", "02:00:00:00:00:04", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", -50});

        choose(dialog, "Mixed");
        WifiPasswordDialog prompt = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etPassword)).setText("mixed123");
        prompt.findViewById(R.id.btn_edittextdialog_ok).performClick();
        system.settle();

        WifiConfiguration network = lastEnabledNetwork();
        assertEquals("\"mixed123\"", network.preSharedKey);
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void wepIsRefused() {
        WifiListDialog dialog = openList();

        choose(dialog, "Mid");

        // WEP is refused with a toast, and no network is enabled.
        assertEquals(main.getString(R.string.not_support_wep), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(system.wifiManager()).getLastEnabledNetwork());
    }

    @Test
    public void disconnectAfterTheHandshakeAsksThePasswordAgain() {
        WifiListDialog dialog = openList();
        choose(dialog, "Alpha");
        WifiPasswordDialog first = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) first.findViewById(R.id.etPassword)).setText("mistake1");
        ((CheckBox) first.findViewById(R.id.cbVisibility)).setChecked(true);
        first.findViewById(R.id.btn_edittextdialog_ok).performClick();
        system.settle();

        // A handshake followed by a disconnect stands for a wrong key. It should bring up a fresh
        // prompt.
        system.supplicant(SupplicantState.FOUR_WAY_HANDSHAKE);
        system.supplicant(SupplicantState.DISCONNECTED);

        WifiPasswordDialog again = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());
        EditText field = (EditText) again.findViewById(R.id.etPassword);
        // The visibility box ticked in the first prompt carries over, so the new field shows its
        // text.
        assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        field.setText("correct1");
        again.findViewById(R.id.btn_edittextdialog_ok).performClick();
        system.settle();
        assertEquals("\"correct1\"", lastEnabledNetwork().preSharedKey);
    }

    @Test
    public void locationOffAsksForGps() {
        system.setLocationEnabled(false);
        system.tap(main.findViewById(R.id.ibList));

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.settle();
        // The settings screen lies outside the app, so AndroidSystem records its intent in
        // systemScreens instead of launching it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, system.systemScreens.get(0).getAction());
    }

    @Test
    public void disconnectedWifiOffersToTurnItOnAndUnknownStateToggles() {
        system.wifiManager().setWifiEnabled(false);
        // With no supplicant state reported yet, a tap switches Wi-Fi on directly.
        system.tap(main.findViewById(R.id.ibList));
        assertTrue(system.wifiManager().isWifiEnabled());

        system.supplicant(SupplicantState.DISCONNECTED);
        system.wifiManager().setWifiEnabled(false);
        // The list button stays disabled for a while after the first tap, so this waits up to
        // three seconds for it.
        system.await("the list button", 3000, main.findViewById(R.id.ibList)::isEnabled);
        system.tap(main.findViewById(R.id.ibList));
        // Once DISCONNECTED has been reported, the tap shows a snackbar instead. Its action turns
        // Wi-Fi on and opens the list.
        TextView text = (TextView) snackbarText();
        assertEquals(main.getString(R.string.wifi_is_disabled), text.getText().toString());
        ((ViewGroup) text.getParent()).findViewById(id.snackbar_action).performClick();
        system.settle();
        assertTrue(system.wifiManager().isWifiEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WifiListDialog);
    }

    @Test
    public void tappingANetworkWithWifiOffClosesTheList() {
        WifiListDialog dialog = openList();
        system.wifiManager().setWifiEnabled(false);

        choose(dialog, "Zeta");

        // Wi-Fi turned off after the list opened makes a row tap close the list and show the
        // disabled snackbar.
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.wifi_is_disabled), ((TextView) snackbarText()).getText().toString());
    }
}
