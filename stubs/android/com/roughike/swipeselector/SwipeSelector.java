/*
 * Stand-in for the SwipeSelector library, which no registry serves: only the members this app
 * calls. Shows the selected item's title between a left and a right arrow; the arrows, or a
 * horizontal swipe across the view, step to the previous or next item.
 */
package com.roughike.swipeselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeSelector extends LinearLayout {
    private final Button leftButton;
    private final Button rightButton;
    private final TextView titleView;
    private final int swipeSlop;
    private SwipeItem[] items = new SwipeItem[0];
    private int selected = 0;
    private float downX;
    private OnSwipeItemSelectedListener listener;

    public SwipeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        swipeSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        leftButton = new Button(context);
        leftButton.setText("<");
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        rightButton = new Button(context);
        rightButton.setText(">");
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItemAt(selected - 1);
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItemAt(selected + 1);
            }
        });
    }

    public void setItems(SwipeItem... items) {
        this.items = items;
        selected = 0;
        update();
    }

    public SwipeItem getSelectedItem() {
        return items.length == 0 ? null : items[selected];
    }

    /** Selects the item at position; one outside the items is ignored. */
    public void selectItemAt(int position) {
        if (position < 0 || position >= items.length || position == selected) {
            return;
        }
        selected = position;
        update();
        if (listener != null) {
            listener.onItemSelected(items[selected]);
        }
    }

    public void setOnItemSelectedListener(OnSwipeItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > swipeSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > swipeSlop) {
                    // A swipe to the left brings the next item in, as pages do.
                    selectItemAt(dx < 0 ? selected + 1 : selected - 1);
                }
                return true;
            default:
                return true;
        }
    }

    private void update() {
        titleView.setText(items.length == 0 ? "" : items[selected].title);
        leftButton.setEnabled(selected > 0);
        rightButton.setEnabled(selected < items.length - 1);
    }
}
