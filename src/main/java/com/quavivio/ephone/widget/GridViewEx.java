package com.quavivio.ephone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView as tall as all its rows, so a pager around it can be sized to the whole grid.
 */
public class GridViewEx extends GridView {

	public GridViewEx(Context context) {
		super(context);
	}

	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
