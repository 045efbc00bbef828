/*
 * Stand-in for the outside dashboard widget of the same name, which no package registry serves:
 * a ViewGroup that lays its children out as square tiles, two to a row,
 * with a gap around each.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScrollableDashboardLayout extends ViewGroup {

    private static final int COLUMNS = 2;
    private static final int GAP_PARTS = 20;

    public ScrollableDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = width / COLUMNS;
        int spec = MeasureSpec.makeMeasureSpec(cell - 2 * (cell / GAP_PARTS), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, rows * cell);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l) / COLUMNS;
        int gap = cell / GAP_PARTS;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (i % COLUMNS) * cell;
            int top = (i / COLUMNS) * cell;
            child.layout(left + gap, top + gap, left + cell - gap, top + cell - gap);
        }
    }
}
