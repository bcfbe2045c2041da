/*
 * ListView that measures itself tall enough for every row, so an enclosing scroll container does
 * the scrolling instead of the list.
 */
package com.zendenex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is 536870911, which fits beside the two mode bits of a
        // MeasureSpec; with AT_MOST the list measures all its rows up to that bound.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set list height to total height of all components.
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // The measured height is written into the layout params so later layout passes keep the
        // full height.
        params.height = getMeasuredHeight();
    }
}
