/*
 * Runs a bound local service that downloads offline map cities one at a time through MKOfflineMap
 * and shows their progress in one notification. A client binds, gets the instance from LocalBinder
 * and calls addToQueue. The tasks list holds the queued cities and currentCity holds the one
 * downloading. onGetOfflineMapState receives the progress, and at 100% it marks the city
 * downloaded, drops it and starts the head of the list. OfflineMapTableManager stores the current
 * city and the queue so onCreate can restore them after onDestroy.
 */
package com.quavivio.ephone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.mapapi.MKOLSearchRecord;
import com.baidu.mapapi.MKOLUpdateElement;
import com.baidu.mapapi.MKOfflineMap;
import com.baidu.mapapi.MKOfflineMapListener;
import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.OfflineMapActivity;
import com.quavivio.ephone.R;
import com.quavivio.ephone.parse.OfflineMapCity;
import com.quavivio.ephone.util.OfflineMapTableManager;

import java.util.ArrayList;

public class OfflineMapService extends Service implements MKOfflineMapListener {
	private static final String TAG = OfflineMapService.class.getSimpleName();

	private NotificationManager mNM;

	/**
	 * One fixed id is used for every notify and for cancel, so each notification replaces the
	 * previous one.
	 */
	private int NOTIFICATION = R.layout.activity_upload_image;

	private MKOfflineMap mOffline;

	/**
	 * A city started by addToQueue stays in this list while it downloads, so the counts reported
	 * include the current city.
	 */
	private ArrayList<OfflineMapCity> tasks;

	private OfflineMapTableManager manager;

	private OfflineMapCity currentCity;

	public ArrayList<OfflineMapCity> getTasks() {
		return tasks;
	}

	public OfflineMapCity getCurrentCity() {
		return currentCity;
	}

	public int getQueueSize() {
		return tasks.size();
	}

