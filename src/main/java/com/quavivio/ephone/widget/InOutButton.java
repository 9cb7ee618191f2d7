package com.quavivio.ephone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

/**
 * An item of the round pie menu. When the menu shows or hides one item, the sibling items that are
 * not being animated by the menu follow it, popping in or shrinking out, so every item of the
 * menu comes and goes together.
 */
public class InOutButton extends Button {

	private boolean following;

	public InOutButton(Context context) {
		super(context);
	}

	public InOutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InOutButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setVisibility(int visibility) {
		boolean changed = getVisibility() != visibility;
		super.setVisibility(visibility);
		if (!changed || following || !(getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			Animation running = child.getAnimation();
			if (child != this && child instanceof InOutButton && child.getVisibility() != visibility
					&& (running == null || running.hasEnded())) {
				((InOutButton) child).follow(visibility);
			}
		}
	}

	private void follow(final int visibility) {
		boolean show = visibility == VISIBLE;
		if (show) {
			setFollowingVisibility(visibility);
		}
		ScaleAnimation scale = new ScaleAnimation(show ? 0 : 1, show ? 1 : 0, show ? 0 : 1, show ? 1 : 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);
		if (!show) {
			scale.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setFollowingVisibility(visibility);
				}
			});
		}
		startAnimation(scale);
	}

	private void setFollowingVisibility(int visibility) {
		following = true;
		setVisibility(visibility);
		following = false;
	}
}
