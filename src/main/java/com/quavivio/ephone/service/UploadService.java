/*
 * Uploads queued images to a socket server one at a time, from a background service that stays in
 * the foreground while work is pending. Images come from produce, or from pending database records
 * at start, and a single consumer loop takes them off the queue. Each image moves through three
 * steps: request a key, optionally publish dish details through the HTTP client, then stream the
 * file in blocks. Socket callbacks and a main-thread Handler pass each reply to pool threads,
 * which start the next step. Shared fields such as currentUploadImage, isWaiting and waitType
 * record the step to resume when the network returns.
 */
package com.quavivio.ephone.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.util.Log;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.db.UploadImageDatabaseImpl;
import com.quavivio.ephone.protocol3537.Response;
import com.quavivio.ephone.protocol3537.ResponseFactory;
import com.quavivio.ephone.protocol3537.UploadImageDataRequest;
import com.quavivio.ephone.protocol3537.UploadImageDataResponse;
import com.quavivio.ephone.protocol3537.UploadImageRequest;
import com.quavivio.ephone.protocol3537.UploadImageResponse;
import com.quavivio.ephone.util.ProtocolUtil;
import com.quavivio.ephone.util.SocketConnection;
import com.quavivio.ephone.util.UiCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own socket callback, so every reply and failure from the upload connection comes
 * back to onRecvData, onSendFailed or onConnectError here. Binding is not supported; callers reach
 * the running service through getInstance.
 */
public class UploadService extends Service implements SocketConnection.Callback {

	private static final String TAG = "UploadService";

	private static final String TASKNAME = "USSocketConnection";
	/**
	 * Monitor the Consumer loop waits on, and resetData notifies, to start the next image.
	 */
	private static final String UITLOCK = "UITLOCK";

	private static final String uploadSrvName = "upload-server.example";
	private static final int uploadSrvPort = 8826;

	/**
	 * waitType codes record which step was stopped for lack of network, so reUploadImage can
	 * resume exactly that step.
	 */
	private static final int WAIT_UPLOAD_IMAGE = 1;
	private static final int WAIT_PUBLISH_DELICACY = 2;
	private static final int WAIT_UPLOAD_IMAGE_DATA_1 = 3;
	private static final int WAIT_UPLOAD_IMAGE_DATA_2 = 4;
	private static final int WAIT_ON_SEND_FAILED = 5;

	/**
	 * Fixed pool size; one thread is held by the Consumer loop for the service's life, and
	 * ResumeUpload takes another while it runs.
	 */
	private static final int MAX_WORK_THREAD = 6;
	/**
	 * Queue capacity; produce blocks its caller while 200 images are queued.
	 */
	private static final int MAX_UPLOAD_NUM = 200;
	/**
	 * Handler message code for a delayed socket reconnect, posted by onConnectError.
	 */
	private static final int RECONNECT_MESSAGE = 1000;
	/**
	 * Retry limit shared by dish publishing (pdTryTimes) and failed sends (sdTryTimes).
	 */
	private static final int MAX_RECONNECT_NUM = 3;

	/**
	 * Block size while only mobile data is up; a 102400-byte buffer then goes out in 50 sends
	 * instead of the 10 sends it takes at WIFI_RANGE.
	 */
	private static final int MOBILE_RANGE = 2048;
	private static final int WIFI_RANGE = 10240; // 正数表示block的最大数据量
	/**
	 * One file read fills at most this many bytes, which are then sent in blocks of at most range
	 * bytes each.
	 */
	private static final int BUFFER_SIZE = 100 * 1024;

	/**
	 * Set in onCreate and never cleared, so getInstance can still return the service after it is
	 * destroyed.
	 */
	private static UploadService INSTANCE = null;
	/**
	 * Static so it can be changed before the service exists; checkUploadAvailable reads it on
	 * every step.
	 */
	private static boolean UPLOAD_WIFI_ONLY = false;
	/**
	 * Shared id counter; generate starts at 1001 and wraps back to 1000.
	 */
	private static int messageId = 1000;

	private ConnectionMonitor mConnectionReceiver;
	private SocketConnection mSocketConnection;
	/**
	 * FIFO of pending images, guarded by the service monitor in produce, consume and getCount.
	 */
	private Queue<UploadImage> queue = new LinkedList<UploadImage>();

	private EPhoneAPIClient client;
	private ExecutorService pool;
	private PowerManager pm;
	private WakeLock wakeLock;
	private UploadTaskListener uploadTaskListener;
	private UploadImageDatabaseImpl uploadImageDatabaseImpl;

	private boolean isRunning = false;
	private boolean isMobileAvailable = false;
	private boolean isWifiAvailable = false;

	private boolean isUploading = false;
	private boolean isWaiting = false;
	/**
	 * Holds the last step passed to checkUploadAvailable, even when that call did not have to
	 * wait.
	 */
	private int waitType = 0;

	/**
	 * finePercent is the exact progress; coarsePercent is the last whole percent reported, so the
	 * listener hears at most one update per percent.
	 */
	private double finePercent = 0;
	private int coarsePercent = 0;