	/**
	 * Cities are matched by ID, so queuing a city already in tasks returns at once with no
	 * notification update.
	 */
	public void addToQueue(OfflineMapCity city) {
		for (OfflineMapCity cityInTasks : tasks) {
			if (cityInTasks.getCityID() == city.getCityID()) {
				return;
			}
		}

		// A download starts at once only when the queue is empty or no city is downloading.
		// Otherwise the city waits until onGetOfflineMapState reaches 100% for the current city.
		if (tasks.size() == 0 || currentCity == null) {
			tasks.add(city);
			// The results of remove and start are only logged and do not change what follows.
			boolean remove = mOffline.remove(city.getCityID());
			Log.d(TAG, "addToQueue remove ok:" + remove + "ID:" + city.getCityID());
			boolean start = mOffline.start(city.getCityID());
			Log.d(TAG, "addToQueue start ok:" + start + "ID:" + city.getCityID());
			// status 2: downloading
			city.setStatus(2);
			currentCity = city;
			manager.saveDownloadingCity(currentCity);
		} else {
			tasks.add(city);
		}
		// currentCity is non-null on both branches here. For example, adding a second city while
		// the first is at 40% shows 2 left, the first city's name and 40.
		showNotification(tasks.size(), currentCity.getCityName(), currentCity.getRatio());
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		tasks = new ArrayList<OfflineMapCity>();

		mOffline = new MKOfflineMap();
		// Passing this as the listener routes progress callbacks to onGetOfflineMapState, which
		// reads the tasks list created above.
		mOffline.init(EPhoneApp.mApp.getBMapMan(), this);

		manager = new OfflineMapTableManager(this);
		currentCity = manager.getDownloadingCity();

		ArrayList<OfflineMapCity> unDownloadedCitys = manager.getUnDownloadedCitys();
		if (unDownloadedCitys != null) {
			tasks.addAll(unDownloadedCitys);
		}

		// A city saved as downloading is paused, started again and shown with its saved ratio.
		if (currentCity != null) {
			boolean pause = mOffline.pause(currentCity.getCityID());
			Log.d(TAG, "onCreate pause ok:" + pause + "ID:" + currentCity);
			boolean start = mOffline.start(currentCity.getCityID());
			Log.d(TAG, "onCreate start ok:" + start + "ID:" + currentCity);
			showNotification(tasks.size(), currentCity.getCityName(), currentCity.getRatio());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service if it is killed, which runs
		// onCreate and its restore again.
		return Service.START_STICKY;
	}

	public ArrayList<MKOLSearchRecord> searchCity(String city) {
		return mOffline.searchCity(city);
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return mOffline.getHotCityList();
	}

	@Override
	public void onDestroy() {
		// Pausing and saving here, along with saving the queue below, gives onCreate what it reads
		// back through getDownloadingCity and getUnDownloadedCitys.
		if (currentCity != null) {
			mOffline.pause(currentCity.getCityID());
			manager.saveDownloadingCity(currentCity);
		}

		if (tasks != null && tasks.size() > 0) {
			manager.saveUnDownloadedCitys(tasks);
		}

		// Cancel the persistent notification.
		mNM.cancel(NOTIFICATION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in the same process as
	 * its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public OfflineMapService getService() {
			return OfflineMapService.this;
		}
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification(int left, String cityName, int ratio) {
		CharSequence text = "\u6b63\u5728\u4e0b\u8f7d...";

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());

		Intent intent = new Intent(this, OfflineMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates instead
		// of creating a new one each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, String.format(
				"\u6b63\u5728\u4e0b\u8f7d%s(\u672a\u4e0b\u8f7d%d\u4e2a)", cityName, left));
		contentView.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", ratio));
		// The bar's maximum is 100, so ratio is read as a percent; a ratio of 45 shows 45% and a
		// bar just under half full.
		contentView.setProgressBar(R.id.download_notification_pbar, 100, ratio, false);
		notification.contentView = contentView;

		notification.contentIntent = contentIntent;

		mNM.notify(NOTIFICATION, notification);
	}

	/**
	 * Show a notification when all downloads are finished.
	 */
	private void showFinishNotification() {
		CharSequence text = "\u4e0b\u8f7d\u5b8c\u6210";

		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());

		Intent intent = new Intent(this, OfflineMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, "\u79bb\u7ebf\u5730\u56fe\u4e0b\u8f7d\u5b8c\u6210");
		// Hides the progress row, since only the finish text is shown.
		contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE);
		notification.contentView = contentView;

		notification.contentIntent = contentIntent;

		mNM.notify(NOTIFICATION, notification);
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case 0:
				// For type 0 the state value is passed to getUpdateInfo as the city key.
				MKOLUpdateElement update = mOffline.getUpdateInfo(state);
				Log.d(TAG, String.format("%s : %d%%", update.cityName, update.ratio));
				// Progress for any city other than currentCity is logged but neither shown nor
				// stored.
				if (currentCity != null && currentCity.getCityID() == update.cityID) {
					showNotification(tasks.size(), update.cityName, update.ratio);
					currentCity.setRatio(update.ratio);
					if (update.ratio == 100) {
						// status 1: downloaded
						currentCity.setStatus(1);
						manager.saveDownloadedCity(currentCity);
						// The city is saved as downloaded before it leaves tasks, and currentCity
						// is cleared before the next start, so a failed start leaves nothing
						// marked as downloading.
						tasks.remove(currentCity);
						currentCity = null;
						mOffline.scan();
						if (tasks.size() > 0) {
							// If start fails, the city stays at the head of tasks with currentCity
							// null, so the next addToQueue starts its own city at once.
							boolean isOk = mOffline.start(tasks.get(0).getCityID());
							if (isOk) {
								currentCity = tasks.get(0);
								currentCity.setStatus(2);
								manager.saveDownloadingCity(currentCity);
							}
						} else {
							showFinishNotification();
						}
					}
				}
				break;
			// Types 4 and 6 are only logged, and any other type is ignored.
			case 4:
				Log.d(TAG, String.format("new offlinemap ver"));
				break;
			case 6:
				Log.d(TAG, String.format("add offlinemap num:%d", state));
				break;
		}
	}
}
