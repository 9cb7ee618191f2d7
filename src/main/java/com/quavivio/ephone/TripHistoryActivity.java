/*
 * Shows a trip history screen. onCreate only sets the layout, while addBtnEvent looks up the back
 * button, progress bar and list and styles the list. The service callback and click interfaces are
 * implemented with empty bodies, so this class loads no data and handles no click.
 */
package com.quavivio.ephone;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;

/**
 * 显示历史记录的activity。
 */
public class TripHistoryActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,
		View.OnClickListener {
	private ServiceAdapter mServiceAdapter;
	private ListView tripHistoryListView;
	private Button backBtn;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_history);
	}

	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		tripHistoryListView = (ListView) findViewById(R.id.tripHistoryListView);
		// Styles the list flat: no fading edge, no divider, a transparent selector and cache hint,
		// with fast scroll on.
		tripHistoryListView.setFadingEdgeLength(0);
		tripHistoryListView.setCacheColorHint(0x0);
		tripHistoryListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		tripHistoryListView.setFastScrollEnabled(true);
		tripHistoryListView.setDividerHeight(0);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void callback(int messageId, Result result) {
	}

	@Override
	public void serviceReady() {
	}

}
