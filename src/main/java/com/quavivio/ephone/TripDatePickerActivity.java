/*
 * Lets the user pick a start and end time for a trip, then opens TripPlayActivity with that range.
 * addBtnEvent, run from onCreate, binds the views, centers the map on the last known location and
 * seeds the range as today's midnight to now. Both range rows open a TripDateTimePickerDialog, and
 * the shared onDateSet callback uses isFrom to know which end to update. When TripPlayActivity
 * reports a published trip, this screen closes as well.
 */
package com.quavivio.ephone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.widget.TripDateTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripDatePickerActivity extends ExMapActivity implements View.OnClickListener,
		TripDateTimePickerDialog.OnDateSetListener {
	private MapView mMapView;
	private MapController mMapController;
	private Button backBtn;
	private Button nextBtn;
	private LinearLayout fromBtn;
	private LinearLayout toBtn;
	private TextView fromTv;
	private TextView toTv;
	/**
	 * Range ends in epoch milliseconds, passed unchanged as the trip time extras.
	 */
	private long from;
	private long to;
	private SimpleDateFormat sdf;
	/**
	 * Set just before a picker opens; tells onDateSet whether the chosen time belongs to from or
	 * to.
	 */
	private boolean isFrom;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_date_picker);
		initMapActivity(EPhoneApp.mApp.getBMapMan());
		addBtnEvent();
	}

	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		// Without a current location both stay 0, so the map animates to the converted point for
		// latitude 0, longitude 0.
		double dLat = 0;
		double dLng = 0;
		if (EPhoneApp.currentLocation != null) {
			dLat = EPhoneApp.currentLocation.getLatitude();
			dLng = EPhoneApp.currentLocation.getLongitude();
		}
		// GeoPoint takes microdegrees, e.g. 31.2 degrees becomes 31200000; the WGS84 fix is then
		// converted to Baidu coordinates before the map moves.
		GeoPoint point = new GeoPoint((int) (dLat * 1E6), (int) (dLng * 1E6));
		point = LatLonUtil.fromWgs84ToBaidu(point);
		mMapController.animateTo(point);

		fromBtn = (LinearLayout) findViewById(R.id.fromBtn);
		fromBtn.setOnClickListener(this);
		toBtn = (LinearLayout) findViewById(R.id.toBtn);
		toBtn.setOnClickListener(this);
		fromTv = (TextView) findViewById(R.id.fromTv);
		toTv = (TextView) findViewById(R.id.toTv);

		Date newDate = new Date();
		Calendar calendarFrom = Calendar.getInstance();
		Calendar calendarTo = Calendar.getInstance();
		calendarFrom.setTime(newDate);
		calendarTo.setTime(newDate);
		// Only hour, minute and second are cleared, so from keeps the current millisecond part,
		// while to stays at the current moment.
		calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
		calendarFrom.set(Calendar.MINUTE, 0);
		calendarFrom.set(Calendar.SECOND, 0);
		from = calendarFrom.getTimeInMillis();
		to = calendarTo.getTimeInMillis();
		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		fromTv.setText(sdf.format(calendarFrom.getTime()));
		toTv.setText(sdf.format(calendarTo.getTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.nextBtn:
			// Equal times pass; only a start strictly after the end shows the toast and keeps the
			// user on this screen.
			if(from>to){
				Toast.makeText(this, "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, TripPlayActivity.class);
			intent.putExtra("com.quavivio.ephone.USER_ID", EPhoneApp.uid);
			intent.putExtra("com.quavivio.ephone.USER_PIC", EPhoneApp.me.userPic);
			intent.putExtra("com.quavivio.ephone.JUST_VIEW_TRIP", true);
			intent.putExtra("com.quavivio.ephone.TRIP_FROM_TIME", from);
			intent.putExtra("com.quavivio.ephone.TRIP_TO_TIME", to);
			// Request code 18 is the one onActivityResult checks below.
			startActivityForResult(intent, 18);
			break;
		case R.id.fromBtn: {
			isFrom = true;
			TripDateTimePickerDialog dialog = new TripDateTimePickerDialog(this,
					from, true);
			dialog.setOnDateSetListener(this);
			dialog.show();
			break;
		}
		case R.id.toBtn: {
			isFrom = false;
			TripDateTimePickerDialog dialog = new TripDateTimePickerDialog(this,
					to, false);
			dialog.setOnDateSetListener(this);
			dialog.show();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onDateSet(long time) {
		// isFrom was set by whichever row opened the dialog, so the time and its label go to that
		// end.
		if (isFrom) {
			from = time;
			fromTv.setText(sdf.format(new Date(time)));
		} else {
			to = time;
			toTv.setText(sdf.format(new Date(time)));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Closes only when the played screen returns RESULT_OK with PUBLISH_TRIP_SUCCESS true; any
		// other result leaves this screen open to pick another range.
		if (resultCode==RESULT_OK&&requestCode == 18) {
			boolean isPublishSuccess = data
					.getBooleanExtra("com.quavivio.ephone.PUBLISH_TRIP_SUCCESS", false);
			if (isPublishSuccess) {
				finish();
			}
		}
	}
}
