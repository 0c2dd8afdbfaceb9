/*
 * Lets the user pick one of three languages, shown with a flag icon, stores the choice as
 * "setting_language", and on dismissal applies it through LocaleManager. The OK handler records
 * that the user confirmed (changed) and whether the stored value differed (languageChanged), then
 * writes the value and dismisses. The overridden dismiss reads the stored value back and maps it
 * to a locale code. After dismissal, callers can query isLanguageChanged to learn whether the
 * stored language now differs from before.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.roughike.swipeselector.OnSwipeItemSelectedListener;
import com.roughike.swipeselector.SwipeItem;
import com.roughike.swipeselector.SwipeSelector;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.settings.LocaleManager;

public class LanguageDialog extends Dialog {

  Context context;

  ImageView icon;
  Button okButton;
  SwipeSelector selector;

  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  /**
   * Set only by the OK button; closing the dialog any other way leaves it false, so dismiss
   * applies no locale.
   */
  boolean changed = false;
  /**
   * True only when OK saved a value different from the one stored before.
   */
  boolean languageChanged = false;

  private void showFlag(int mode) {
    switch (mode) {
      case 0:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lang_us));
        break;
      case 1:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lang_ko));
        break;
      case 2:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.lang_cn));
        break;
    }
  }

  private void bindViews() {
    icon = (ImageView) this.findViewById(R.id.iv_LanguageImage);
    selector = (SwipeSelector) this.findViewById(R.id.ss_Language);
    okButton = (Button) this.findViewById(R.id.btn_LanguageOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        changed = true;

        int newMode = (Integer) selector.getSelectedItem().value;
        // Default 0 matches setupSelector's default, so confirming the first item on first run
        // counts as unchanged.
        int oldMode = prefs.getInt("setting_language", 0);

        if(newMode != oldMode)
          languageChanged = true;

        editor.putInt("setting_language", newMode);
        // The value is committed before dismiss so that dismiss reads the new language back from
        // prefs.
        editor.commit();

        // Runs the overridden dismiss below, which applies the locale for the value just
        // committed.
        dismiss();
      }
    });
  }

  private void loadPrefs() {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    editor = prefs.edit();
  }

  private void setupSelector() {

    Resources res = getContext().getResources();
    String[] languages = res.getStringArray(R.array.language);

    selector.setItems(
        new SwipeItem(0, languages[0], ""),
        new SwipeItem(1, languages[1], ""),
        new SwipeItem(2, languages[2], "")
    );

    // With nothing stored, 0 selects the first item; values equal indexes, so the mode is passed
    // to selectItemAt as is.
    int currentMode = prefs.getInt("setting_language", 0);
    selector.selectItemAt(currentMode);
    showFlag(currentMode);

    selector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
      @Override
      public void onItemSelected(SwipeItem selectedItem) {
        int newMode = (Integer) selector.getSelectedItem().value;
        showFlag(newMode);
      }
    });
  }

  public boolean isLanguageChanged() {
    return languageChanged;
  }

  public LanguageDialog(Context context) {
    super(context);

    this.context = context;
  }

  @Override
  public void dismiss() {
    super.dismiss();

    LocaleManager localeManager = new LocaleManager();
    // The locale is set after every OK press, even when the language is unchanged. For example,
    // stored 2 gives "zh_rcn", and any value other than 1 or 2 falls through to "en".
    if(changed) {
      int langMode = prefs.getInt("setting_language", 0);
      if (langMode == 1) {
        localeManager.setLocale("ko", context);
      }
      else if(langMode == 2) {
        localeManager.setLocale("zh_rcn", context);
      }
      else {
        localeManager.setLocale("en", context);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.dialog_setting_language);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    bindViews();
    loadPrefs();
    setupSelector();
  }
}
