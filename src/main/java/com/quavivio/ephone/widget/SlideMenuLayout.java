/*
 * Lays out a full-size content view over a left and a right slide menu, and opens a menu by
 * sliding the content sideways by the menu's width. Measuring sizes both menus at 90% of this
 * layout's width and rebuilds two translate animations from that width. toggleSlideMenu plays one
 * of them on the content. The open or close listener then flips mOpened and requests layout, so
 * onLayout places the content at its final offset. mDirection, set by the last toggle, decides
 * which menu shows and which way the content moves, and while a menu is open a tap on the content
 * closes it.
 */
package com.quavivio.ephone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quavivio.ephone.R;

public class SlideMenuLayout extends ViewGroup {

	private static final String TAG = "SlideMenuLayout";
	/**
	 * Set by a DOWN inside the content while open, so a close needs both the DOWN and the UP to
	 * land inside the content.
	 */
	private boolean mPressed = false;

	public static final int DURATION = 500;
	public static final double PERCENT = 0.9;

	private Animation mPositiveAnimation;
	private Animation mNegativeAnimation;

	public enum Direction {
		LEFT, RIGHT
	}

	private View mContent;
	private View mLeftSlideMenu;
	private View mRightSlideMenu;

	private int mSlideMenuWidth;
	private int mSlideMenuHeight;

	private OpenAnimationListener mOpenAnimationListener;
	private CloseAnimationListener mCloseAnimationListener;

	private Direction mDirection;

	private boolean mOpened;

	private SlideMenuListener mSlideMenuListener;

	public SlideMenuLayout(Context context) {
		super(context);
		Log.i(TAG, "Context context");
	}

