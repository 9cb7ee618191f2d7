/*
 * A MapView whose touch handler reports every touch as consumed without passing it to MapView's
 * own handling, so touches never reach the base map's gesture code.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.MapView;

public class UserLocationBMapView extends MapView{

	public UserLocationBMapView(Context context) {
		super(context);
	}
	
	public UserLocationBMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UserLocationBMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return true;
	}

}
