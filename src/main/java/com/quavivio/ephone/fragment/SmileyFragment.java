/*
 * Provides a complete message input bar: its own text box, a send button, and a switch that swaps
 * the soft keyboard for a paged smiley grid. The host activity must implement OnSendClickListener;
 * onAttach casts it, and the send button hands it the text whenever that text is not blank. Smiley
 * ids are split into pages of 20, and each page's grid is inflated once and cached. Grid taps
 * reach onItemClick, which uses the page recorded by onPageSelected to pick a smiley or delete a
 * character. currentType records the mode, and canGoBack uses it to close the panel.
 */
package com.quavivio.ephone.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavivio.ephone.R;
import com.quavivio.ephone.adapter.TencentSmileyListAdapter;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SmileyFragment extends Fragment implements OnPageChangeListener, OnClickListener, OnItemClickListener {
	private static final String TAG = SmileyFragment.class.getSimpleName();
	private static final int SMILEY_TYPE = 1;

	private static final int KEYBOARD_TYPE = 2;

	/**
	 * A clickable layout; its icon smileySwitchIv shows face in keyboard mode and keyboard in
	 * smiley mode.
	 */
	private LinearLayout smileySwitchBtn;
	private ImageView smileySwitchIv;
	private Button smileySendBtn;
	private ViewPager mViewPager;
	private EditText smileyContentEt;

	/**
	 * The host activity, set in onAttach.
	 */
	private OnSendClickListener mListener;
	private PageIndicator mPageIndicator;

	/**
	 * Activity中要实现这个接口
	 * 
	 */
	public interface OnSendClickListener {
		/**
		 * Receives the text as it was typed, taken before the box is cleared; blank text never
		 * reaches it.
		 */
		public void onSendClick(String message);
	}

	// 腾讯表情类
	private ArrayList<Integer> mTencentSmileyResIds;
	/**
	 * Filled per page when the page is inflated; onItemClick reads it to learn how many smileys
	 * the current page holds.
	 */
	private HashMap<Integer, ArrayList<Integer>> mTencentSmileyResIdsHolder;
	/**
	 * Maps a page index to its inflated view, so revisiting a page reuses the view.
	 */
	private HashMap<Integer, View> mTencentSmileyViewHolder;
	private int mTencentSmileyPageSize = 20;
	/**
	 * Number of pages, rounded up in onCreate and reported as the adapter's count.
	 */
	private int mTencentSmileyPageNum = 0;
	/**
	 * Set by onPageSelected; onItemClick uses it both for the page slice and for the global index
	 * offset.
	 */
	private int mTencentSmileyCurrentPage = 0;
	private TencentSmileyPagerAdapter mTencentSmileyPagerAdapter;

	private InputMethodManager imm;
	private int currentType = KEYBOARD_TYPE;
	private LinearLayout mPageIndicatorlay;

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach()：" + getClass().getSimpleName());
		super.onAttach(activity);

		try {
			// Fails at attach time, with a clearer message, when the activity does not implement
			// the interface.
			mListener = (OnSendClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSendClickListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()：" + getClass().getSimpleName());
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// 腾讯表情
		mTencentSmileyPagerAdapter = new TencentSmileyPagerAdapter();
		mTencentSmileyResIds = new ArrayList<Integer>();
		mTencentSmileyViewHolder = new HashMap<Integer, View>();
		mTencentSmileyResIdsHolder = new HashMap<Integer, ArrayList<Integer>>();
		for (int resId : SmileyParser.DEFAULT_TENCENT_SMILEY_RES_IDS) {
			mTencentSmileyResIds.add(resId);
		}
		int len = mTencentSmileyResIds.size();
		// Rounds up: 45 ids give 3 pages, 40 give 2, and an empty array gives 0.
		mTencentSmileyPageNum = (len % mTencentSmileyPageSize == 0) ? (len / mTencentSmileyPageSize) : (len
				/ mTencentSmileyPageSize + 1);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()：" + getClass().getSimpleName());
		View view = inflater.inflate(R.layout.smiley_fragment, container, false);
		smileySwitchBtn = (LinearLayout) view.findViewById(R.id.smileySwitchBtn);
		smileySwitchIv = (ImageView) view.findViewById(R.id.smileySwitchIv);
		smileyContentEt = (EditText) view.findViewById(R.id.smileyContentEt);
		smileySendBtn = (Button) view.findViewById(R.id.smileySendBtn);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		mPageIndicatorlay = (LinearLayout) view.findViewById(R.id.mPageIndicatorlay);
		mPageIndicator = (PageIndicator) view.findViewById(R.id.mPageIndicator);

		smileySwitchBtn.setOnClickListener(this);
		smileySendBtn.setOnClickListener(this);
		// Touching the text box returns to keyboard mode; returning false lets the box still
		// handle the touch as usual.
		smileyContentEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentType = KEYBOARD_TYPE;
				smileySwitchIv.setImageResource(R.drawable.face);
				imm.showSoftInput(smileyContentEt, InputMethodManager.SHOW_FORCED);
				mViewPager.setVisibility(View.GONE);
				mPageIndicatorlay.setVisibility(View.GONE);

				return false;
			}
		});

		/*--------------------------------- 腾讯表情 ---------------------------------*/

		mViewPager.setVisibility(View.GONE);
		mViewPager.setOnPageChangeListener(this);
		// The pager and indicator start hidden, and the indicator is drawn with the first page
		// marked.
		mViewPager.setAdapter(mTencentSmileyPagerAdapter);
		mPageIndicatorlay.setVisibility(View.GONE);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);
		return view;
	}

	/**
	 * Page p spans ids p * 20 up to, but not including, the next multiple of 20, except the last
	 * page, which runs to the list end. For 45 ids, page 2 is indices 40 to 44.
	 */
	private ArrayList<Integer> getPageList(int currentPage) {
		int start = currentPage * mTencentSmileyPageSize;
		int end;
		if (currentPage + 1 == mTencentSmileyPageNum) {
			end = mTencentSmileyResIds.size();
		} else {
			end = start + mTencentSmileyPageSize;
		}
		ArrayList<Integer> resIds = new ArrayList<Integer>();
		for (int i = start; i < end; i++) {
			resIds.add(mTencentSmileyResIds.get(i));
		}
		return resIds;
	}

	/**
	 * Page views are cached and never dropped, so destroyItem only detaches a view and
	 * instantiateItem can re-add the same one.
	 */
	private class TencentSmileyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTencentSmileyPageNum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view;
			if (mTencentSmileyViewHolder != null && mTencentSmileyViewHolder.get(position) != null) {
				view = mTencentSmileyViewHolder.get(position);
			} else {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.tencent_smiley_page, null);
				mTencentSmileyViewHolder.put(position, view);
				final GridView tencentSmileyGridView = (GridView) view.findViewById(R.id.tencentSmileyGridView);
				// Every page's grid shares the fragment as its item listener, so onItemClick tells
				// pages apart through mTencentSmileyCurrentPage.
				tencentSmileyGridView.setOnItemClickListener(SmileyFragment.this);
				ArrayList<Integer> resIds = getPageList(position);
				mTencentSmileyResIdsHolder.put(position, resIds);
				TencentSmileyListAdapter tsla = new TencentSmileyListAdapter(getActivity(), resIds);
				tencentSmileyGridView.setAdapter(tsla);
				ViewTreeObserver vto = tencentSmileyGridView.getViewTreeObserver();//测量出gridview的高度，然后重新设置mviewpager的高度
				// Runs once after the grid's first layout, sizing the pager to the grid's height
				// before removing itself.
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						int height = tencentSmileyGridView.getHeight();
						// The pager sits in a RelativeLayout in smiley_fragment, so the cast
						// differs from the one in SendOptionFragment.
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
						lp.height = height;
						mViewPager.setLayoutParams(lp);
						
						tencentSmileyGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);/*移除监 听者*/
					}
				});
			}

			if (view != null) {
				((ViewPager) container).addView(view, 0);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mTencentSmileyCurrentPage = position;
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smileySwitchBtn:
			// Flips between the two modes and swaps the icon to show the mode the next tap will
			// enter.
			if (currentType == KEYBOARD_TYPE) {
				currentType = SMILEY_TYPE;
				smileySwitchIv.setImageResource(R.drawable.keyboard);
				imm.hideSoftInputFromWindow(smileyContentEt.getWindowToken(), 0);
				mViewPager.setVisibility(View.VISIBLE);
				mPageIndicatorlay.setVisibility(View.VISIBLE);
			} else if (currentType == SMILEY_TYPE) {
				currentType = KEYBOARD_TYPE;
				smileySwitchIv.setImageResource(R.drawable.face);
				imm.showSoftInput(smileyContentEt, InputMethodManager.SHOW_FORCED);
				mViewPager.setVisibility(View.GONE);
				mPageIndicatorlay.setVisibility(View.GONE);
			}
			break;
		case R.id.smileySendBtn:
			String smileyContentStr = smileyContentEt.getText().toString();
			// Blank or whitespace-only text shows a toast and leaves the box untouched.
			if (smileyContentStr == null || "".equals(smileyContentStr.trim())) {
				Toast.makeText(getActivity(), "内容不得为空", Toast.LENGTH_SHORT).show();
			} else {
				// The box is cleared before the callback; the listener gets the string copied
				// above.
				smileyContentEt.getText().clear();
				if (mListener != null) {
					mListener.onSendClick(smileyContentStr);
				}
			}
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<Integer> currentTencentSmileyResIds = mTencentSmileyResIdsHolder.get(mTencentSmileyCurrentPage);
		if (currentTencentSmileyResIds != null && currentTencentSmileyResIds.size() > 0) {
			if (position < currentTencentSmileyResIds.size()) {
				// Adds the page offset: position 7 on page 1 gives 1 * 20 + 7 = 27.
				int index = (mTencentSmileyCurrentPage * mTencentSmileyPageSize) + position;

				// Always appends at the end of the text, and the cursor is not moved afterwards.
				smileyContentEt.getText().append(SmileyParser.getInstance().getmTencentSmileyTexts()[index]);

			} else if (position == currentTencentSmileyResIds.size()) {
				// the item after the last smiley deletes one character
				if (smileyContentEt.getText().length() > 0) {
					smileyContentEt.getText().delete(smileyContentEt.getText().length() - 1,
							smileyContentEt.getText().length());
				}
			}
		}
	}

	/**
	 * If the smiley panel is open, this closes it, resets the icon and returns true so the host
	 * can consume Back; otherwise it returns false and changes nothing.
	 */
	public boolean canGoBack() {
		boolean back = false;
		if (currentType == SMILEY_TYPE) {
			currentType = KEYBOARD_TYPE;
			smileySwitchIv.setImageResource(R.drawable.face);
			mViewPager.setVisibility(View.GONE);
			mPageIndicatorlay.setVisibility(View.GONE);
			back = true;
		}
		return back;
	}
}
