/*
 * Joins and lists Wi-Fi networks through the system WifiManager, which the constructor fetches so
 * every other method can use it. connect first removes saved profiles for the SSID and adds a
 * fresh profile built from an encryption label. It then finds that profile again by its quoted
 * SSID to enable it and reconnect. getScanResults turns scan results into JSON objects, sorted by
 * SSID, whose encryption label uses the same strings connect accepts. logSupplicantState only
 * writes log lines for a supplicant state the caller passes in.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the system WifiManager to scan nearby access points, add and join networks, and log
 * supplicant states. The ssid, bssid, capabilities and password fields are filled only by
 * setNetworkInfo.
 */
public class WifiController{
    Context context;
    /**
     * Assigned only in initialize; every method that talks to the radio goes through it, so
     * initialize must have run before any of them.
     */
    WifiManager wifiManager;
    JSONObject json;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    public final int version = 1;
    public String ssid, bssid, capabilities, password;
    private String ouiPrefix = "00:01:d3";

    public WifiController(Context context) {
        super();
        this.context = context;
        initialize();
    }

    /**
     * Takes the bare SSID and compares it with each saved profile's SSID field, which holds the
     * name wrapped in double quotes, so MyAP matches the stored "MyAP". Every match is removed,
     * and the configuration is saved after each removal. A null list or a profile without an SSID
     * is skipped.
     */
    private void removeSavedNetwork(String ssid) {
        List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
        if (networkList != null) {
            Iterator<WifiConfiguration> iterator = networkList.iterator();
            WifiConfiguration wifiConfiguration;
            while (iterator.hasNext()){
                wifiConfiguration = iterator.next();
                if(wifiConfiguration.SSID == null) continue;
                if(wifiConfiguration.SSID.equals("\"".concat(ssid).concat("\""))){
                    Log.d("N-Sound/WiFi", "저장된 AP 삭제 : " + wifiConfiguration.SSID);
                    wifiManager.removeNetwork(wifiConfiguration.networkId);
                    wifiManager.saveConfiguration();
                }
            }
        }
    }

