/*
 * Builds an option bar for a text box that belongs to the host. Two buttons open a member picker
 * and a topic picker for the current qid. An optional send button forwards its clicks to a
 * listener supplied by the caller, and a toggle swaps the soft keyboard for a paged grid of
 * smileys. onCreate splits the smiley ids into pages, the pager adapter inflates and caches one
 * grid per page, and onPageSelected tracks the page so that taps can be mapped to a global smiley
 * index. setInputField must be called before the toggle or the smiley taps are used, because both
 * act on getInputField().
 */
package com.quavivio.ephone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.quavivio.ephone.R;
import com.quavivio.ephone.WeiqunMemberActivity;
import com.quavivio.ephone.WeiqunTopicActivity;
import com.quavivio.ephone.adapter.TencentSmileyListAdapter;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.widget.GridViewEx;
import com.quavivio.ephone.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SendOptionFragment extends Fragment implements OnPageChangeListener, OnClickListener {
	private static final String TAG = SendOptionFragment.class.getSimpleName();
	/**
	 * Values of currentType: SMILEY_TYPE while the smiley pager is shown, KEYBOARD_TYPE otherwise.
	 */
	private static final int SMILEY_TYPE = 1;

	private static final int KEYBOARD_TYPE = 2;

	private ToggleButton smileySwitchBtn;
	private Button sendBtn;
	/**
	 * Set only by the constructor and read in onActivityCreated to decide whether the send button
	 * is shown.
	 */
	private boolean showSendBtn;
	/**
	 * Attached to the send button only when showSendBtn is true and this is non-null.
	 */
	private OnClickListener mListener;
	private ViewPager mViewPager;
	private EditText smileyContentEt;

	private PageIndicator mPageIndicator;

	// 腾讯表情类
	private ArrayList<Integer> mTencentSmileyResIds;
	/**
	 * Maps a page index to the slice of ids shown on that page, filled when the page is first
	 * inflated.
	 */
	private HashMap<Integer, ArrayList<Integer>> mTencentSmileyResIdsHolder;
	/**
	 * Maps a page index to its inflated view, so revisiting a page reuses the view instead of
	 * inflating it again.
	 */
	private HashMap<Integer, View> mTencentSmileyViewHolder;
	private int mTencentSmileyPageSize = 20;
	/**
	 * Computed in onCreate as ids divided by page size, rounded up; the adapter reports it as its
	 * page count.
	 */
	private int mTencentSmileyPageNum = 0;
	/**
	 * Set by onPageSelected; the smiley click handler uses it to turn a grid position into a
	 * global index.
	 */
	private int mTencentSmileyCurrentPage = 0;
	private TencentSmileyPagerAdapter mTencentSmileyPagerAdapter;

	private InputMethodManager imm;
	private int currentType = KEYBOARD_TYPE;
	private Button optionAtBtn;
	private Button optionTopicBtn;
	private LinearLayout mPageIndicatorlay;
	/**
	 * Sent as the "QID" extra to both picker activities; null until setQid is called.
	 */
	private String qid;

	public SendOptionFragment() {
		// With the no-argument constructor the send button stays hidden and has no listener.
		this(false, null);
	}

	/**
	 * Both values are only stored here and are applied in onActivityCreated, once the views exist.
	 */
	public SendOptionFragment(boolean show, OnClickListener listener) {
		super();
		showSendBtn = show;
		mListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach()：" + getClass().getSimpleName());
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()：" + getClass().getSimpleName());
		super.onCreate(savedInstanceState);

		// Needs an attached activity; the manager is used to hide or force the keyboard when the
		// mode switches.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// 腾讯表情
		mTencentSmileyPagerAdapter = new TencentSmileyPagerAdapter();
		mTencentSmileyResIds = new ArrayList<Integer>();
		mTencentSmileyViewHolder = new HashMap<Integer, View>();
		mTencentSmileyResIdsHolder = new HashMap<Integer, ArrayList<Integer>>();
		// Copies the static id array into a list so that getPageList can slice it into pages.
		for (int resId : SmileyParser.DEFAULT_TENCENT_SMILEY_RES_IDS) {
			mTencentSmileyResIds.add(resId);
		}
		int len = mTencentSmileyResIds.size();
		// Rounds up: 45 ids with a page size of 20 give 45 % 20 = 5, so 45 / 20 + 1 = 3 pages; 40
		// ids give exactly 2, and an empty array gives 0.
		mTencentSmileyPageNum = (len % mTencentSmileyPageSize == 0) ? (len / mTencentSmileyPageSize) : (len
				/ mTencentSmileyPageSize + 1);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()：" + getClass().getSimpleName());
		// Only inflates the layout; the views are looked up in onActivityCreated through
		// getView().
		return inflater.inflate(R.layout.send_option_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		smileySwitchBtn = (ToggleButton) view.findViewById(R.id.fast_optionbox_emo_btn);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		mPageIndicatorlay = (LinearLayout) view.findViewById(R.id.mPageIndicatorlay);
		mPageIndicator = (PageIndicator) view.findViewById(R.id.mPageIndicator);

		optionAtBtn = (Button) view.findViewById(R.id.fast_optionbox_at_btn);
		optionAtBtn.setOnClickListener(this);
		optionTopicBtn = (Button) view.findViewById(R.id.fast_optionbox_topic_btn);
		optionTopicBtn.setOnClickListener(this);
		smileySwitchBtn.setOnClickListener(this);
		sendBtn = (Button) view.findViewById(R.id.fast_optionbox_send_btn);
		if (showSendBtn) {
			sendBtn.setVisibility(View.VISIBLE);
			if (null != mListener) {
				sendBtn.setOnClickListener(mListener);
			}
		} else {
			sendBtn.setVisibility(View.GONE);
		}

		/*--------------------------------- 腾讯表情 ---------------------------------*/

		mViewPager.setVisibility(View.GONE);
		// The pager and the indicator row start hidden and are revealed by the smiley toggle.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, v.getClass().getSimpleName() + "," + v);
				// Only logs; returning false leaves the touch to the pager, so swiping still
				// works.
				return false;
			}
		});
		mViewPager.setAdapter(mTencentSmileyPagerAdapter);
		mPageIndicatorlay.setVisibility(View.GONE);
		mPageIndicator.setViewPager(mViewPager);
		// Draws the indicator with the first page marked, since mTencentSmileyCurrentPage is still
		// 0 here.
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);

	}

	/**
	 * Slices one page starting at currentPage * 20. The last page runs to the end of the list and
	 * may be short; every other page takes a full 20. With 45 ids, page 2 covers indices 40 to 44.
	 * currentPage must be below mTencentSmileyPageNum or the loop reads past the list.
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
	 * Page views stay in mTencentSmileyViewHolder for the fragment's lifetime, so destroyItem only
	 * detaches a view and a later instantiateItem adds the same instance again.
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
				// Inflated without a parent; it is attached to the pager further down.
				view = LayoutInflater.from(getActivity()).inflate(R.layout.tencent_smiley_page, null);
				mTencentSmileyViewHolder.put(position, view);
				final GridViewEx tencentSmileyGridView = (GridViewEx) view
						.findViewById(R.id.tencentSmileyGridView);

				ArrayList<Integer> resIds = getPageList(position);
				mTencentSmileyResIdsHolder.put(position, resIds);
				TencentSmileyListAdapter tsla = new TencentSmileyListAdapter(getActivity(), resIds);
				tencentSmileyGridView.setAdapter(tsla);
				tsla.setOnSmileItemClickListener(new TencentSmileyListAdapter.OnSmileItemClickListener() {

					@Override
					public void onDelete() {
						// Removes only the last character of the text, not the one before the
						// cursor, and does nothing when the text is empty.
						if (getInputField().getText().length() > 0) {
							getInputField().getText()
									.delete(getInputField().getText().length() - 1, getInputField().getText().length());
						}

					}

					@Override
					public void onClick(int position) {
						// position is counted within the tapped grid; adding the selected page's
						// offset gives the global index, so item 3 on page 2 maps to 2 * 20 + 3 =
						// 43 in the smiley text array.
						int index = (mTencentSmileyCurrentPage * mTencentSmileyPageSize) + position;

						getInputField().getText().append(
								SmileyParser.getInstance().getmTencentSmileyTexts()[index]);
						// Puts the cursor after the appended text.
						getInputField().setSelection(getInputField().getText().length());

					}
				});
				tencentSmileyGridView.setFocusable(true);
				
				ViewTreeObserver vto = tencentSmileyGridView.getViewTreeObserver();//测量出gridview的高度，然后重新设置mviewpager的高度
				// Runs after this page's first layout: the pager takes the grid's measured height,
				// then the listener removes itself so later layouts do not resize again.
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						int height = tencentSmileyGridView.getHeight();
						// The cast requires the pager's parent in send_option_fragment to be a
						// LinearLayout.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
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
		// Keeps the page used for index mapping in step with the visible page, then redraws the
		// indicator.
		mTencentSmileyCurrentPage = position;
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);

	}

	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.fast_optionbox_at_btn:
			// @
			intent = new Intent(getActivity(), WeiqunMemberActivity.class);
			intent.putExtra("QID", getQid());
			// Started from the activity, so the result arrives in the activity's onActivityResult
			// and not in this fragment's.
			getActivity().startActivityForResult(intent, 1013);
			break;
		case R.id.fast_optionbox_emo_btn:
			// 表情
			if (smileySwitchBtn.isChecked()) {
				currentType = SMILEY_TYPE;
				imm.hideSoftInputFromWindow(getInputField().getWindowToken(), 0);
				mViewPager.setVisibility(View.VISIBLE);
				mPageIndicatorlay.setVisibility(View.VISIBLE);
			} else {
				currentType = KEYBOARD_TYPE;
				imm.showSoftInput(getInputField(), InputMethodManager.SHOW_FORCED);
				mViewPager.setVisibility(View.GONE);
				mPageIndicatorlay.setVisibility(View.GONE);
			}
			break;
		case R.id.fast_optionbox_topic_btn:
			intent = new Intent(getActivity(), WeiqunTopicActivity.class);
			intent.putExtra("QID", getQid());
			// Same pattern as the member picker, with a different request code.
			getActivity().startActivityForResult(intent, 1012);
			break;
		default:
			break;
		}

	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	/**
	 * Lets the host handle Back. If the smiley panel is open, this closes it, unchecks the toggle
	 * and returns true so the host can consume the press. In keyboard mode nothing changes and it
	 * returns false. The keyboard is not reopened here.
	 */
	public boolean canGoBack() {
		boolean back = false;
		if (currentType == SMILEY_TYPE) {
			currentType = KEYBOARD_TYPE;
			smileySwitchBtn.setChecked(false);
			mViewPager.setVisibility(View.GONE);
			mPageIndicatorlay.setVisibility(View.GONE);
			back = true;
		}
		return back;
	}

	public EditText getInputField() {
		return smileyContentEt;
	}

	/**
	 * Stores the host's text box and replaces its touch listener. Touching the box switches back
	 * to keyboard mode, unchecks the toggle, shows the keyboard and hides the smiley panel.
	 * Returning false lets the box handle the touch as usual.
	 */
	public void setInputField(EditText et) {
		this.smileyContentEt = et;
		smileyContentEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The mode change is skipped when the fragment is not attached to an activity.
				if (isAdded()) {
					currentType = KEYBOARD_TYPE;
					smileySwitchBtn.setChecked(false);
					imm.showSoftInput(getInputField(), InputMethodManager.SHOW_FORCED);
					mViewPager.setVisibility(View.GONE);
					mPageIndicatorlay.setVisibility(View.GONE);
				}

				return false;
			}
		});
	}

}
