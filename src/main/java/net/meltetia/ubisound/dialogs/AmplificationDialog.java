/*
 * Lets the user pick one of three amplification levels with a swipe selector, previewing each with
 * an icon, and stores the choice as the integer preference "setting_amp" in the default shared
 * preferences. onCreate sets the layout and a full-width transparent window, then runs bindViews,
 * loadPrefs and setupSelector in that order. The OK handler built in bindViews uses prefs and
 * editor, which are assigned later by loadPrefs but before any click can arrive. Swiping only
 * swaps the preview icon; the value is written and the listener told only when OK is pressed.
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

public class AmplificationDialog extends Dialog {

  Context context;
  /**
   * A no-op default, so the OK handler can call onAmpChanged without a null check when no caller
   * has registered a listener.
   */
  OnAmpChangedListener listener = new OnAmpChangedListener() {
    @Override
    public void onAmpChanged(int value) {

    }
  };

  /**
   * Assigned to this in onCreate so the anonymous click handler can dismiss the dialog.
   */
  AmplificationDialog self;

  ImageView icon;
  Button okButton;
  SwipeSelector ampSelector;

  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  public interface OnAmpChangedListener {
    void onAmpChanged(int amp);
  }

  private void bindViews() {
    icon = (ImageView) this.findViewById(R.id.iv_AmpImage);
    ampSelector = (SwipeSelector) this.findViewById(R.id.ss_Amp);
    okButton = (Button) this.findViewById(R.id.btn_AmpOK);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The item value is the mode index 0, 1 or 2 given in setupSelector.
        int newMode = (Integer) ampSelector.getSelectedItem().value;
        // Default 1 matches setupSelector's default, so confirming the middle item on first run
        // counts as unchanged.
        int oldMode = prefs.getInt("setting_amp", 1);

        editor.putInt("setting_amp", newMode);
        editor.commit();

        // The listener fires only on a real change: stored 1 and chosen 1 saves but sends nothing,
        // while chosen 2 calls onAmpChanged(2).
        if (newMode != oldMode)
          listener.onAmpChanged(newMode);

        self.dismiss();
      }
    });
  }

  /**
   * Modes outside 0 to 2 leave the current image unchanged.
   */
  private void showIcon(int mode) {
    switch (mode) {
      case 0:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.amp_quiet));
        break;
      case 1:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.amp_normal));
        break;
      case 2:
        icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.amp_loud));
        break;
    }
  }

  private void loadPrefs() {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    editor = prefs.edit();
  }

  private void setupSelector() {

    Resources res = getContext().getResources();
    String[] ampModes = res.getStringArray(R.array.amplification);

    // Each item's value equals its index, so selectItemAt(currentMode) below picks the item
    // holding the stored mode; the amplification array needs at least three entries.
    ampSelector.setItems(
        new SwipeItem(0, ampModes[0], ""),
        new SwipeItem(1, ampModes[1], ""),
        new SwipeItem(2, ampModes[2], "")
    );

    // With nothing stored yet, 1 selects the middle item and its icon.
    int currentMode = prefs.getInt("setting_amp", 1);
    ampSelector.selectItemAt(currentMode);
    showIcon(currentMode);

    ampSelector.setOnItemSelectedListener(new OnSwipeItemSelectedListener() {
      @Override
      public void onItemSelected(SwipeItem selectedItem) {
        int newMode = (Integer) ampSelector.getSelectedItem().value;
        showIcon(newMode);
      }
    });
  }

  public AmplificationDialog(Context context) {
    super(context);

    this.context = context;
  }

  public void setOnAmpChangedListener(OnAmpChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void dismiss() {
    super.dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.dialog_setting_amplification);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    self = this;

    bindViews();
    loadPrefs();
    setupSelector();
  }
}
