/*
 * Owns a LocalActivityManager and forwards each fragment lifecycle callback to it, so activities
 * embedded through it are created, resumed, paused, stopped and destroyed along with this
 * fragment. Their saved state is nested in the fragment's own outState under a single key and
 * handed back when the fragment is recreated. The manager exists only once onCreate has run, so
 * getLocalActivityManager returns null before then.
 */
package com.quavivio.ephone.fragment;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class MapActivityManagerFragment extends Fragment
{
	private static final String TAG = MapActivityManagerFragment.class.getSimpleName();
	private static final String BMAP_STATES_KEY = "MapActivityManagerFragment:States";

	private LocalActivityManager mLocalActivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()：" + getClass().getSimpleName());

		super.onCreate(savedInstanceState);

		// On first creation there is no saved bundle, and dispatchCreate receives null.
		Bundle bMapState = savedInstanceState != null ? savedInstanceState.getBundle(BMAP_STATES_KEY) : null;
		// The second argument puts the manager in single-activity mode, with the host activity as
		// parent.
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		mLocalActivityManager.dispatchCreate(bMapState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState()：" + getClass().getSimpleName());

		super.onSaveInstanceState(outState);

		Bundle bStates = mLocalActivityManager.saveInstanceState();
		// The key is only written when the manager has state to save, so on restore getBundle may
		// return null.
		if (bStates != null)
		{
			outState.putBundle(BMAP_STATES_KEY, bStates);
		}
	}

	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume()：" + getClass().getSimpleName());

		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause()
	{
		Log.d(TAG, "onPause()：" + getClass().getSimpleName());

		super.onPause();
		// Passing isFinishing tells the manager whether the parent is leaving for good or only
		// pausing.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop()
	{
		Log.d(TAG, "onStop()：" + getClass().getSimpleName());

		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()：" + getClass().getSimpleName());

		super.onDestroy();
		// Embedded activities are destroyed with the same finishing flag, so they can tell a final
		// exit from a configuration change.
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}

	public final LocalActivityManager getLocalActivityManager()
	{
		return mLocalActivityManager;
	}
}
