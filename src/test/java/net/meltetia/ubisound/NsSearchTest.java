/*
 * Runs SoundServer instances through TestServers and drives the app's server search against them.
 * The tests cover the list button path while joined to a Wi-Fi network, or an NsSearchDialog
 * opened directly, then choosing a listed server, entering passwords and checking RecordStore.
 * setUp builds the system, grants permissions, starts the servers' holder and launches
 * MainActivity, and tearDown closes the service before the servers. The static helpers wait for
 * the search to end by polling until the list gets an adapter, then find and tap entries by name.
 * A LAN server is listed only when it sits at the loopback gateway that AndroidSystem reports.
 */
package net.meltetia.ubisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.meltetia.nscore.NSService;
import net.meltetia.nscore.RecordStore;
import net.meltetia.ubisound.dialogs.NsPasswordDialog;
import net.meltetia.ubisound.dialogs.NsSearchDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class NsSearchTest {
    private AndroidSystem system;
    private TestServers servers;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        system.grantAll();
        servers = new TestServers();
        main = system.launch(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service first means no stream still reads from a server while the servers
        // close.
        system.close();
        servers.close();
    }

    private SoundServer.Options server(String name, String ipv4, String passwd) throws Exception {
        SoundServer.Options options = servers.options(name, ipv4);
        // A server has password protection only when given a non-empty password: passEnable "1"
        // for one, "0" for none.
        options.passEnable = passwd.isEmpty() ? "0" : "1";
        options.passwd = passwd;
        return options;
    }

    /** Opens the server search as the user does: the list button while on the server's Wi-Fi. */
    static void joinServerNetwork(AndroidSystem system, MainActivity main) {
        // The steps run in the order the app checks them: location on, supplicant completed, the
        // list button tapped, then the connection with its quoted SSID as WifiInfo reports SSIDs.
        system.setLocationEnabled(true);
        system.supplicant(SupplicantState.COMPLETED);
        system.tap(main.findViewById(R.id.ibList));
        system.wifiConnected("\"ServerNet\"", "02:00:00:00:00:01");
    }

    /** The list of the search dialog on top, once its search has ended. */
    static ListView searchResults(AndroidSystem system) {
        // The cast fails unless the most recent dialog is the search dialog.
        NsSearchDialog dialog = (NsSearchDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lv_listviewdialog_nss_listview);
        // The adapter is set only when the search ends, so a null adapter means the search is
        // still running; the wait allows 6000 ms.
        system.await("the search to end", 6000, () -> list.getAdapter() != null);
        return list;
    }

    private NsSearchDialog openSearch() {
        // Skips the Wi-Fi steps of joinServerNetwork, showing the dialog straight over
        // MainActivity.
        NsSearchDialog dialog = new NsSearchDialog(main);
        dialog.show();
        return dialog;
    }

    static void choose(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((NsSearchDialog.NsItem) adapter.getItem(i)).name.equals(name)) {
                // Taps the row as a real click would, passing its view, position and an ID equal
                // to the position; a name not listed fails the test instead.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String listedNames(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Comma-separated names in list order, without a leading comma.
            names.append(names.length() > 0 ? "," : "").append(((NsSearchDialog.NsItem) list.getAdapter().getItem(i)).name);
        }
        return names.toString();
    }

    private void enterPassword(String password) {
        // Assumes the password prompt is the most recent dialog.
        NsPasswordDialog prompt = (NsPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etPassword)).setText(password);
        prompt.findViewById(R.id.btn_edittextdialog_ok).performClick();
        system.settle();
    }

    @Test
    public void searchListsServersAndChoosingOneStartsPlayback() throws Exception {
        servers.start(server("Hall", "127.0.0.1", ""));
        servers.start(server("Lobby", "127.0.0.2", "secret"));
        joinServerNetwork(system, main);

        ListView list = searchResults(system);
        String names = listedNames(list);
        // The listed names are used as the failure message.
        assertTrue(names, names.contains("Hall") && names.contains("Lobby"));
        choose(list, "Hall");
        // Choosing a server starts the service; playback is polled for up to 10000 ms.
        system.await("playback", 10000, () -> system.service() != null && system.service().playing);

        NSService service = system.service();
        assertEquals("Hall", service.getTitle());
        assertEquals("127.0.0.1", service.getHost());
        assertEquals("5004", service.getPort());
        // Choosing the open server stores encryption "0" under the key 00:01:d3:00:00:1.
        assertEquals("0", new RecordStore(main).getNsField("00:01:d3:00:00:1", "encryption"));
    }

    @Test
    public void wrongPasswordAsksAgainAndTheRightOneConnects() throws Exception {
        servers.start(server("Lobby", "127.0.0.2", "secret"));
        NsSearchDialog dialog = openSearch();
        choose(searchResults(system), "Lobby");

        enterPassword("wrong");
        assertEquals(main.getString(R.string.wrong_passwd), ShadowToast.getTextOfLatestToast());
        // After a wrong password the prompt stays up for another try, and the dialog is not
        // connected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(dialog.isConnected());

        enterPassword("secret");
        assertTrue(dialog.isConnected());
        assertFalse(dialog.isShowing());
        // The accepted password is saved under the key 00:01:d3:00:00:2.
        assertEquals("secret", new RecordStore(main).findNsField("00:01:d3:00:00:2", "password"));
    }

    @Test
    public void storedRightPasswordConnectsWithoutAsking() throws Exception {
        servers.start(server("Lobby", "127.0.0.2", "secret"));
        // A record saved before the search holds the right password for that key, so choosing
        // Lobby connects without a prompt.
        new RecordStore(main).saveNsRecord("Lobby", "1", "00:01:d3:00:00:2", "secret");
        NsSearchDialog dialog = openSearch();
        choose(searchResults(system), "Lobby");
        system.settle();

        assertTrue(dialog.isConnected());
        assertFalse(ShadowDialog.getLatestDialog() instanceof NsPasswordDialog);
    }

    @Test
    public void lanServerIsListedOnlyAtTheGateway() throws Exception {
        SoundServer.Options gateway = server("Gateway", "127.0.0.1", "");
        gateway.iface = "LAN";
        SoundServer.Options elsewhere = server("Elsewhere", "127.0.0.3", "");
        elsewhere.iface = "LAN";
        servers.start(gateway);
        servers.start(elsewhere);
        openSearch();

        assertEquals("Gateway", listedNames(searchResults(system)));
    }

    @Test
    public void searchWithoutRepliesEndsEmpty() {
        // No server is started, so the search ends with an empty list.
        openSearch();

        assertEquals(0, searchResults(system).getAdapter().getCount());
    }
}
