package com.quavivio.ephone.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quavivio.ephone.R;

/**
 * The page dots of the guide pages: green for the current page, white for the others.
 */
public class GuidePageIndicator extends PageIndicator {

	public GuidePageIndicator(Context context) {
		super(context);
	}

	public GuidePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getDotResource(boolean current) {
		return current ? R.drawable.guide_dot_green : R.drawable.guide_dot_white;
	}
}
