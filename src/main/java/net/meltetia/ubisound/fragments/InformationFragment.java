/*
 * Builds the scrollable information screen and reports its scroll position to the host activity,
 * which uses it to adjust its flexible header. A scroll offset passed in the arguments is
 * reapplied after the first layout and reported at once. After that, the scroll view's callbacks
 * go to this fragment. The screen also shows a privacy policy text with tappable links and an
 * underlined entry that opens the license dialog.
 */
package net.meltetia.ubisound.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.dialogs.LicenseDialog;
import net.meltetia.ubisound.fragments.api.Flexible;
import net.meltetia.ubisound.fragments.api.ObservableScrollFragment;

public class InformationFragment extends ObservableScrollFragment<ObservableScrollView> {

    private TextView privacyPolicyView;
    private TextView oslView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        scrollView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_root));

        Bundle args = getArguments();
        if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
            // Scrolling waits for a global layout pass because before layout the content has no
            // height for scrollTo to move through. The header is updated now with the same offset,
            // so the two start in step.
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

        privacyPolicyView = (TextView) view.findViewById(R.id.information_privacy_policy);
        privacyPolicyView.setText(Html.fromHtml(getString(R.string.setting_information_privacy_policy)));
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyView.setPaintFlags(0);

        oslView = (TextView) view.findViewById(R.id.information_osl);
        oslView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        oslView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LicenseDialog osl = new LicenseDialog(getContext());
                osl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                osl.setCanceledOnTouchOutside(false);
                // With both cancel flags off, neither back nor an outside touch closes the license
                // dialog; only its OK button does.
                osl.setCancelable(false);
                osl.show();
            }
        });

        return view;
    }

    @Override
    protected void updateFlexibleSpace(int scrollY, View rootView) {
        ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        // The host activity must implement Flexible or this cast fails. A null activity, as when
        // the fragment is detached, just skips the report.
        Flexible callbacks = (Flexible) getActivity();
        if (callbacks != null) {
            callbacks.onFlexibleScroll(scrollY, scrollView);
        }
    }

    @Override
    protected void applyScrollY(int scrollY) {
        getScrollable().scrollVerticallyTo(scrollY);
        updateFlexibleSpace(scrollY, getView());
    }
}