	public SlideMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "Context context, AttributeSet attrs");
	}

	public SlideMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.i(TAG, "Context context, AttributeSet attrs, int defStyle");
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.i(TAG, "onFinishInflate()");
		mContent = findViewById(R.id.layout_content_slide_menu);
		mLeftSlideMenu = findViewById(R.id.layout_left_slide_menu);
		mRightSlideMenu = findViewById(R.id.layout_right_slide_menu);
		if (mContent == null) {
			throw new NullPointerException(
					"no view id = layout_content_slide_menu");
		}
		if (mLeftSlideMenu == null) {
			throw new NullPointerException(
					"no view id = layout_left_slide_menu");
		}
		if (mRightSlideMenu == null) {
			throw new NullPointerException(
					"no view id = layout_right_slide_menu");
		}
		mOpenAnimationListener = new OpenAnimationListener(mContent,
				mLeftSlideMenu, mRightSlideMenu);
		mCloseAnimationListener = new CloseAnimationListener(mContent,
				mLeftSlideMenu, mRightSlideMenu);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// super.onMeasure runs first so getMeasuredWidth is already set when measureChild reads it
		// to size the menus.
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
		Log.i(TAG, "onMeasure(int widthMeasureSpec, int heightMeasureSpec)");
		// Both menus get the same width, so the left menu's width stands for either one. The
		// animations are recreated on every pass to match it.
		mSlideMenuWidth = mLeftSlideMenu.getMeasuredWidth();
		mSlideMenuHeight = mLeftSlideMenu.getMeasuredHeight();
		mPositiveAnimation = new TranslateAnimation(0, mSlideMenuWidth, 0, 0);
		mNegativeAnimation = new TranslateAnimation(0, -mSlideMenuWidth, 0, 0);
		mPositiveAnimation.setDuration(DURATION);
		mNegativeAnimation.setDuration(DURATION);
	}

	protected void measureChild(View child, int parentWidthMeasureSpec,
			int parentHeightMeasureSpec) {
		Log.i(TAG,
				"measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)");
		// Slide menus take a fixed share of this layout's width
		if (child == mLeftSlideMenu || child == mRightSlideMenu) {
			int widthSpecMode = MeasureSpec
					.getMode(parentWidthMeasureSpec);
			// The width is 90% of this layout's measured width and keeps the parent's mode. For
			// example, a 480 px wide layout gives 432 px menus.
			int widthSpecSize = (int) (getMeasuredWidth() * PERCENT);
			int widthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize,
					widthSpecMode);
			super.measureChild(child, widthSpec, parentHeightMeasureSpec);
		} else {
			super.measureChild(child, parentWidthMeasureSpec,
					parentHeightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "onLayout(boolean changed, int l, int t, int r, int b)");
		// The menus stay at the top and only the content moves. When open to the LEFT, the content
		// shifts right by the menu width to uncover the left menu, and RIGHT shifts it left. When
		// closed, the content fills the bounds.
		mLeftSlideMenu.layout(l, 0, l + mSlideMenuWidth, 0 + mSlideMenuHeight);
		mRightSlideMenu.layout(l + r - mSlideMenuWidth, 0, r, 0
				+ mSlideMenuHeight);
		if (mOpened) {
			switch (mDirection) {
			case LEFT:
				mContent.layout(l + mSlideMenuWidth, 0, r + mSlideMenuWidth, b);
				break;
			case RIGHT:
				mContent.layout(l - mSlideMenuWidth, 0, r - mSlideMenuWidth, b);
				break;
			default:
				break;
			}
		} else {
			mContent.layout(l, 0, r, b);
		}
	}

	public void toggleSlideMenu(Direction direction) {
		// While an animation is still on the content, a new toggle is ignored; the end listeners
		// clear it. Opening LEFT and closing RIGHT move the content right, and the other two cases
		// move it left. The translation only moves the drawing, so the end listener requests a
		// layout to keep the content at the new offset.
		if (mContent.getAnimation() == null) {
			mDirection = direction;
			if (mOpened) {
				switch (mDirection) {
				case LEFT:
					mNegativeAnimation
							.setAnimationListener(mCloseAnimationListener);
					mContent.startAnimation(mNegativeAnimation);
					break;
				case RIGHT:
					mPositiveAnimation
							.setAnimationListener(mCloseAnimationListener);
					mContent.startAnimation(mPositiveAnimation);
					break;
				default:
					break;
				}
			} else {
				switch (mDirection) {
				case LEFT:
					mPositiveAnimation
							.setAnimationListener(mOpenAnimationListener);
					mContent.startAnimation(mPositiveAnimation);
					break;
				case RIGHT:
					mNegativeAnimation
							.setAnimationListener(mOpenAnimationListener);
					mContent.startAnimation(mNegativeAnimation);
					break;
				default:
					break;
				}
			}
		}
	}

	public boolean isOpening(){
		return mOpened;
	}
	
	public void openSlideMenu() {
		if (!mOpened) {
			// Reuses the direction of the last toggle.
			toggleSlideMenu(mDirection);
		}
	}

	public void closeSlideMenu() {
		if (mOpened) {
			toggleSlideMenu(mDirection);
		}
	}

	class CloseAnimationListener implements Animation.AnimationListener {

		private View iContent;
		private View iLeftSlideMenu;
		private View iRightSlideMenu;

		public CloseAnimationListener(View content, View leftSlideMenu,
				View rightSlideMenu) {
			iContent = content;
			iLeftSlideMenu = leftSlideMenu;
			iRightSlideMenu = rightSlideMenu;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Both menus are hidden once the content has slid back over them.
			iLeftSlideMenu.setVisibility(View.INVISIBLE);
			iRightSlideMenu.setVisibility(View.INVISIBLE);
			iContent.clearAnimation();
			// The open state changes only when an animation ends, so isOpening stays false while a
			// menu is opening and true while it is closing.
			mOpened = !mOpened;
			requestLayout();
			if (mSlideMenuListener != null) {
				mSlideMenuListener.onSlideMenuClosed();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	class OpenAnimationListener implements Animation.AnimationListener {

		private View iContent;
		private View iLeftSlideMenu;
		private View iRightSlideMenu;

		public OpenAnimationListener(View content, View leftSlideMenu,
				View rightSlideMenu) {
			iContent = content;
			iLeftSlideMenu = leftSlideMenu;
			iRightSlideMenu = rightSlideMenu;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Only the menu on the chosen side is shown as the slide starts. The other is GONE, so
			// it neither draws nor takes touches.
			switch (mDirection) {
			case LEFT:
				iLeftSlideMenu.setVisibility(View.VISIBLE);
				iRightSlideMenu.setVisibility(View.GONE);
				break;
			case RIGHT:
				iLeftSlideMenu.setVisibility(View.GONE);
				iRightSlideMenu.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			iContent.clearAnimation();
			mOpened = !mOpened;
			requestLayout();
			if (mSlideMenuListener != null) {
				mSlideMenuListener.onSlideMenuOpened();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	public void setSlideMenuListener(SlideMenuListener mSlideMenuListener) {
		this.mSlideMenuListener = mSlideMenuListener;
	}

	public interface SlideMenuListener {

		void onSlideMenuOpened();

		void onSlideMenuClosed();

		boolean onContentTouchedWhenOpening();
	}

	/**
	 * @return the mDirection
	 */
	public Direction getmDirection() {
		return mDirection;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(isOpening()){
			int itemAction = ev.getAction();
			// Only DOWN and UP are checked, and MOVE events leave mPressed unchanged. The
			// coordinates are relative to this layout, which is the same frame as the content's
			// bounds.
			if (itemAction==MotionEvent.ACTION_UP || itemAction==MotionEvent.ACTION_DOWN) {
				int eventX = (int) ev.getX();
				int eventY = (int) ev.getY();
				if(mContent.getLeft() < eventX && mContent.getRight() > eventX
					 && mContent.getTop() < eventY && mContent.getBottom() > eventY){
					if (itemAction==MotionEvent.ACTION_DOWN) {
						mPressed = true;
					}
					if(mPressed && itemAction==MotionEvent.ACTION_UP){
						mPressed = false;
						closeSlideMenu();
						if(mSlideMenuListener!=null){
							mSlideMenuListener.onContentTouchedWhenOpening();
						}
					}
				} else {
					mPressed = false;
				}
			}			
		}
		// Returning false never takes events away from children, so they still receive every
		// touch, including the tap that closes the menu. The return value of
		// onContentTouchedWhenOpening is not used.
		return false;
	}
}