	/**
	 * Image currently in flight; null between images, after resetData.
	 */
	private UploadImage currentUploadImage;
	/**
	 * Last packet that failed to send, kept so reUploadImage can resend it after a network wait.
	 */
	private SendData currentSendData;
	/**
	 * Opened on the current file by startUploadImage and read sequentially by uploadImageData.
	 */
	private RandomAccessFile raf;
	private byte[] buffer;
	/**
	 * Copy of the block just sent; reUploadImage resends it on a WAIT_UPLOAD_IMAGE_DATA_2 resume.
	 */
	private byte[] block;
	/**
	 * readLength is the byte count of the current buffer fill; copyLength is how much of it has
	 * been sent. They are equal when the buffer is used up, and both are 0 before the first read.
	 */
	private int readLength;
	private int copyLength;
	private int range = WIFI_RANGE;
	/**
	 * Retry counters for dish publishing and failed sends, cleared only by resetData.
	 */
	private int pdTryTimes;
	private int sdTryTimes;

	private File logFile;
	private File logDataFile;
	private FileWriter logFw;
	private FileOutputStream logDataFos;
	private SimpleDateFormat sdf;

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the service. Publish
	 * results cross through it before going back to a pool thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reconnect only if the connection still exists, reports state -1 and has not been
			// destroyed; otherwise the delayed message is dropped.
			if (msg.what == RECONNECT_MESSAGE) {
				if (mSocketConnection != null
						&& mSocketConnection.getConnectionState() == -1
						&& !mSocketConnection.isDestroy()) {
					mSocketConnection.closeConnection();
					mSocketConnection.reconnect();
					Log.d(TAG, "socket is close，reconnect");
					Log("socket is close，reconnect");
				}
			} else if (msg.what == 1038) {
				final Twitter twitter = (Twitter) msg.obj;
				Runnable task = new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						if (twitter != null) {
							// Success is saved to the database, so a later resume skips publishing
							// and goes straight to the image data.
							currentUploadImage.isCreateDelicacy = true;
							uploadImageDatabaseImpl
									.updateUploadImageCreateDelicacy(currentUploadImage);
							uploadImageData();
						} else {
							// Up to MAX_RECONNECT_NUM retries 10 seconds apart; after that the
							// image is dropped from this run through resetData, and its database
							// record stays.
							if (pdTryTimes >= MAX_RECONNECT_NUM) {
								resetData();
							} else {
								try {
									Thread.sleep(10000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								pdTryTimes++;
								publishDelicacy(currentUploadImage);
							}
						}
					}
				};
				pool.execute(task);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		initLog();
		Log.d(TAG, "UploadService：onCreate()");
		Log("UploadService：onCreate()");
		// INSTANCE and isRunning are set before the pool starts, because the Consumer loop runs
		// only while isRunning is true.
		INSTANCE = this;
		isRunning = true;
		client = new EPhoneAPIClient();
		// Reads the current network state once, since the receiver only reacts to later changes.
		checkNetworkConnection();
		mConnectionReceiver = new ConnectionMonitor();
		startMonitoringConnection();
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		uploadImageDatabaseImpl = new UploadImageDatabaseImpl(this);
		// The Consumer task holds one pool thread; all per-step work shares the rest.
		pool = Executors.newFixedThreadPool(MAX_WORK_THREAD);
		pool.execute(new Consumer());
		// Resume pending database uploads only when a user id is known; otherwise the service
		// stays idle until produce is called.
		if (EPhoneApp.uid != null) {
			pool.execute(new ResumeUpload());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "UploadService：onStartCommand()");
		Log("UploadService：onStartCommand()");
		// The system will not recreate the service after killing it; pending work is picked up on
		// the next start through ResumeUpload.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "UploadService：onDestroy()");
		Log("UploadService：onDestroy()");
		isRunning = false;
		stopMonitoringConnection();
		client.close();
		// shutdown stops new tasks from being accepted; tasks already queued or running are
		// allowed to finish.
		if (pool != null) {
			if (!pool.isShutdown()) {
				pool.shutdown();
			}
		}
		// Releases the wake lock, leaves the foreground and destroys the socket, even if an image
		// is mid-upload.
		releaseConnection();
		if (logFw != null) {
			try {
				logFw.flush();
				logFw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (logDataFos != null) {
			try {
				logDataFos.flush();
				logDataFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static UploadService getInstance() {
		return INSTANCE;
	}

	/**
	 * Turning wifi-only off while a step is waiting resumes it at once if any network is up.
	 * Turning it on takes effect at the next checkUploadAvailable.
	 */
	public static void setUploadWifiOnly(boolean uploadWifiOnly) {
		UPLOAD_WIFI_ONLY = uploadWifiOnly;
		if (INSTANCE != null && !UPLOAD_WIFI_ONLY && INSTANCE.isWaiting) {
			if (INSTANCE.isWifiAvailable || INSTANCE.isMobileAvailable) {
				INSTANCE.reUploadImage();
			}
		}
	}

	/**
	 * Refreshes both availability flags and picks the block size: WIFI_RANGE when wifi is up,
	 * MOBILE_RANGE for mobile only, and WIFI_RANGE when neither is up.
	 */
	private void checkNetworkConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetworkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetworkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		isMobileAvailable = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
		isWifiAvailable = wifiNetworkInfo.isConnected();
		if (isWifiAvailable) {
			range = WIFI_RANGE;
		} else if (isMobileAvailable) {
			range = MOBILE_RANGE;
		} else {
			range = WIFI_RANGE;
		}
		Log.d(TAG, "checkNetworkConnection =================== isMobileAvailable："
				+ isMobileAvailable + " isWifiAvailable：" + isWifiAvailable
				+ " range：" + range);
		Log("checkNetworkConnection =================== isMobileAvailable："
				+ isMobileAvailable + " isWifiAvailable：" + isWifiAvailable
				+ " range：" + range);
	}

	/**
	 * Connectivity broadcasts drive ConnectionMonitor, which resumes waiting work.
	 * stopMonitoringConnection must be paired with this call.
	 */
	private void startMonitoringConnection() {
		final IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionReceiver, filter);
	}

	private void stopMonitoringConnection() {
		unregisterReceiver(mConnectionReceiver);
	}

	/**
	 * Returns true when the step must wait. It resets isWaiting, records waitType, then sets
	 * isWaiting again if the needed network is missing: wifi in wifi-only mode, otherwise any
	 * network. Callers skip sending when this returns true.
	 */
	private boolean checkUploadAvailable(int waitType) {
		isWaiting = false;
		this.waitType = waitType;
		if (UPLOAD_WIFI_ONLY) {
			if (!isWifiAvailable) {
				isWaiting = true;
				Log.d(TAG, "UploadService isWaiting：" + isWaiting + " waitType："
						+ getWaitTypeStr(waitType));
				Log("UploadService isWaiting：" + isWaiting + " waitType："
						+ getWaitTypeStr(waitType));
			}
		} else {
			if (!isMobileAvailable && !isWifiAvailable) {
				isWaiting = true;
				Log.d(TAG, "UploadService isWaiting：" + isWaiting + " waitType："
						+ getWaitTypeStr(waitType));
				Log("UploadService isWaiting：" + isWaiting + " waitType："
						+ getWaitTypeStr(waitType));
			}
		}
		return isWaiting;
	}

	/**
	 * Maps a waitType code to its name for logging; unknown codes give an empty string.
	 */
	private String getWaitTypeStr(int waitType) {
		String str = "";
		if (waitType == WAIT_UPLOAD_IMAGE) {
			str = "WAIT_UPLOAD_IMAGE";
		} else if (waitType == WAIT_PUBLISH_DELICACY) {
			str = "WAIT_PUBLISH_DELICACY";
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_1) {
			str = "WAIT_UPLOAD_IMAGE_DATA_1";
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_2) {
			str = "WAIT_UPLOAD_IMAGE_DATA_2";
		} else if (waitType == WAIT_ON_SEND_FAILED) {
			str = "WAIT_ON_SEND_FAILED";
		}
		return str;
	}

	/**
	 * Resumes after a network wait: always swaps in a fresh socket, then repeats the step recorded
	 * in waitType. waitType 0 only reconnects.
	 */
	private void reUploadImage() {
		if (mSocketConnection != null) {
			mSocketConnection.stop();
			mSocketConnection.destroy();
		}
		mSocketConnection = new SocketConnection(EPhoneApp.nwmgr);
		mSocketConnection.setTaskName(TASKNAME);
		mSocketConnection.setCallback(UploadService.this);
		mSocketConnection.connect(uploadSrvName, uploadSrvPort, 30 * 1000);
		if (waitType == WAIT_UPLOAD_IMAGE) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImage >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImage >>>>>>>>>>>>>>>>>>>>>>>>>");
			uploadImage(currentUploadImage);
		} else if (waitType == WAIT_PUBLISH_DELICACY) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< publishDelicacy >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< publishDelicacy >>>>>>>>>>>>>>>>>>>>>>>>>");
			publishDelicacy(currentUploadImage);
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_1) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_1 >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_1 >>>>>>>>>>>>>>>>>>>>>>>>>");
			uploadImageData();
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_2) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_2 >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_2 >>>>>>>>>>>>>>>>>>>>>>>>>");
			// uploadedLength already includes the saved block, so subtracting block.length gives
			// back that block's start offset; with 20480 uploaded and a 10240 block the offset is
			// 10240.
			uploadImageData(EPhoneApp.uid, currentUploadImage.packetNum,
					currentUploadImage.isEnd, currentUploadImage.key,
					currentUploadImage.uploadedLength - block.length, block);
		} else if (waitType == WAIT_ON_SEND_FAILED) {
			// Resends the saved packet with its delivery fields cleared, counting as one more send
			// retry.
			sdTryTimes++;
			currentSendData.tryTimes = 0;
			currentSendData.clientCode = 0;
			currentSendData.isSuccessed = false;
			mSocketConnection.sendData(currentSendData);
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< reSendData >>>>>>>>>>>>>>>>>>>>>>>>> sdTryTimes："
							+ sdTryTimes);
			Log.w(TAG, currentSendData.toString());
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< reSendData >>>>>>>>>>>>>>>>>>>>>>>>> sdTryTimes："
					+ sdTryTimes);
			Log(currentSendData.toString());
		}
	}

	/**
	 * Resumes work when a usable network returns and marks the upload as waiting when all
	 * connectivity is lost. The waiting step itself is not cancelled; it is skipped until
	 * reUploadImage runs.
	 */
	private class ConnectionMonitor extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				Log.d(TAG,
						"ConnectionMonitor == onReceive == noConnectivity："
								+ noConnectivity);
				Log("ConnectionMonitor == onReceive == noConnectivity："
						+ noConnectivity);
				// Resume only if a step is waiting and the network it needs is up, using the same
				// wifi-only rule as checkUploadAvailable.
				if (!noConnectivity) {
					checkNetworkConnection();
					if (isWaiting) {
						if (UPLOAD_WIFI_ONLY) {
							if (isWifiAvailable) {
								reUploadImage();
							}
						} else {
							if (isMobileAvailable || isWifiAvailable) {
								reUploadImage();
							}
						}
					}
				} else {
					// Losing connectivity forces isWaiting, so the next connectivity broadcast
					// triggers reUploadImage.
					isMobileAvailable = false;
					isWifiAvailable = false;
					if (!isWaiting) {
						isWaiting = true;
					}
					Log.d(TAG,
							"ConnectionMonitor == onReceive == isMobileAvailable："
									+ isMobileAvailable
									+ " isWifiAvailable："
									+ isWifiAvailable + " isWaiting：" + isWaiting);
					Log("ConnectionMonitor == onReceive == isMobileAvailable："
							+ isMobileAvailable + " isWifiAvailable："
							+ isWifiAvailable + " isWaiting：" + isWaiting);
				}
			}
		}
	}

	@Override
	public void onConnectSuccessed() {
		Log.d(TAG, "UploadService：onConnectSuccessed()");
		Log("UploadService：onConnectSuccessed()");
	}

	@Override
	public void onConnectError(int errorCode) {
		Log.d(TAG, "UploadService：onConnectError()");
		Log("UploadService：onConnectError()");
		// Schedules a reconnect attempt 5 seconds later on the Handler; repeated errors schedule
		// repeated attempts.
		mHandler.sendEmptyMessageDelayed(RECONNECT_MESSAGE, 5 * 1000);
	}

	@Override
	public void onSendFailed(final SendData sendData) {
		Log.d(TAG, "UploadService：onSendFailed()");
		Log.d(TAG, sendData.toString());
		Log("UploadService：onSendFailed()");
		Log(sendData.toString());
		if (sdTryTimes >= MAX_RECONNECT_NUM) {
			resetData();
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					Log.d(TAG,
							"UploadService：onSendFailed() reSendData Thread.sleep(2000)");
					Log.d(TAG, sendData.toString());
					Log("UploadService：onSendFailed() reSendData Thread.sleep(2000)");
					Log(sendData.toString());
					// Saved before the network check, so reUploadImage can resend this packet if
					// the check says to wait.
					currentSendData = sendData;
					if (!checkUploadAvailable(WAIT_ON_SEND_FAILED)) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (sdTryTimes >= 2) {
							mSocketConnection.closeConnection();
							mSocketConnection.reconnect();
						}
						sdTryTimes++;
						// Delivery fields are cleared so the socket treats the packet as new.
						sendData.tryTimes = 0;
						sendData.clientCode = 0;
						sendData.isSuccessed = false;
						mSocketConnection.sendData(sendData);
						Log.d(TAG,
								"UploadService：onSendFailed() reSendData sdTryTimes："
										+ sdTryTimes);
						Log.d(TAG, sendData.toString());
						Log("UploadService：onSendFailed() reSendData sdTryTimes："
								+ sdTryTimes);
						Log(sendData.toString());
					}
				}
			};
			pool.execute(task);
		}
	}

	@Override
	public void onRecvData(final byte[] bytes, final SendData sendData) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Log.d(TAG, "UploadService：onRecvData()");
				Log.d(TAG, sendData.toString());
				Log("UploadService：onRecvData()");
				Log(sendData.toString());
				Response response = ResponseFactory.create(bytes,
						sendData.protocolNo);
				switch (sendData.protocolNo) {
				case ResponseFactory.UPLOAD_IMAGE_PROTOCOL:
					if (response != null) {
						UploadImageResponse resp = (UploadImageResponse) response;
						// The server key is saved to the database at once, so a resume after a
						// restart skips the key request.
						currentUploadImage.key = resp.key;
						uploadImageDatabaseImpl
								.updateUploadImage(currentUploadImage);
						Log.d(TAG,
								"=============================== upload image success ===============================");
						Log("=============================== upload image success ===============================");
						// Type 0 goes straight to the file data; type 1 publishes dish details
						// first.
						if (currentUploadImage.imageType == 0) {
							uploadImageData();
						} else if (currentUploadImage.imageType == 1) {
							publishDelicacy(currentUploadImage);
						}
					} else {
						resetData();
					}
					break;
				case ResponseFactory.UPLOAD_IMAGE_DATA_PROTOCOL:
					// Data replies are ignored when there is no key.
					if (currentUploadImage.key != 0) {
						if (response != null) {
							UploadImageDataResponse resp = (UploadImageDataResponse) response;
							// A processIdentity other than 0 is treated as a failure and ends the
							// image.
							if (resp.processIdentity == 0) {
								// Progress is saved only when the whole buffer has been acked.
								// Clearing both counters makes the next uploadImageData read a
								// fresh buffer. A resume then seeks to a buffer boundary and never
								// to the middle of one.
								if (readLength == copyLength) {
									readLength = 0;
									copyLength = 0;
									uploadImageDatabaseImpl
											.updateUploadImageData(currentUploadImage);
								}
								if (uploadTaskListener != null) {
									// With fileSize 300000 and 150000 uploaded, finePercent is
									// 50.0. The listener is called only when this whole number
									// passes coarsePercent.
									finePercent = ((double) currentUploadImage.uploadedLength)
											* 100
											/ currentUploadImage.fileSize;
									if ((int) finePercent > coarsePercent) {
										coarsePercent = (int) finePercent;
										uploadTaskListener
												.updateProcess(currentUploadImage);
									}
								}
								Log.d(TAG,
										"upload image data success == isEnd："
												+ currentUploadImage.isEnd
												+ " packetNum："
												+ currentUploadImage.packetNum
												+ " uploadedLength："
												+ currentUploadImage.uploadedLength);
								Log("upload image data success == isEnd："
										+ currentUploadImage.isEnd
										+ " packetNum："
										+ currentUploadImage.packetNum
										+ " uploadedLength："
										+ currentUploadImage.uploadedLength);
								// Each ack triggers the next block, so only one data packet is
								// outstanding at a time.
								uploadImageData();
							} else {
								resetData();
							}
						} else {
							resetData();
						}
					}
					break;
				}
			}
		};
		pool.execute(task);
	}

	/**
	 * Keeps exactly one image in flight. isUploading is set before consume and cleared only by
	 * resetData, which also wakes this loop through UITLOCK; the flag is read again under the lock,
	 * so a reset just before the wait is not missed. UITLOCK is a string literal, so the same
	 * literal anywhere in the process is the same monitor.
	 */
	class Consumer implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (isRunning) {
				if (!isUploading) {
					isUploading = true;
					consume();
				} else {
					synchronized (UITLOCK) {
						try {
							if (isUploading) {
								UITLOCK.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Adds an image to the queue, blocking while it holds MAX_UPLOAD_NUM entries. notifyAll wakes
	 * a consume call waiting on the empty queue. The first item also acquires the wake lock, the
	 * foreground notification, the read buffer and the socket.
	 */
	public synchronized void produce(UploadImage uploadImage) {
		notifyAll();
		while (queue.size() == MAX_UPLOAD_NUM) {
			Log.d(TAG, Thread.currentThread().getName() + " 上传队列满！等待中。。。");
			Log(Thread.currentThread().getName() + " 上传队列满！等待中。。。");
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		acquireConnection();
		queue.offer(uploadImage);
		Log.d(TAG, Thread.currentThread().getName() + " 添加 "
				+ uploadImage.mediaFilePath + " 到上传队列中 ，当前个数：" + getCount());
		Log(Thread.currentThread().getName() + " 添加 "
				+ uploadImage.mediaFilePath + " 到上传队列中 ，当前个数：" + getCount());
	}

	/**
	 * Called only from the Consumer loop, with isUploading already set. It waits on the service
	 * monitor while the queue is empty, releasing the connection and wake lock meanwhile, then
	 * starts the head image. Any early exit goes through resetData so the loop can move on.
	 */
	public synchronized void consume() {
		notifyAll();
		while (queue.size() == 0) {
			Log.d(TAG, Thread.currentThread().getName() + " 上传队列空！等待中。。。");
			Log(Thread.currentThread().getName() + " 上传队列空！等待中。。。");
			releaseConnection();
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		currentUploadImage = queue.poll();
		Log.d(TAG, Thread.currentThread().getName() + " 正在上传 "
				+ currentUploadImage.mediaFilePath + "。。。 " + ",当前个数: " + getCount());
		Log(Thread.currentThread().getName() + " 正在上传 "
				+ currentUploadImage.mediaFilePath + "。。。 " + ",当前个数: " + getCount());

		// No user id, or a null queue entry, ends this image without touching its files.
		if (EPhoneApp.uid == null || currentUploadImage == null) {
			resetData();
			return;
		}

		try {
			File file = new File(currentUploadImage.mediaFilePath);
			boolean isExist = file.exists();
			boolean fileHasContent = file.length() != 0;
			// The prepared file is used when it exists and is non-empty. Otherwise it is rebuilt
			// from srcMediaFilePath, and the new path is written to the database and the image.
			if (isExist && fileHasContent) {
				startUploadImage(file);
			} else {
				file.delete();
				file = new File(currentUploadImage.srcMediaFilePath);
				isExist = file.exists();
				fileHasContent = file.length() != 0;
				if (isExist && fileHasContent) {
					String localFilePath = UiCommon.INSTANCE
							.decode17BitmapFromFileToSD(
									currentUploadImage.srcMediaFilePath,
									currentUploadImage.captureTime);
					if (localFilePath == null) {
						resetData();
						return;
					}
					uploadImageDatabaseImpl.updateUploadImageMediaFilePath(
							currentUploadImage, localFilePath);
					currentUploadImage.mediaFilePath = localFilePath;
					file = new File(localFilePath);
					startUploadImage(file);

				} else {
					// Neither file is usable, so the record is deleted and the image is skipped.
					uploadImageDatabaseImpl
							.deleteUploadImage(currentUploadImage);
					resetData();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetData();
		}

	}

	public synchronized int getCount() {
		return queue.size();
	}

	/**
	 * Sets up the resources once per busy period: the first call takes a partial wake lock, enters
	 * the foreground and allocates the buffer. A socket is created and connected, with a 30-second
	 * timeout, whenever none exists.
	 */
	private synchronized void acquireConnection() {
		if (wakeLock == null) {
			Log.w(TAG, "=============== acquireWakeLock ===============");
			Log("=============== acquireWakeLock ===============");
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
					.getClass().getCanonicalName());
			wakeLock.acquire();
			startForeground(R.id.upload_service, createNotification());
			buffer = new byte[BUFFER_SIZE];
		}
		if (mSocketConnection == null) {
			Log.w(TAG,
					"=============== acquireSocketConnection ===============");
			Log("=============== acquireSocketConnection ===============");
			mSocketConnection = new SocketConnection(EPhoneApp.nwmgr);
			mSocketConnection.setTaskName(TASKNAME);
			mSocketConnection.setCallback(UploadService.this);
			mSocketConnection.connect(uploadSrvName, uploadSrvPort, 30 * 1000);
		}
	}

	/**
	 * Undoes acquireConnection: drops the wake lock, foreground state and buffer, then stops and
	 * destroys the socket. Each part is skipped if already released.
	 */
	private synchronized void releaseConnection() {
		if ((wakeLock != null) && (wakeLock.isHeld())) {
			Log.w(TAG, "=============== releaseWakeLock ===============");
			Log("=============== releaseWakeLock ===============");
			wakeLock.release();
			wakeLock = null;
			stopForeground(true);
			buffer = null;
		}
		if (mSocketConnection != null) {
			Log.w(TAG,
					"=============== releaseSocketConnection ===============");
			Log("=============== releaseSocketConnection ===============");
			mSocketConnection.stop();
			mSocketConnection.destroy();
			mSocketConnection = null;
		}
	}

	/**
	 * Picks the first unfinished step: no key means request one; a type 1 image not yet published
	 * publishes; otherwise data resumes at the saved offset.
	 */
	private synchronized void startUploadImage(File file) throws Exception {
		raf = new RandomAccessFile(file, "r");
		if (currentUploadImage.key == 0L) {
			uploadImage(currentUploadImage);
		} else if (currentUploadImage.imageType == 1
				&& !currentUploadImage.isCreateDelicacy) {
			publishDelicacy(currentUploadImage);
		} else {
			raf.seek(currentUploadImage.uploadedLength);
			uploadImageData();
		}
	}

	/**
	 * Notification shown while the service is in the foreground; its PendingIntent wraps an Intent
	 * with no target.
	 */
	private Notification createNotification() {
		String contentTitle = "正在上传图片";
		String contentText = "正在上传图片...";
		Notification notification = new Notification(R.drawable.ic_launcher,
				contentTitle, System.currentTimeMillis());
		notification.setLatestEventInfo(this, contentTitle, contentText,
				PendingIntent.getActivity(this, 0, new Intent(), 0));
		return notification;
	}

	/**
	 * Sends the next block, or finishes the image once uploadedLength reaches fileSize. It runs
	 * only with a key and a usable network; otherwise the step is recorded as
	 * WAIT_UPLOAD_IMAGE_DATA_1 for reUploadImage. Any exception ends the image through resetData.
	 */
	private void uploadImageData() {
		try {
			if (currentUploadImage.key != 0L
					&& !checkUploadAvailable(WAIT_UPLOAD_IMAGE_DATA_1)) {
				if (EPhoneApp.uid == null || raf == null) {
					resetData();
					return;
				}
				if (currentUploadImage.fileSize
						- currentUploadImage.uploadedLength > 0) {
					// A new buffer fill happens only after the previous one was fully acked, which
					// is when onRecvData sets readLength back to 0.
					if (readLength == 0) {
						readLength = raf.read(buffer);
						Log.d(TAG, "uploadImageData == readLength："
								+ readLength + " =====================");
						Log("uploadImageData == readLength：" + readLength
								+ " =====================");
					}
					int len = readLength - copyLength;
					if (len > 0) {
						// Block is the smaller of the unsent bytes and range. For a 25000-byte
						// file on wifi, the blocks are 10240, 10240 and 4520, and the last one
						// makes uploadedLength equal fileSize, so isEnd is 1.
						block = new byte[Math.min(len, range)];
						System.arraycopy(buffer, copyLength, block, 0,
								block.length);
						copyLength += block.length;
						currentUploadImage.uploadedLength += block.length;
						currentUploadImage.isEnd = (currentUploadImage.uploadedLength == currentUploadImage.fileSize) ? 1
								: 0;
						// packetNum is post-incremented, so this packet carries the current number
						// and the next packet gets the following one.
						uploadImageData(EPhoneApp.uid,
								currentUploadImage.packetNum++,
								currentUploadImage.isEnd,
								currentUploadImage.key,
								currentUploadImage.uploadedLength
										- block.length, block);
						Log.d(TAG,
								"uploadImageData == block.length："
										+ block.length
										+ " uploadedLength："
										+ (currentUploadImage.uploadedLength - block.length)
										+ " fileSize："
										+ currentUploadImage.fileSize
										+ " packetNum："
										+ currentUploadImage.packetNum
										+ " key：" + currentUploadImage.key);
						Log("uploadImageData == block.length："
								+ block.length
								+ " uploadedLength："
								+ (currentUploadImage.uploadedLength - block.length)
								+ " fileSize：" + currentUploadImage.fileSize
								+ " packetNum：" + currentUploadImage.packetNum
								+ " key：" + currentUploadImage.key);
						LogData(" packetNum:"+currentUploadImage.packetNum +" block.length:" + block.length, block);
					}
				} else {
					// Completion path: notify the listener, delete both the source file and the
					// prepared file, then free the consumer for the next image.
					if (uploadTaskListener != null) {
						uploadTaskListener.finishUploadImage(currentUploadImage);
					}
					File file = new File(currentUploadImage.srcMediaFilePath);
					file.delete();
					file = new File(currentUploadImage.mediaFilePath);
					file.delete();
					resetData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "uploadImageData exception：" + e.getMessage());
			Log("uploadImageData exception：" + e.getMessage());
			resetData();
		}
	}

	/**
	 * Next message id, from 1001 upward; when the counter reaches Integer.MAX_VALUE - 1 it
	 * restarts at 1000.
	 */
	private synchronized int generate() {
		messageId++;
		if (messageId >= (Integer.MAX_VALUE - 1))
			messageId = 1000;
		return messageId;
	}

	/**
	 * Asks the server for a key for this image's metadata and location; the reply arrives in
	 * onRecvData. The id is returned even when network wait means nothing was sent.
	 */
	public int uploadImage(UploadImage uploadImage) {
		final int id = generate();
		Log.d(TAG,
				"=============== uploadImage generate id " + id
						+ " ===============");
		Log("=============== uploadImage generate id " + id
				+ " ===============");
		if (!checkUploadAvailable(WAIT_UPLOAD_IMAGE)) {
			final UploadImage ui = uploadImage;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					UploadImageRequest packet = new UploadImageRequest();
					packet.uid = ui.uid;
					packet.messageId = id;
					packet.isGPSFix = true;
					packet.isLBSFix = false;
					packet.latitude = ui.latitude;
					packet.longitude = ui.longitude;
					packet.mcc = EPhoneApp.mcc;
					packet.mnc = EPhoneApp.mnc;
					packet.lac = EPhoneApp.lac;
					packet.ci = EPhoneApp.cid;
					packet.imageType = ui.imageType;
					packet.description = ui.description;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(ui.uploadTime);
					packet.datetime = calendar;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = id;
						sendData.protocolNo = packet.protocolNo;
						sendData.data = packet.pack();
						Log.d(TAG,
								"uploadImage sendData："
										+ ProtocolUtil
												.bytesToHexString(sendData.data));
						Log("uploadImage sendData："
								+ ProtocolUtil
										.bytesToHexString(sendData.data));
						mSocketConnection.sendData(sendData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Packs one data block with its offset, packet number and end flag, and sends it from a pool
	 * thread. The ack comes back through onRecvData.
	 */
	public int uploadImageData(final String uid, final int packetNum,
			final int isEnd, final long key, final int uploadedLength,
			final byte[] data) {
		final int id = generate();
		Log.d(TAG,
				"=============== uploadImageData generate id " + id
						+ " ===============");
		Log("=============== uploadImageData generate id " + id
				+ " ===============");
		if (!checkUploadAvailable(WAIT_UPLOAD_IMAGE_DATA_2)) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					UploadImageDataRequest packet = new UploadImageDataRequest();
					packet.contentLength += data.length;
					packet.uid = uid;
					packet.messageId = id;
					packet.packetNum = (short) packetNum;
					packet.isEnd = isEnd;
					packet.key = key;
					packet.uploadedLength = uploadedLength;
					packet.data = data;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = id;
						sendData.protocolNo = packet.protocolNo;
						sendData.data = packet.pack();
						// Only the first 32 bytes of the packed packet are logged, to keep log
						// lines short.
						byte[] temp = new byte[32];
						System.arraycopy(sendData.data, 0, temp, 0, temp.length);
						Log.d(TAG,
								"uploadImageData sendData："
										+ ProtocolUtil.bytesToHexString(temp));
						Log("uploadImageData sendData："
								+ ProtocolUtil.bytesToHexString(temp));
						mSocketConnection.sendData(sendData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Sends dish and restaurant details through the HTTP client on a pool thread. It hands the
	 * result to the Handler as message code 1038, where success or a retry is decided.
	 */
	public int publishDelicacy(UploadImage uploadImage) {
		final int id = generate();
		Log.d(TAG,
				"=============== publishDelicacy generate id " + id
						+ " ===============");
		Log("=============== publishDelicacy generate id " + id
				+ " ===============");
		if (!checkUploadAvailable(WAIT_PUBLISH_DELICACY)) {
			final UploadImage ui = uploadImage;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					Log.d(TAG,
							"start publish delicacy === key："
									+ ui.key
									+ " restaurantName："
									+ ui.restaurantName
									+ " restaurantAddress："
									+ ui.restaurantAddress
									+ " restaurantLng："
									+ ui.restaurantLng
									+ " restaurantLat："
									+ ui.restaurantLat
									+ " dishName："
									+ ui.dishName
									+ " dishPrice："
									+ ui.dishPrice);
					Log("start publish delicacy === key："
							+ ui.key
							+ " restaurantName："
							+ ui.restaurantName
							+ " restaurantAddress："
							+ ui.restaurantAddress
							+ " restaurantLng："
							+ ui.restaurantLng
							+ " restaurantLat："
							+ ui.restaurantLat
							+ " dishName："
							+ ui.dishName
							+ " dishPrice："
							+ ui.dishPrice);
					Twitter twitter = client.publishDelicacy(ui.uid, ui.key,
							ui.restaurantName, ui.restaurantAddress,
							ui.restaurantLng, ui.restaurantLat, ui.dishName,
							ui.dishPrice, ui.restaurantId);
					Log.d(TAG,
							"finish publish delicacy === key："
									+ ui.key
									+ " restaurantName："
									+ ui.restaurantName
									+ " restaurantAddress："
									+ ui.restaurantAddress
									+ " restaurantLng："
									+ ui.restaurantLng
									+ " restaurantLat："
									+ ui.restaurantLat
									+ " dishName："
									+ ui.dishName
									+ " dishPrice："
									+ ui.dishPrice);
					Log("finish publish delicacy === key："
							+ ui.key
							+ " restaurantName："
							+ ui.restaurantName
							+ " restaurantAddress："
							+ ui.restaurantAddress
							+ " restaurantLng："
							+ ui.restaurantLng
							+ " restaurantLat："
							+ ui.restaurantLat
							+ " dishName："
							+ ui.dishName
							+ " dishPrice："
							+ ui.dishPrice);
					Message msg = mHandler.obtainMessage();
					msg.what = 1038;
					msg.obj = twitter;
					msg.sendToTarget();
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Ends the current image and clears every per-image field and counter. Clearing isUploading
	 * and then notifying UITLOCK lets the Consumer loop call consume for the next item.
	 */
	private void resetData() {
		Log.d(TAG, "=================== resetData ===================");
		Log("=================== resetData ===================");
		currentUploadImage = null;
		currentSendData = null;
		readLength = 0;
		copyLength = 0;
		pdTryTimes = 0;
		sdTryTimes = 0;
		isWaiting = false;
		waitType = 0;
		finePercent = 0;
		coarsePercent = 0;
		isUploading = false;
		synchronized (UITLOCK) {
			UITLOCK.notifyAll();
		}
	}

	/**
	 * Removes an image whether it is queued or in flight, then always deletes its database record
	 * and tells the listener. Images are matched by mediaFilePath.
	 */
	public void deleteUploadImage(UploadImage uploadImage) {
		if (currentUploadImage == null || !currentUploadImage.mediaFilePath.equals(uploadImage.mediaFilePath)) {
			Log.e(TAG,
					"======================= delete queue uploadImage =======================");
			Log("======================= delete current uploadImage =======================");
			// Only the first match is removed, and the loop breaks right after the removal, since
			// continuing a for-each after remove would throw ConcurrentModificationException.
			for (UploadImage ui : queue) {
				if (ui.mediaFilePath.equals(uploadImage.mediaFilePath)) {
					queue.remove(ui);
					break;
				}
			}
		} else {
			Log.e(TAG,
					"======================= delete current uploadImage =======================");
			Log("======================= delete current uploadImage =======================");
			// Replacing the socket abandons any packet in flight for the current image before
			// resetData frees the consumer.
			mSocketConnection.stop();
			mSocketConnection.destroy();
			mSocketConnection = new SocketConnection(EPhoneApp.nwmgr);
			mSocketConnection.setTaskName(TASKNAME);
			mSocketConnection.setCallback(UploadService.this);
			mSocketConnection.connect(uploadSrvName, uploadSrvPort, 30 * 1000);
			resetData();
		}
		uploadImageDatabaseImpl.deleteUploadImage(uploadImage);
		if (uploadTaskListener != null) {
			uploadTaskListener.deleteUploadImage();
		}
	}

	public void setUploadTaskListener(UploadTaskListener uploadTaskListener) {
		this.uploadTaskListener = uploadTaskListener;
	}

	/**
	 * Progress, completion and deletion callbacks; they may be called from pool threads.
	 */
	public interface UploadTaskListener {
		public void updateProcess(UploadImage uploadImage);

		public void finishUploadImage(UploadImage uploadImage);

		public void deleteUploadImage();
	}

	/**
	 * Re-queues unfinished uploads from the database at service start; produce may block here if
	 * there are more than MAX_UPLOAD_NUM. With nothing to resume, the service stops itself.
	 */
	class ResumeUpload implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			UploadImage[] uploadImageList = uploadImageDatabaseImpl
					.queryUploadImages(EPhoneApp.uid, 0);
			if (uploadImageList != null && uploadImageList.length > 0) {
				for (UploadImage ui : uploadImageList) {
					produce(ui);
				}
			} else {
				stopSelf();
			}
		}
	}

	/**
	 * Opens a text log and a data log, each named by the current minute. FileWriter and
	 * FileOutputStream truncate an existing file with the same name. If setup throws, fields
	 * assigned before the failure stay null.
	 */
	private void initLog() {
		try {
			logFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH);
			if (!logFile.exists()) {
				logFile.mkdir();
			}
			logFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH
					+ File.separator
					+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
					+ ".txt");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			logDataFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH
					+ File.separator
					+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
					+ "_data");
			if (!logDataFile.exists()) {
				logDataFile.createNewFile();
			}
			logFw = new FileWriter(logFile);
			logDataFos = new FileOutputStream(logDataFile);
			sdf = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one timestamped line and flushes it right away; it does nothing while logFw is null.
	 */
	private void Log(String message) {
		try {
			if (logFw != null) {
				logFw.write(sdf.format(new Date()) + "   [Message] " + message
						+ "\n");
				logFw.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void LogData(String message, byte[] data) {
	}
}
