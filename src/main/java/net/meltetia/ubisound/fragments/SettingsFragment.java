/*
 * Shows the settings list, keeps each row's value text in step with the default shared
 * preferences, and opens the dialog that edits each setting. All row touches go to one listener
 * that tints the row and, on release, asks an inner handler to act on the row's id. Dialogs that
 * change a value call refreshValues when they close, while a reset or a language change detaches
 * and reattaches the fragment to rebuild its views. Screen lock is kept both as a preference and
 * as the window's keep-screen-on flag. Scroll positions are restored from the arguments and
 * reported to the host through Flexible.
 */
package net.meltetia.ubisound.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.dialogs.AmplificationDialog;
import net.meltetia.ubisound.dialogs.DisplayDialog;
import net.meltetia.ubisound.dialogs.LanguageDialog;
import net.meltetia.ubisound.dialogs.ResetDialog;
import net.meltetia.ubisound.dialogs.ThemeDialog;
import net.meltetia.ubisound.fragments.api.Flexible;
import net.meltetia.ubisound.fragments.api.ObservableScrollFragment;

public class SettingsFragment extends ObservableScrollFragment<ObservableScrollView> {

    /**
     * Lets listeners, where "this" is the anonymous class, reach the fragment. It is assigned at
     * the start of onCreateView().
     */
    SettingsFragment self;
    RelativeLayout displayRow;
    RelativeLayout screenLockRow;
    RelativeLayout themeRow;
    RelativeLayout amplificationRow;
    RelativeLayout languageRow;
    TextView displayValue;
    TextView themeValue;
    TextView amplificationValue;
    TextView languageValue;
    Switch screenLockSwitch;
    ImageButton resetButton;
    /**
     * Row background colors for the pressed and normal states. They are set in initState, so both
     * are 0 until onCreateView has run.
     */
    int pressedColor;
    int normalColor;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Returns true for every event, so the rows never receive ordinary click events and the action
     * fires here on ACTION_UP instead. DOWN tints the row, CANCEL and UP restore it, and other
     * actions such as MOVE change nothing, so a release still acts even if the finger moved.
     */
    View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(pressedColor);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundColor(normalColor);
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(normalColor);
                // A new handler is built for each release. It reads the preferences again and
                // opens the dialog that matches the row's view id.
                SettingsActionHandler handler = new SettingsActionHandler(getContext());
                handler.handleRowClick(v.getId());
            }
            return true;
        }
    };

    /**
     * Must run before anything reads prefs or editor, since refreshValues, the switch listener and
     * the reset dialog all use them.
     */
    private void initState() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();

        pressedColor = Color.parseColor("#D3D3D3");
        normalColor = Color.parseColor("#fffafafa");
    }

    /**
     * Reapplies every stored setting to the screen: first the keep-screen-on flag and the switch,
     * then each value text, taken from a string array indexed by the stored integer. When a key is
     * missing the defaults are display 1, theme 0, amplification 1 and language 0; e.g. a stored
     * setting_theme of 3 shows the fourth entry of the theme array. A stored index past the end of
     * an array throws ArrayIndexOutOfBoundsException.
     */
    private void refreshValues() {
        boolean screenLock = prefs.getBoolean("setting_screenlock", false);
        if(screenLock) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        displayValue.setText(getResources().getStringArray(R.array.display)[prefs.getInt("setting_display", 1)]);
        screenLockSwitch.clearAnimation();
        // setChecked fires the switch listener only if the state changes. In that case the
        // listener writes the same preference and window flag again.
        screenLockSwitch.setChecked(screenLock);

        themeValue.setText(getResources().getStringArray(R.array.theme)[prefs.getInt("setting_theme", 0)]);
        amplificationValue.setText(getResources().getStringArray(R.array.amplification)[prefs.getInt("setting_amp", 1)]);
        languageValue.setText(getResources().getStringArray(R.array.language)[prefs.getInt("setting_language", 0)]);
    }

    private void bindViews(View view) {
        displayRow = (RelativeLayout) view.findViewById(R.id.rlDisplayType);
        screenLockRow = (RelativeLayout) view.findViewById(R.id.rlScreenLock);
        themeRow = (RelativeLayout) view.findViewById(R.id.rlTheme);
        amplificationRow = (RelativeLayout) view.findViewById(R.id.rlAmplification);
        languageRow = (RelativeLayout) view.findViewById(R.id.rlLanguage);

        displayRow.setOnTouchListener(rowTouchListener);
        screenLockRow.setOnTouchListener(rowTouchListener);
        themeRow.setOnTouchListener(rowTouchListener);
        amplificationRow.setOnTouchListener(rowTouchListener);
        languageRow.setOnTouchListener(rowTouchListener);

        displayValue = (TextView) view.findViewById(R.id.tvDisplayType);
        screenLockSwitch = (Switch) view.findViewById(R.id.swcScreenLock);
        // Every toggle, whether by touch or by performClick from the screen-lock row, commits the
        // new state and applies or clears the keep-screen-on flag at once.
        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the state the switch already has does not notify again, so this line
                // causes no loop.
                screenLockSwitch.setChecked(isChecked);
                editor.putBoolean("setting_screenlock", isChecked);
                editor.commit();
                if(isChecked) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        themeValue = (TextView) view.findViewById(R.id.tvTheme);
        amplificationValue = (TextView) view.findViewById(R.id.tvAmplification);
        languageValue = (TextView) view.findViewById(R.id.tvLanguage);

        resetButton = (ImageButton) view.findViewById(R.id.ibReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ResetDialog reset = new ResetDialog(getContext());
                reset.requestWindowFeature(Window.FEATURE_NO_TITLE);
                reset.setCanceledOnTouchOutside(false);
                // Runs after both OK and Cancel, since cancel also dismisses, and isReset tells
                // the two apart. After a reset the fragment is detached and reattached to rebuild
                // its views. An AMP_CHANGED broadcast is sent so receivers can pick up the reset
                // amplification, and refreshValues applies the reset screen-lock state and texts.
                reset.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (reset.isReset()) {
                            getFragmentManager().beginTransaction().detach(self).attach(self).commit();
                            getContext().sendBroadcast(new Intent("net.meltetia.nscore.AMP_CHANGED"));
                            refreshValues();
                        }

                    }
                });
                reset.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = this;

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        scrollView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_root));

        Bundle args = getArguments();
        if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
            // The restored offset is applied only after the first layout, once the content has a
            // height. The flexible space is reported at once with the same value.
            ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
            updateFlexibleSpace(scrollY, view);
        } else {
            updateFlexibleSpace(0, view);
        }
        scrollView.setScrollViewCallbacks(this);

        // bindViews only attaches listeners. initState, which they depend on, runs right after it
        // and before any of them can fire, and refreshValues waits until onResume.
        bindViews(view);
        initState();

        return view;
    }

    @Override
    protected void updateFlexibleSpace(int scrollY, View rootView) {
        ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        // The host activity must implement Flexible. When the fragment has no activity the report
        // is skipped.
        Flexible callbacks = (Flexible) getActivity();
        if (callbacks != null) {
            callbacks.onFlexibleScroll(scrollY, scrollView);
        }
    }

    @Override
    protected void applyScrollY(int scrollY) {
        // Scrolls the view and then reports the same offset, so the host's header also follows
        // scrolls made from code.
        getScrollable().scrollVerticallyTo(scrollY);
        updateFlexibleSpace(scrollY, getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshValues needs both the bound views and prefs, so it must only run after
        // onCreateView() has completed.
        refreshValues();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Turns a row id into that row's action. As an inner class it can call the fragment's
     * refreshValues and reach self and screenLockSwitch. An id that matches no row does nothing.
     */
    class SettingsActionHandler {
        Context context;
        SharedPreferences prefs;

        public SettingsActionHandler(Context context) {
            this.context = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        public void handleRowClick(int id) {
            switch(id) {
                case R.id.rlDisplayType: {
                    final DisplayDialog displayDialog = new DisplayDialog(context);
                    displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    displayDialog.setCanceledOnTouchOutside(false);
                    displayDialog.show();
                    // The dismiss listener rereads the preferences, so any value the dialog stored
                    // shows up in the row.
                    displayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            refreshValues();
                        }
                    });
                    break;
                }
                case R.id.rlScreenLock: {
                    // Toggling through the switch runs its change listener, which saves and
                    // applies the new screen-lock state.
                    screenLockSwitch.performClick();
                    break;
                }
                case R.id.rlTheme: {
                    final ThemeDialog themeDialog = new ThemeDialog(context);
                    themeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    themeDialog.setCanceledOnTouchOutside(false);
                    themeDialog.show();
                    themeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            refreshValues();
                        }
                    });
                    break;
                }
                case R.id.rlAmplification: {
                    final AmplificationDialog ampDialog = new AmplificationDialog(context);
                    ampDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ampDialog.setCanceledOnTouchOutside(false);
                    ampDialog.show();
                    ampDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshValues();
                        }
                    });
                    // Each amplification change sends an AMP_CHANGED broadcast through the
                    // handler's context. The texts are refreshed only when the dialog closes.
                    ampDialog.setOnAmpChangedListener(new AmplificationDialog.OnAmpChangedListener() {
                        @Override
                        public void onAmpChanged(int newGain) {
                            context.sendBroadcast(new Intent("net.meltetia.nscore.AMP_CHANGED"));
                        }
                    });
                    break;
                }
                case R.id.rlLanguage: {
                    final LanguageDialog langDialog = new LanguageDialog(context);
                    langDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    langDialog.setCanceledOnTouchOutside(false);
                    langDialog.show();
                    langDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // self is assigned in onCreateView, so it is null only if that never
                            // ran. When the language changed, detaching and reattaching the
                            // fragment rebuilds its views, so their text is loaded again from
                            // resources.
                            if (self != null) {
                                if (langDialog.isLanguageChanged()) {
                                    getFragmentManager().beginTransaction().detach(self).attach(self).commit();
                                }
                            }
                        }
                    });
                    break;
                }
            }
        }
    }
}
