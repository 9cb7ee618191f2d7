package com.quavivio.ephone;

import com.baidu.mapapi.MapActivity;

/**
 * Base of the map screens. The map manager is started and stopped by the service and the app.
 */
public class ExMapActivity extends MapActivity {

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
