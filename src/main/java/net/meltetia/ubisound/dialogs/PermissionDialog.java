/*
 * Shows a full-width dialog with a subtitle and body rendered from HTML string resources, plus one
 * OK button that dismisses it. onCreate sets the layout and window before bindViews, because the
 * views exist only after setContentView.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetia.ubisound.R;

public class PermissionDialog extends Dialog {

	TextView contentView;

	Button okButton;

	Context context;

	public PermissionDialog(Context context) {
		super(context);

		this.context = context;
	}

	private void bindViews() {

		contentView = (TextView) findViewById(R.id.tvPermissionContent);
		okButton = (Button) findViewById(R.id.btn_PermissionOK);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView subtitle = (TextView) findViewById(R.id.tv_askpermissiondialog_subtitle);
		// Html.fromHtml turns the markup into styled text, and LinkMovementMethod makes any links
		// in it respond to taps.
		subtitle.setText(Html.fromHtml(context
				.getString(R.string.permission_subtitle)));
		subtitle.setMovementMethod(LinkMovementMethod.getInstance());

		contentView.setText(Html.fromHtml(context
				.getString(R.string.permission_content)));
		contentView.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_ask_permission_request);
		// A transparent window background lets the layout's own drawable set the dialog's visible
		// shape.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		bindViews();
	}
}
