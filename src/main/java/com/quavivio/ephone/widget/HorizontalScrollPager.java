package com.quavivio.ephone.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Makes a HorizontalScrollView turn by whole pages of its own width: on release it settles on the
 * nearest page, or on the next/previous one when the drag went over a quarter page.
 */
public class HorizontalScrollPager implements View.OnTouchListener {

	private final HorizontalScrollView scrollView;
	private boolean tracking;
	private int startScrollX;

	public HorizontalScrollPager(HorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// The down event may go to a child, so the start is taken from the first event seen.
		if (!tracking) {
			tracking = true;
			startScrollX = scrollView.getScrollX();
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			return false;
		}
		tracking = false;
		int width = scrollView.getWidth();
		if (width == 0 || scrollView.getChildCount() == 0) {
			return false;
		}
		int page = Math.round(startScrollX / (float) width);
		int moved = scrollView.getScrollX() - startScrollX;
		if (moved > width / 4) {
			page++;
		} else if (moved < -width / 4) {
			page--;
		}
		int lastPage = Math.max(0, (scrollView.getChildAt(0).getWidth() - 1) / width);
		final int x = Math.max(0, Math.min(page, lastPage)) * width;
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(x, 0);
			}
		});
		return true;
	}
}
