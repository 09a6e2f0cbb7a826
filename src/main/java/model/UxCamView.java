/*
 * Wraps a view and its bounds with a mutable type code and name, which start as 0 and an empty
 * string.
 */
package model;

import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * A view as classified: its type code and name.
 */
public class UxCamView {
    private final View view;

    private final Rect bounds;

    private int viewType;

    private String viewName = "";

    public UxCamView(View view, Rect bounds) {
        this.view = view;
        this.bounds = bounds;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public boolean isScrollable() {
        // Only ScrollView, HorizontalScrollView and AbsListView subclasses such as ListView and
        // GridView count as scrollable; a RecyclerView or other scrolling view gives false.
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView;
    }
}
