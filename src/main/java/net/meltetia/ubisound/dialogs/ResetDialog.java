/*
 * Asks the user to confirm restoring settings to their defaults. On OK it writes default display,
 * screen lock, theme and amplification values to the default shared preferences, and it stores and
 * applies a language index taken from the device locale. It then commits and sets a flag that the
 * caller reads through isReset once the dialog closes. Cancel leaves the preferences alone. The
 * editor is created in onCreate before bindViews, so the button handlers can rely on it.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.settings.LocaleManager;

public class ResetDialog extends Dialog {

    Context context;
    LinearLayout layout;
    TextView title;

    Button okButton;
    Button cancelButton;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Read by the caller's dismiss listener. It stays false unless OK was pressed.
     */
    boolean reset = false;

    public ResetDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void bindViews() {
        layout = (LinearLayout) findViewById(R.id.llResetDialog);
        title = (TextView) findViewById(R.id.tv_reset_title);

        okButton = (Button) findViewById(R.id.btn_reset_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                reset = true;
                editor.putInt("setting_display", 1);
                editor.putBoolean("setting_screenlock", false); // ScreenLock
                editor.putInt("setting_theme", 0); // Default Theme
                editor.putInt("setting_amp", 1);
                LocaleManager localeManager = new LocaleManager();
                // The index comes from the current default locale: 1 for Korean, 2 for Chinese, 0
                // otherwise. The matching locale is then applied to the context's resources; e.g.
                // a Korean device stores 1 and gets locale ko.
                editor.putInt("setting_language", localeManager.currentLanguageIndex());
                if(localeManager.currentLanguageIndex() == 1) {
                    localeManager.setLocale("ko", context);
                } else if(localeManager.currentLanguageIndex() == 2) {
                    localeManager.setLocale("zh_rcn", context);
                } else {
                    localeManager.setLocale("en", context);
                }
                // None of the values above is persisted until this commit, which writes all five
                // together.
                editor.commit();
            }
        });
        cancelButton = (Button) findViewById(R.id.btn_reset_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() also dismisses the dialog, so a caller's dismiss listener still runs,
                // but it sees reset as false.
                cancel();
                reset = false;
            }
        });
    }

    public boolean isReset() {
        return reset;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_reset);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        bindViews();
    }
}
