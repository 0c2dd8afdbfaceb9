/*
 * Asks for a Wi-Fi password in a themed dialog that WifiListDialog opens and then reads in its
 * dismiss listener through isConfirmed and getPassword. onCreate lays out the window, opens the
 * default preferences and their editor, then binds the views before applying the theme, since
 * applyTheme touches both. OK sets confirmed to true and Cancel sets it to false. The visibility
 * checkbox stores its state under setting_askPW_visibility, so the next dialog opens the same way.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetia.ubisound.R;

public class WifiPasswordDialog extends Dialog {

	LinearLayout layout;
	TextView titleView;
	EditText passwordField;
	CheckBox visibilityBox;

	Button okButton;
	Button cancelButton;

	/**
	 * False until OK is pressed; Cancel or a back press leaves it false.
	 */
	boolean confirmed = false;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	Context context;

	/**
	 * Views and preferences stay null until onCreate, so getPassword needs the dialog to have been
	 * shown.
	 */
	public WifiPasswordDialog(Context context) {
		super(context);

		this.context = context;
	}

	private void bindViews() {

		layout = (LinearLayout) findViewById(R.id.llAlertDialog);
		titleView = (TextView) findViewById(R.id.tv_edittextdialog_title);

		// Uses the same password layout as NsPasswordDialog but with a Wi-Fi title.
		titleView.setText(R.string.dialog_select_wifi);
		passwordField = (EditText) findViewById(R.id.etPassword);

		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Eight characters is the shortest WPA passphrase, so OK is enabled only from there.
				okButton.setEnabled(passwordField.length() >= 8);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		okButton = (Button) findViewById(R.id.btn_edittextdialog_ok);
		// Starts disabled because the field is empty; seven typed characters still leave it off
		// and the eighth enables it.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				confirmed = true;
			}
		});

		cancelButton = (Button) findViewById(R.id.btn_edittextdialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() also runs the dismiss listener, where WifiListDialog sees confirmed as
				// false and does not connect.
				cancel();
				confirmed = false;
			}
		});

		visibilityBox = (CheckBox) findViewById(R.id.cbVisibility);
		visibilityBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					passwordField
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				else
					passwordField
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());

				// applyTheme's setChecked also reaches this listener when the saved value is true,
				// which writes that same value back.
				editor.putBoolean("setting_askPW_visibility", isChecked);
				editor.commit(); // 값이 변경될 때만 저장
			}
		});

	}

	private void applyTheme() {

		// Themes 1 and 3 get the dark drawable and text colour, and 0 and 2 get the light ones;
		// other values keep the layout defaults.
		int theme = prefs.getInt("setting_theme", 0);
		if (theme == 1 || theme == 3) {
			layout.setBackgroundResource(R.drawable.rounded_dialog_black);
			titleView.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
			passwordField.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
			visibilityBox.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
		} else if (theme == 0 || theme == 2) {
			layout.setBackgroundResource(R.drawable.rounded_dialog_white);
			titleView.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
			passwordField.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
			visibilityBox.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
		}

		visibilityBox.setChecked(prefs.getBoolean("setting_askPW_visibility",
				false));
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_ask_passwd);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// Opened before bindViews because the checkbox listener writes through editor.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		bindViews();
		applyTheme();
	}
}
