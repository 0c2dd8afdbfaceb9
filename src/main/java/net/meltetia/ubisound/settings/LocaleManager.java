/*
 * Maps the device language to the app's language index and applies a language to a context's
 * resources. The index convention is 0 for English, 1 for Korean and 2 for Chinese.
 * applySavedLanguage reads the stored index, falling back to the device's, applies the matching
 * locale and writes the index back so later reads find it.
 */
package net.meltetia.ubisound.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;

    public int currentLanguageIndex() {
        Locale current = Locale.getDefault();
        int index = 0;
        switch(current.getLanguage()) {
            case "ko":
                index = 1;
                break;
            case "zh_rcn":
                index = 2;
                break;
            case "zh_CN":
                index = 2;
                break;
            case "zh":
                index = 2;
                break;
            default:
                index = 0;
        }
        return index;
    }

    public void applySavedLanguage(Context context) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();
        // With no stored value the device language decides; e.g. a Korean default locale gives 1
        // and sets ko.
        int savedLanguage = prefs.getInt("setting_language", currentLanguageIndex());

        if(savedLanguage == 1) {
            setLocale("ko", this.context);
        } else if(savedLanguage == 2) {
            setLocale("zh_rcn", this.context);
        } else {
            setLocale("en", this.context);
        }

        editor.putInt("setting_language", savedLanguage);
        editor.commit();
    }

    public void setLocale(String lang, Context context) {
        Locale myLocale;

        // All three Chinese codes map to Locale.SIMPLIFIED_CHINESE. Any other code becomes a
        // Locale with only a language.
        if(lang.equals("zh_rcn") || lang.equals("zh_CN") || lang.equals("zh")) {
            myLocale = Locale.SIMPLIFIED_CHINESE;
        } else {
            myLocale = new Locale(lang);
        }

        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
