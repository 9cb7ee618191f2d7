/*
 * Shows a three-page intro pager before the main screen. onCreate records that the guide was
 * shown, then wires the pager, its adapter and the page indicator, and onPageSelected keeps
 * currentPosition and the indicator in step. Leaving always goes through startMainActivity,
 * reached from the start button on the last page, a leftward fling on the last page caught in
 * dispatchTouchEvent, or the back key. Pages are inflated when first needed and cached by position
 * in guidePageViewHolder.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quavivio.ephone.util.UiCommon;
import com.quavivio.ephone.widget.GuidePageIndicator;

import java.util.HashMap;

public class GuidePageActivity extends ExActivity implements ViewPager.OnPageChangeListener {

	private ViewPager guidePageViewPager;
	private GuidePagePagerAdapter guidePagePagerAdapter;
	private GuidePageIndicator guidePageIndicator;

	/**
	 * Starts at 0 and is updated only by onPageSelected; the fling check reads it.
	 */
	private int currentPosition;
	private GestureDetector gestureDetector;
	/**
	 * Keeps each inflated page by position so returning to a page reuses its view.
	 */
	private HashMap<Integer, View> guidePageViewHolder;

	private final int[] guidePageInfoResIds = { R.drawable.guide_info_1,
			R.drawable.guide_info_2, R.drawable.guide_info_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_page);

		// Marked at creation, so leaving by back or fling also counts as shown.
		UiCommon.INSTANCE.updateGuidePageIsShown(true);

		addBtnEvent();
	}

	/**
	 * 添加按钮及回调函数
	 */
	private void addBtnEvent() {

		guidePageViewPager = (ViewPager) findViewById(R.id.guidePageViewPager);
		guidePageIndicator = (GuidePageIndicator) findViewById(R.id.guidePageIndicator);

		guidePageViewHolder = new HashMap<Integer, View>();
		guidePagePagerAdapter = new GuidePagePagerAdapter();

		guidePageViewPager.setOnPageChangeListener(this);
		guidePageViewPager.setAdapter(guidePagePagerAdapter);

		guidePageIndicator.setViewPager(guidePageViewPager);
		// Draws the marker for page 0, since onPageSelected is not called for the initial page.
		guidePageIndicator.generatePageIndicator(currentPosition);

		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						boolean isFliped = false;

						// Fires only on the last page (index 2 for three images) when the fling
						// moves left (negative velocityX) faster than the system minimum fling
						// speed.
						if ((currentPosition == guidePageInfoResIds.length - 1)
								&& (Math.abs(velocityX) > ViewConfiguration
										.get(GuidePageActivity.this)
										.getScaledMinimumFlingVelocity()
										&& velocityX < 0)) {

							startMainActivity();
							isFliped = true;
						}

						return isFliped;
					}
				});
	}

	/**
	 * OnPageChangeListener override method <br>
	 * 当前页面切换时触发的回调函数，用于生成当前的指示标记
	 */
	@Override
	public void onPageSelected(int position) {

		currentPosition = position;
		guidePageIndicator.generatePageIndicator(position);
	}

	/**
	 * OnPageChangeListener override method
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * OnPageChangeListener override method
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Activity override method, used for intercept and process the touch event
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (gestureDetector.onTouchEvent(ev)) {
			// A fling that left the guide is turned into a cancel so the pager does not also act
			// on it, but it is still dispatched so views reset their touch state.
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 按back键时直接进入Main Activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Back opens the main screen instead of only closing the guide.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startMainActivity();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 启动Main Activity
	 */
	private void startMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so back from the main screen does not
		// return here.
		finish();
	}

	private class GuidePagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return guidePageInfoResIds.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return (arg0 == arg1);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			View itemView = null;
			
			// 判断该位置的View对象是否已经存在
			if ((guidePageViewHolder != null)
					&& (guidePageViewHolder.get(position) != null)) {
				itemView = guidePageViewHolder.get(position);
			} else {
				itemView = LayoutInflater.from(
						GuidePageActivity.this).inflate(
						R.layout.guide_page_item, null);

				RelativeLayout guidePageItemLay = (RelativeLayout) itemView
						.findViewById(R.id.guidePageItemLay);
				
				Button guidePageStartBtn = (Button) itemView.findViewById(R.id.guidePageStartBtn);
				
				guidePageItemLay.setBackgroundResource(guidePageInfoResIds[position]);
				
				// Only the last page shows the start button, and the others hide it with GONE.
				if (position == guidePageInfoResIds.length - 1) {
					guidePageStartBtn.setVisibility(View.VISIBLE);
					guidePageStartBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startMainActivity();
						}
					});
				} else {
					guidePageStartBtn.setVisibility(View.GONE);
				}
				
				guidePageViewHolder.put(position, itemView);
			}

			if (itemView != null) {
				((ViewPager) container).addView(itemView, 0);
			}
			
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
