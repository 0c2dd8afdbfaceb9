package net.meltetia.ubisound.fragments.api;

import android.support.v4.app.Fragment;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import net.meltetia.ubisound.R;

/**
 * A page of Flexible. It listens to its own scroll view (R.id.scroll) and hands each scroll to
 * updateFlexibleSpace, so the page can move the activity's header.
 */
public abstract class ObservableScrollFragment<S extends Scrollable> extends Fragment
        implements ObservableScrollViewCallbacks {

    /** Moves the flexible space for the given scroll of this page's view. */
    protected abstract void updateFlexibleSpace(int scrollY, View rootView);

    /** Scrolls this page to scrollY, as when it becomes the page shown. */
    protected abstract void applyScrollY(int scrollY);

    @SuppressWarnings("unchecked")
    protected S getScrollable() {
        View view = getView();
        return view == null ? null : (S) view.findViewById(R.id.scroll);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        View view = getView();
        if (view != null) {
            updateFlexibleSpace(scrollY, view);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