    /**
     * Called only from the constructor; sets up the default preferences with an editor, an empty
     * JSON object and the WifiManager system service.
     */
    private void initialize(){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        json = new JSONObject();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager(){
        return wifiManager;
    }

    /**
     * The supplicant error extra defaults to -1 when the intent lacks it, so only an explicit
     * authentication error takes the first branch, and then the state argument is not logged at
     * all. Otherwise the state alone picks one info line; nothing is returned or stored.
     */
    public void logSupplicantState(Intent intent, SupplicantState supplicantState){
        // WiFi 인증단계 로그
        int supplicantError=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
        if(supplicantError == WifiManager.ERROR_AUTHENTICATING){
            Log.i("N-Sound/WiFi", "인증 오류");
        } else {
            switch(supplicantState) {
                case ASSOCIATED:
                    Log.i("N-Sound/WiFi", "ASSOCIATED");
                    break;
                case ASSOCIATING:
                    Log.i("N-Sound/WiFi", "ASSOCIATING");
                    break;
                case AUTHENTICATING:
                    Log.i("N-Sound/WiFi", "Authenticating...");
                    break;
                case COMPLETED:
                    Log.i("N-Sound/WiFi", "연결됨.");
                    break;
                case DISCONNECTED:
                    Log.i("N-Sound/WiFi", "연결안됨.");
                    break;
                case DORMANT:
                    Log.i("N-Sound/WiFi", "DORMANT");
                    break;
                case FOUR_WAY_HANDSHAKE:
                    Log.i("N-Sound/WiFi", "연결 중...");
                    break;
                case GROUP_HANDSHAKE:
                    Log.i("N-Sound/WiFi", "GROUP_HANDSHAKE");
                    break;
                case INACTIVE:
                    Log.i("N-Sound/WiFi", "INACTIVE");
                    break;
                case INTERFACE_DISABLED:
                    Log.i("N-Sound/WiFi", "INTERFACE_DISABLED");
                    break;
                case INVALID:
                    Log.i("N-Sound/WiFi", "INVALID");
                    break;
                case SCANNING:
                    Log.i("N-Sound/WiFi", "스캔 중...");
                    break;
                case UNINITIALIZED:
                    Log.i("N-Sound/WiFi", "UNINITIALIZED");
                    break;
                default:
                    Log.i("N-Sound/WiFi", "Unknown");
            }
        }
    }

    /**
     * Drops any saved profile with this SSID, adds a new one and switches to it. A null encryption
     * throws. Other values, such as "WEP" from getScanResults, which the list refuses before
     * connecting, add a profile with none of these security fields set.
     */
    public void connect(String SSID, String encryption, String password) {
        removeSavedNetwork(SSID);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // Saved profiles keep the SSID in double quotes, so the same quoting is used here, in the
        // lookup below and in removeSavedNetwork.
        wifiConfiguration.SSID = "\"".concat(SSID).concat("\"");
        // The profile is added disabled with priority 40; enableNetwork in the lookup below is
        // what turns it on.
        wifiConfiguration.status = WifiConfiguration.Status.DISABLED;
        wifiConfiguration.priority = 40;
        if(encryption.equals("OPEN")){
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        } else if(encryption.equals("WPA") || encryption.equals("WPA2") || encryption.equals("WPA/WPA2")) {
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.preSharedKey = "\"".concat(password).concat("\"");
        }
        // The network ID returned by addNetwork is not kept, so the profile is found again by its
        // quoted SSID. If the list is null or no saved profile matches, no connection is
        // attempted.
        wifiManager.addNetwork(wifiConfiguration);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            Iterator<WifiConfiguration> iterator = list.iterator();
            while (iterator.hasNext()) {
                WifiConfiguration savedConfiguration = iterator.next();
                if(savedConfiguration.SSID != null && savedConfiguration.SSID.equals("\"" + SSID + "\"")){
                    // Disconnects from the current network and enables the first match with
                    // disableOthers set to true, so the other saved networks are disabled, then
                    // reconnects; break stops after that first match.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(savedConfiguration.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }
    }

    public void setNetworkInfo(String ssid, String bssid, String capabilities, String password) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.password = password;
    }

    /**
     * Passes the flag straight to WifiManager; its boolean result is not returned to the caller.
     */
    public void setWifiEnabled(boolean enabled) {
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Builds one JSON object per scan result with ssid, bssid, encryption and level, skipping
     * results whose SSID is empty, and returns them in a new array sorted by SSID. A JSONException
     * drops only that one result. Several access points that share an SSID stay as separate
     * entries, each with its own bssid.
     */
    public JSONArray getScanResults() {
        JSONObject jsonObject;
        JSONArray tempJsonArray = new JSONArray();
        List<ScanResult> results =  wifiManager.getScanResults();
        for (ScanResult result : results) {
            try {
                if(!result.SSID.equals("")) {
                    jsonObject = new JSONObject();
                    jsonObject.put("ssid", result.SSID);
                    jsonObject.put("bssid", result.BSSID);
                    // Classifies by capability substrings. For example, "[WPA-PSK-CCMP][ESS]"
                    // gives WPA, "[WPA2-PSK-CCMP][ESS]" gives WPA2, a string with both tags gives
                    // WPA/WPA2, "[WEP][ESS]" gives WEP, and "[ESS]" alone stays OPEN. The WPA tags
                    // are checked before WEP.
                    final boolean wpa = result.capabilities.contains("[WPA-") && !result.capabilities.contains("[WPA2-");
                    final boolean wpa2 = !result.capabilities.contains("[WPA-") && result.capabilities.contains("[WPA2-");
                    final boolean wpaWpa2 = result.capabilities.contains("[WPA-") && result.capabilities.contains("[WPA2-");
                    final boolean wep = result.capabilities.contains("[WEP]");
                    String encryption = "OPEN";
                    if (wpa) {
                        encryption = "WPA";
                    } else if (wpa2) {
                        encryption = "WPA2";
                    } else if (wpaWpa2) {
                        encryption = "WPA/WPA2";
                    } else if (wep) {
                        encryption = "WEP";
                    }
                    jsonObject.put("encryption", encryption);
                    // ScanResult reports level as signal strength in dBm, so -55 is stronger than
                    // -80; it plays no part in the ordering.
                    jsonObject.put("level", result.level);
                    tempJsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray jsonArray = new JSONArray();
        // JSONArray has no sort method, so the entries go through a List, are sorted there and are
        // then copied into a fresh array.
        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < tempJsonArray.length(); i++) {
            try {
                jsonValues.add(tempJsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Orders by String.compareTo on ssid, which compares UTF-16 code values and so is
        // case-sensitive: "Zeta" sorts before "alpha" because 'Z' (90) is below 'a' (97).
        // Collections.sort is stable, so entries with equal SSIDs keep their scan order.
        Collections.sort( jsonValues, new Comparator() {
            public int compareSsid(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                try {
                    valA = (String) a.get("ssid");
                    valB = (String) b.get("ssid");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                return valA.compareTo(valB);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareSsid((JSONObject) o1, (JSONObject) o2);
            }
        });

        for (int i = 0; i < tempJsonArray.length(); i++) {
            jsonArray.put(jsonValues.get(i));
        }

        return jsonArray;
    }
}
