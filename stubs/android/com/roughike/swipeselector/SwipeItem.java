/*
 * Stand-in for the SwipeSelector library, which no registry serves: only the members this app
 * calls. One choice of a SwipeSelector.
 */
package com.roughike.swipeselector;

public class SwipeItem {
    public final Object value;
    public final String title;
    public final String description;

    public SwipeItem(Object value, String title, String description) {
        this.value = value;
        this.title = title;
        this.description = description;
    }
}
