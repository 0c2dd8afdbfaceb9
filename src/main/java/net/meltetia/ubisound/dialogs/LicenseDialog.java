/*
 * Shows a full-width dialog with an HTML string resource whose links can be tapped, and its OK
 * button closes it. onCreate sets the layout and window shape before bindViews, because
 * findViewById only finds views after setContentView.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.meltetia.ubisound.R;

public class LicenseDialog extends Dialog {

    Context context;

    TextView content;

    Button okButton;

    public LicenseDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void bindViews() {
        content = (TextView) findViewById(R.id.tvOSLContent);

        okButton = (Button) findViewById(R.id.btn_OSLOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Html.fromHtml turns the markup into styled text, and the LinkMovementMethod set next is
        // what makes taps on its links open them.
        content.setText(Html.fromHtml(context.getString(R.string.setting_information_osl_content)));
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_osl);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        bindViews();
    }
}
