package com.quavivio.ephone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows the activity named by getActivityClass() as this fragment's view, through the
 * LocalActivityManager of the parent class.
 */
public abstract class MapActivityHostFragment extends MapActivityManagerFragment {

	protected abstract Class<? extends Activity> getActivityClass();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = new Intent(getActivity(), getActivityClass());
		Window w = getLocalActivityManager().startActivity(getClass().getName(), intent);
		View view = w.getDecorView();
		// A view made again (after a back stack pop) still sits in its old parent.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
}
