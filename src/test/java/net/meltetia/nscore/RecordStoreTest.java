/*
 * Exercises RecordStore's Wi-Fi and server records in the default shared preferences: saving again
 * under a BSSID or MAC replaces the earlier record, and lookups give different answers before any
 * record exists and after. The second test also writes the raw preference keys directly, to cover
 * stored arrays that hold only an empty object.
 */
package net.meltetia.nscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own store over the
     * application Robolectric provides.
     */
    private final RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());

    @Test
    public void savingTheSameBssidOrMacReplacesTheRecord() throws Exception {
        store.saveWifiRecord("Home", "aa:01", "WPA2", "first123");
        store.saveWifiRecord("Office", "aa:02", "OPEN", "");
        store.saveWifiRecord("Home", "aa:01", "WPA2", "second12");
        store.saveNsRecord("Hall", "1", "00:01", "one");
        store.saveNsRecord("Hall", "1", "00:01", "two");

        // Three Wi-Fi saves over two BSSIDs leave two records, and the later save for aa:01 wins.
        assertEquals(2, new JSONArray(store.getWifiRecords()).length());
        assertEquals("second12", store.getWifiField("aa:01", "password"));
        assertEquals(1, new JSONArray(store.getNsRecords()).length());
        assertEquals("two", store.findNsField("00:01", "password"));
    }

    @Test
    public void lookupsOnEmptyMissingAndPresentRecords() {
        // With nothing stored, getWifiField and findNsField give null while getNsField gives "-1".
        assertNull(store.getWifiField("aa:01", "password"));
        assertEquals("-1", store.getNsField("00:01", "encryption"));
        assertNull(store.findNsField("00:01", "password"));

        // Records with no fields must behave like no records at all.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("NS_RECORD_WIFI", "[{}]").putString("NS_RECORD_NS", "[{}]").commit();
        assertNull(store.getWifiField("aa:01", "password"));
        assertEquals("-1", store.getNsField("00:01", "encryption"));
        assertNull(store.findNsField("00:01", "password"));

        store.saveWifiRecord("Home", "aa:01", "WPA2", "secret12");
        store.saveNsRecord("Hall", "1", "00:01", "pw");
        // Only the new record appears, so the [{}] written earlier does not survive the save;
        // fields come in the order ssid, bssid, encryption, password.
        assertEquals("[{\"ssid\":\"Home\",\"bssid\":\"aa:01\",\"encryption\":\"WPA2\",\"password\":\"secret12\"}]",
                store.getWifiRecords());
        // Once records exist, an unknown key gives "" rather than null or "-1".
        assertEquals("", store.getWifiField("aa:02", "password"));
        assertEquals("", store.getNsField("00:02", "encryption"));
        assertEquals("", store.findNsField("00:02", "password"));
        assertEquals("WPA2", store.getWifiField("aa:01", "encryption"));
        assertEquals("1", store.getNsField("00:01", "encryption"));
        assertEquals("pw", store.findNsField("00:01", "password"));
    }
}
