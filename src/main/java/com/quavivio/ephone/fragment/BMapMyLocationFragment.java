/*
 * Supplies MyLocationActivity as the activity class that MapActivityHostFragment requires.
 */
package com.quavivio.ephone.fragment;

import android.app.Activity;

import com.quavivio.ephone.MyLocationActivity;

public class BMapMyLocationFragment extends MapActivityHostFragment
{

	@Override
	protected Class<? extends Activity> getActivityClass()
	{
		return MyLocationActivity.class;
	}
}
