/*
 * Lets the user pick cities for offline map download through a started and bound
 * OfflineMapService. onCreate loads the downloaded, waiting and downloading cities from
 * OfflineMapTableManager once, then starts and binds the service. When the connection arrives,
 * serviceReady fills the list with the service's hot cities and reverse geocodes the current
 * location so the user's own city can be added near the top. The search bar swaps the adapter's
 * data for service search results, and clearing it restores the hot list. Each row's label and
 * button come from the three loaded snapshots, and a download click queues a new OfflineMapCity
 * with the service.
 */
package com.quavivio.ephone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKOLSearchRecord;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quavivio.ephone.parse.OfflineMapCity;
import com.quavivio.ephone.service.OfflineMapService;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.util.OfflineMapTableManager;
import com.quavivio.ephone.widget.SearchBar;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends ExActivity implements View.OnClickListener {

	private static String TAG = OfflineMapActivity.class.getSimpleName();

	private Button backBtn;
	private SearchBar mSearchBar;
	private OfflineMapAdapter adapterHotCity;
	private ListView listViewHotCitys;
	private ArrayList<MKOLSearchRecord> hotCitys;
	private ArrayList<OfflineMapCity> downloadeds; // 已下载
	private ArrayList<OfflineMapCity> undownloadeds;// 等待下载
	private OfflineMapCity currentCity;// 正在下载

	/**
	 * Created in initSearch before the service connects, so serviceReady can use it for the
	 * reverse geocode.
	 */
	private MKSearch mSearch = null;

	private OfflineMapTableManager manager;

	/**
	 * Runs when the service connects. The adapter keeps a reference to hotCitys itself, so later
	 * inserts into hotCitys show up after notifyDataSetChanged. Reverse geocoding is skipped
	 * without a known location, and its answer arrives in onGetAddrResult.
	 */
	private void serviceReady() {
		hotCitys = mBoundService.getHotCityList();
		adapterHotCity.setData(hotCitys);
		adapterHotCity.notifyDataSetChanged();
		if (EPhoneApp.currentLocation != null && mSearch != null) {
			mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(
					EPhoneApp.currentLocation.getLatitude(),
					EPhoneApp.currentLocation.getLongitude()));
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to OfflineMapService.LocalBinder, so the service must run in this
			// process.
			mBoundService = ((OfflineMapService.LocalBinder) service)
					.getService();
			serviceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}

	};
	private OfflineMapService mBoundService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_offline_map);
		initLayout();
		initSearch();
		manager = new OfflineMapTableManager(this);
		currentCity = manager.getDownloadingCity();
		downloadeds = manager.getDownloadedCitys();
		undownloadeds = manager.getUnDownloadedCitys();
		Intent startServiceIntent = new Intent(OfflineMapActivity.this,
				OfflineMapService.class);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy, so queued downloads can continue.
		startService(startServiceIntent);
		bindService(new Intent(OfflineMapActivity.this,
				OfflineMapService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Service connection callbacks are delivered on the main thread after onCreate returns, so
		// the adapter exists before serviceReady uses it.
		adapterHotCity = new OfflineMapAdapter(this);
		listViewHotCitys.setAdapter(adapterHotCity);
	}

	private void initLayout() {
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		mSearchBar = (SearchBar) findViewById(R.id.searchBar);
		mSearchBar.getInputEditText().setHint("输入城市名称");
		mSearchBar
				.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {

					@Override
					public void onInputClear() {
						// Clearing the input puts the hot city list back in place of search
						// results.
						adapterHotCity.setData(hotCitys);
						adapterHotCity.notifyDataSetChanged();
					}

					@Override
					public void onIMESearchClick() {
						doSerach();
					}
				});
		listViewHotCitys = (ListView) findViewById(R.id.ListView_off_search_hotcity);
	}

	private void initSearch() {
		mSearch = new MKSearch();
		mSearch.init(EPhoneApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Only a result with error 0 feeds the list; the city name from the address is
				// looked up in the service, and its first record is taken as the current city.
				if (error == 0 && res != null) {
					String city = res.addressComponents.city;
					if (!CommonUtil.isEmptyString(city)) {
						ArrayList<MKOLSearchRecord> records = mBoundService
								.searchCity(city);
						boolean isIn = false;
						if (records != null && records.size() > 0) {
							// 将定位到的当前城市加入热门城市列表
							MKOLSearchRecord mCurrentOLSearchRecord = records
									.get(0);
							// Matching is by cityID, so a city already among the hot ones is not
							// added twice.
							for (MKOLSearchRecord mhot : hotCitys) {
								if (mhot.cityID == mCurrentOLSearchRecord.cityID) {
									isIn = true;
									break;
								}
							}
							if (!isIn) {
								// The current city goes second when the list has at least two
								// entries: with five hot cities it lands at index 1, and with one
								// or none it is appended, which puts it at index 1 or 0.
								if (hotCitys.size() > 1) {
									hotCitys.add(
											1,
											mCurrentOLSearchRecord);
								} else {
									hotCitys.add(mCurrentOLSearchRecord);
								}
								adapterHotCity.setData(hotCitys);
								adapterHotCity.notifyDataSetChanged();
							}

						}
					}
				} else {
					Log.d(TAG, "错误号:" + error);
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {

			}

		});

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	/**
	 * Does nothing for an empty key, and a null search result leaves the shown list as it is.
	 * Results replace the adapter data while hotCitys stays untouched, so clearing the input
	 * restores it.
	 */
	private void doSerach() {

		String key = mSearchBar.getInputEditText().getText().toString();
		if (!CommonUtil.isEmptyString(key)) {
			ArrayList<MKOLSearchRecord> records = mBoundService
					.searchCity(key);
			if (records != null) {
				adapterHotCity.setData(records);
				adapterHotCity.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row adapter over MKOLSearchRecord; records starts empty and is replaced, not copied, by
	 * setData.
	 */
	public class OfflineMapAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<MKOLSearchRecord> records;

		public OfflineMapAdapter(Context c) {
			context = c;
			records = new ArrayList<MKOLSearchRecord>();
		}

		@Override
		public int getCount() {
			return records.size();
		}

		public void clear() {
			if (records != null) {
				records.clear();
			}
		}

		public void setData(ArrayList<MKOLSearchRecord> mKOLSearchRecords) {
			// A null argument is ignored and the previous list stays.
			if (mKOLSearchRecords != null) {
				records = mKOLSearchRecords;
			}
		}

		@Override
		public MKOLSearchRecord getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever setData swaps the list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			final MKOLSearchRecord record = records.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.offline_map_item, null);
				holder.cityName = (TextView) convertView
						.findViewById(R.id.cityName);
				holder.cityState = (TextView) convertView
						.findViewById(R.id.cityState);
				holder.downloadBtn = (Button) convertView
						.findViewById(R.id.downloadBtn);
				// The button carries the row's state label as its tag, so its click handler can
				// update that label.
				holder.downloadBtn.setTag(holder.cityState);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is set on every bind so it captures this position's record, not the one
			// a recycled view showed before.
			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The new entry starts at ratio 0 and status 0, with size and name copied from
					// the record.
					OfflineMapCity city = new OfflineMapCity();
					city.setCityID(record.cityID);
					city.setCityName(record.cityName);
					city.setRatio(0);
					city.setSize(record.size);
					city.setStatus(0);
					TextView tvState = (TextView) v.getTag();
					// An empty queue or no current city means this city starts at once (status 2).
					// Otherwise it stays at status 0 and waits.
					if (mBoundService.getQueueSize() == 0 || mBoundService.getCurrentCity() == null) {
						city.setStatus(2);
						tvState.setText("正在下载...");
					} else {
						tvState.setText("(等待下载)");
					}
					mBoundService.addToQueue(city);
					// Disabling the button keeps the same city from being queued twice from this
					// row.
					v.setEnabled(false);
				}
			});
			// Label and button are reset on each bind because views are recycled. The checks below
			// then override in order, so downloading wins over waiting, which wins over
			// downloaded: a city in both downloadeds and currentCity shows as downloading with its
			// button disabled.
			holder.cityState.setText("(未下载)");
			holder.downloadBtn.setEnabled(true);
			if (downloadeds != null && isIn(downloadeds, record.cityID)) {
				// 已经下载的，状态为已下载
				holder.cityState.setText("(已下载)");
			}

			if (undownloadeds != null && isIn(undownloadeds, record.cityID)) {
				// 等待下载
				holder.downloadBtn.setEnabled(false);
				holder.cityState.setText("(等待下载)");
			}

			if (currentCity != null && currentCity.getCityID() == record.cityID) {
				// 正在下载
				holder.downloadBtn.setEnabled(false);
				holder.cityState.setText("正在下载...");
			}

			holder.cityName.setText(record.cityName);
			holder.size.setText(CommonUtil.getFileSize(record.size));
			if (currentCity != null) {
				Log.d(TAG, "curren city:" + currentCity.getCityID()
						+ "item position:" + position + "item city id:"
						+ record.cityID + "item city name:" + record.cityName
						+ "item status:" + holder.cityState.getText()
						+ "item button enable:" + holder.downloadBtn.isEnabled());
			}
			return convertView;
		}

		private class ViewHolder {

			public TextView cityName;
			public TextView cityState;
			public TextView size;
			public Button downloadBtn;
		}

	}

	/**
	 * Linear scan by cityID; an empty list gives false.
	 */
	private boolean isIn(List<OfflineMapCity> list, int cityID) {
		for (OfflineMapCity item : list) {
			if (item.getCityID() == cityID) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
		// The adapter's records may be the same list as hotCitys, so both clears can empty one
		// list; the table snapshots are cleared too as the activity goes away.
		if (adapterHotCity != null) {
			adapterHotCity.clear();
		}
		if (hotCitys != null) {
			hotCitys.clear();
		}
		if (downloadeds != null) {
			downloadeds.clear();
		}
		if (undownloadeds != null) {
			undownloadeds.clear();
		}
	}
}
