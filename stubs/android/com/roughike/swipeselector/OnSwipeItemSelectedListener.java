/*
 * Stand-in for the SwipeSelector library, which no registry serves: only the members this app
 * calls. Told when the selected item changes.
 */
package com.roughike.swipeselector;

public interface OnSwipeItemSelectedListener {
    void onItemSelected(SwipeItem item);
}
