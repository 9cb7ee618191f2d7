package com.quavivio.ephone.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavivio.ephone.R;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot highlighted. The owner
 * keeps the pager's page listener and calls generatePageIndicator on every page change.
 */
public class PageIndicator extends LinearLayout {

	private ViewPager viewPager;

	public PageIndicator(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * The page count is read now, so pages added after setViewPager are shown.
	 */
	public void generatePageIndicator(int currentPage) {
		removeAllViews();
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(getDotResource(i == currentPage));
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			addView(dot, lp);
		}
	}

	protected int getDotResource(boolean current) {
		return current ? R.drawable.page_indicator_focused : R.drawable.page_indicator;
	}
}
