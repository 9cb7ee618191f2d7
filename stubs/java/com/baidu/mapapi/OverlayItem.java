// Stand-in for the Baidu map SDK's OverlayItem, written for this project.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;
import java.util.Arrays;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected Drawable mMarker;
	final String mTitle;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() { return mPoint; }

	public void setMarker(Drawable marker) { mMarker = marker; }

	/** The item's own marker set to the given state bits, or null when it has none. */
	public Drawable getMarker(int stateBitset) {
		if (mMarker != null) setState(mMarker, stateBitset);
		return mMarker;
	}

	/** State bits: 1 pressed, 2 selected, 4 focused. */
	public static void setState(Drawable drawable, int stateBitset) {
		int[] all = {android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_focused}, s = new int[3];
		int n = 0;
		for (int i = 0; i < 3; i++) if ((stateBitset >> i & 1) != 0) s[n++] = all[i];
		drawable.setState(Arrays.copyOf(s, n));
	}
}
