/*
 * Stores the chosen theme index in the default shared preferences and loads themed mipmap
 * drawables by adding the theme's prefix to a base name. The prefix belongs to each instance: it
 * starts as aw_ and changes only when saveTheme is called on that same instance, so getSavedTheme
 * does not affect it.
 */
package net.meltetia.ubisound.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

public class ThemeManager {

    String iconPrefix = "aw_";
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ThemeManager(Context context) {
        this.context = context;
    }

    private String getIconPrefix() {
        return this.iconPrefix;
    }

    /**
     * Indices 0 to 3 give aw_, ab_, bw_ and bb_, and any other value falls back to aw_.
     */
    private void updatePrefix(int themeIndex) {
        switch (themeIndex) {
            case 0:
                this.iconPrefix = "aw_";
                break;
            case 1:
                this.iconPrefix = "ab_";
                break;
            case 2:
                this.iconPrefix = "bw_";
                break;
            case 3:
                this.iconPrefix = "bb_";
                break;
            default:
                this.iconPrefix = "aw_";
        }
    }

    public int getSavedTheme() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("setting_theme", 0);
    }

    public Drawable loadThemeDrawable(String name) {
        String drawableName = getIconPrefix().concat(name);
        // E.g. after saveTheme(3), the name play looks up bb_play. getIdentifier returns 0 when no
        // such resource exists.
        int resourceId = context.getResources().getIdentifier(drawableName, "mipmap", context.getPackageName());
        return context.getResources().getDrawable(resourceId);
    }

    public void saveTheme(int themeIndex) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        editor.putInt("setting_theme", themeIndex);
        editor.commit();
        updatePrefix(themeIndex);
    }
}
