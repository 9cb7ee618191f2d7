/*
 * Acts as a router with no title bar: when the CloseAll extra is true it stops the four app
 * services, calls the application's onTerminate and finishes; otherwise it opens WelcomeActivity.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.quavivio.ephone.service.EPhoneAppService;
import com.quavivio.ephone.service.OfflineMapService;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.service.UploadPictureService;
import com.quavivio.ephone.service.UploadService;

public class NothingActivity extends ExActivity {

	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing CloseAll extra defaults to false, which takes the welcome path.
		boolean closeAll = getIntent().getBooleanExtra("CloseAll", false);

		if (closeAll) {
			stopService(new Intent(this, OfflineMapService.class));
			stopService(new Intent(this, EPhoneAppService.class));
			stopService(new Intent(this, UploadService.class));
			stopService(new Intent(this, UploadPictureService.class));
			EPhoneApp.mApp.onTerminate();
			finish();
		} else {
			Intent i = new Intent(NothingActivity.this, WelcomeActivity.class);
			startActivity(i);
		}
	}
}
