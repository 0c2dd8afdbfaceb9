/*
 * Lets the user choose between two display modes with a swipe selector, previewing each with an
 * icon, and saves the choice as the integer preference "setting_display" when OK is pressed.
 * onCreate sets the layout and a full-width transparent window, then binds views, loads
 * preferences and fills the selector, in that order, because setupSelector reads prefs. No
 * listener is notified, so the new value is available only through the preferences.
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

public class DisplayDialog extends Dialog {

  Context context;

  ImageView icon;
  Button okButton;
  SwipeSelector selector;

  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  private void bindViews() {
    icon = (ImageView) this.findViewById(R.id.iv_DisplayImage);
    selector = (SwipeSelector) this.findViewById(R.id.ss_Display);
    okButton = (Button) this.findViewById(R.id.btn_DisplayOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The value is 0 or 1 as set in setupSelector, and it is written even when it equals the
        // stored one.
        int newMode = (Integer) selector.getSelectedItem().value;

        editor.putInt("setting_display", newMode);
        editor.commit();
        
        dismiss();
      }
    });
  }

  /**
   * Values other than 0 and 1 leave the current image unchanged.
   */
  private void showIcon(int mode) {
    switch (mode) {
      case 0:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.display_normal));
        break;
      case 1:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.display_ad));
        break;
    }
  }

  private void loadPrefs() {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    editor = prefs.edit();
  }

  private void setupSelector() {

    Resources res = getContext().getResources();
    String[] modes = res.getStringArray(R.array.display);

    // Values match their indexes, so the stored mode can be passed straight to selectItemAt; the
    // display array needs at least two entries.
    selector.setItems(
        new SwipeItem(0, modes[0], ""),
        new SwipeItem(1, modes[1], "")
    );

    // With nothing stored, the default 1 selects the second item on first run.
    int currentMode = prefs.getInt("setting_display", 1);
    selector.selectItemAt(currentMode);
    showIcon(currentMode);

    // Swiping only updates the preview; nothing is saved until OK.
    selector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
      @Override
      public void onItemSelected(SwipeItem selectedItem) {
        int newMode = (Integer) selector.getSelectedItem().value;
        showIcon(newMode);
      }
    });
  }

  public DisplayDialog(Context context) {
    super(context);

    this.context = context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.dialog_setting_display);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    bindViews();
    loadPrefs();
    setupSelector();
  }
}
