/*
 * Keeps two lists of saved connection records, one keyed by bssid and one by mac, each stored as a
 * JSON array string under its own key in the default SharedPreferences. Save methods parse the
 * stored array, drop any record with the same key, append the new record and commit the whole
 * string back. Lookup methods parse the same string and return one field of the matching record.
 * An empty string or "[{}]" counts as no records.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordStore {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    Context context;

    public RecordStore(Context context){
        this.context = context;
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
    }

    /**
     * Returns a new array without the element at pos; entries that are not JSON objects are
     * skipped first, so pos indexes the list of objects.
     */
    private static JSONArray removeRecordAt(int pos, JSONArray jsonArr) {
        int jsonLen = jsonArr.length();
        ArrayList<JSONObject> jsonList = new ArrayList<>(jsonLen);
        for (int i = 0; i < jsonLen; i++) {
            JSONObject json = jsonArr.optJSONObject(i);
            if (null != json)
                jsonList.add(json);
        }

        jsonList.remove(pos);

        JSONArray ret = new JSONArray();
        for (JSONObject json : jsonList)
            ret.put(json);

        return ret;
    }

    // Wi-Fi Record
    public String getWifiRecords() {
        return preferences == null ? "" : preferences.getString("NS_RECORD_WIFI", "");
    }

    /**
     * Returns null when nothing is stored and "" when no record matches; with duplicates the last
     * match wins. A JSONException, such as a missing key, is printed and whatever was found before
     * it is returned.
     */
    public String getWifiField(String bssid, String key) {
        if (getWifiRecords().equals("") || getWifiRecords().equals("[{}]")) {
            return null;
        }
        else {
            String ret = "";

            try {
                JSONArray jArray = new JSONArray(getWifiRecords());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    if (bssid.equals(json.getString("bssid"))) {
                        ret = json.getString(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Replaces by bssid and appends at the end, so saving B into [A, B, C] gives [A, C, B]. The
     * record is kept as given, password included, and commit() writes synchronously.
     */
    public void saveWifiRecord(String ssid, String bssid, String encryption, String pw) {
        try {
            JSONArray jArray;

            if (getWifiRecords().equals("") ||
                    getWifiRecords().equals("[{}]")) {
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getWifiRecords());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    if (bssid.equals(json.getString("bssid"))) {
                        jArray = removeRecordAt(i,jArray);
                    }
                }
            }

            JSONObject json = new JSONObject();
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            json.put("encryption", encryption);
            json.put("password", pw);

            jArray.put(json);

            Log.d("N-Sound/NSRecord", "put JSON Record Wi-Fi : " + bssid);

            editor.putString("NS_RECORD_WIFI", jArray.toString());
            editor.commit();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    // N-Sound Record
    public String getNsRecords() {
        return preferences == null ? "" : preferences.getString("NS_RECORD_NS", "");
    }

    /**
     * Same lookup by mac as getWifiField, except an empty store yields "-1" instead of null.
     */
    public String getNsField(String mac, String key) {
        if (getNsRecords().equals("") || getNsRecords().equals("[{}]")) {
            return "-1";
        }
        else {
            String ret = "";

            try {
                JSONArray jArray = new JSONArray(getNsRecords());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    if (mac.equals(json.getString("mac"))) {
                        ret = json.getString(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Same replace-then-append as saveWifiRecord, keyed by mac.
     */
    public void saveNsRecord(String name, String encryption, String mac, String pw) {
        try {
            JSONArray jArray;

            if (getNsRecords().equals("") ||
                    getNsRecords().equals("[{}]")) {
                jArray = new JSONArray();
            } else {
                jArray = new JSONArray(getNsRecords());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    if (mac.equals(json.getString("mac"))) {
                        jArray = removeRecordAt(i,jArray);
                    }
                }
            }

            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("mac", mac);
            json.put("encryption", encryption);
            json.put("password", pw);

            jArray.put(json);

            Log.d("N-Sound/NSRecord", "put JSON Record N-Sound : " + mac);

            editor.putString("NS_RECORD_NS", jArray.toString());
            editor.commit();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as getNsField except an empty store yields null rather than "-1".
     */
    public String findNsField(String mac, String key) {
        if (getNsRecords().equals("") || getNsRecords().equals("[{}]")) {
            return null;
        }
        else {
            String ret = "";

            try {
                JSONArray jArray = new JSONArray(getNsRecords());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    if (mac.equals(json.getString("mac"))) {
                        ret = json.getString(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
    }
}
