/*
 * Wraps the platform ConnectivityManager to report on the device's active network as plain ints or
 * booleans. Each query except isNetWorkTypeAvailable fetches the active network info afresh into
 * the networkInfo field and answers from it, so no method depends on an earlier call. The state
 * codes use this class's own numbering, while type codes pass through from the platform unchanged.
 */
package com.quavivio.ephone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkManager {
	/*
	 * STATE_UNKNOWN：无法获取网络状态。
	 * 
	 * STATE_CONNECTED：网络已经连接上。
	 * 
	 * STATE_CONNECTING：网络处于连接中。
	 * 
	 * STATE_SUSPENDED：网络连接已经中断，这与DISCONNECTED状态不同，处于
	 * SUSPENDED状态，网络仍然维持在该连接上。
	 * 
	 * STATE_DISCONNECTED：网络未连接，处于这种状态无法进行网络连接。 
	 * 
	 * STATE_DISCONNECTING：网络正在断开，也就是正在关闭网络连接。
	 */
	public static final int UNKNOWN = -4;
	/**
	 * State codes returned by getNetWorkStatus; only CONNECTED and CONNECTING are non-negative,
	 * and NO_NETWORK comes from getCurNetWorkType instead.
	 */
	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int SUSPENDED = -3;
	public static final int DISCONNECTED = -1;
	public static final int DISCONNECTING = -2;
	public static final int NO_NETWORK = -5;
	
	/*
	 * TYPE_MOBILE_DUN：APN类型为DUN的手机网络。
	 * 
	 * TYPE_MOBILE_HIPRI：APN类型为High Priority Mobile的手机网络。
	 * 
	 * TYPE_MOBILE_MMS：APN类型为Multi Media Message的手机网络。
	 * 
	 * TYPE_MOBILE_SUPL：APN类型为Secure User Plane Location的手机网络。
	 * 
	 * TYPE_MOBILE：手机网络。
	 * 
	 * TYPE_WIFI：WIFI网络。
	 * 
	 * TYPE_WIMAX：WiMax网络。
	 */
	public static final int TYPE_MOBILE_DUN = 4;
	/**
	 * These values mirror ConnectivityManager's type constants, which is why getCurNetWorkType can
	 * return networkInfo.getType() as is.
	 */
	public static final int TYPE_MOBILE_HIPRI = 5;
	public static final int TYPE_MOBILE_MMS = 2;
	public static final int TYPE_MOBILE_SUPL = 3;
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_WIMAX = 6;

	private ConnectivityManager cnmger = null;

	/**
	 * Overwritten by each query with the latest active network info; nothing reads it between
	 * calls.
	 */
	private NetworkInfo networkInfo;
	
	/**
	 * 获取系统的ConnectivityManager。
	 * 
	 * @param context
	 *            Context
	 */
	public NetWorkManager(Context context) {
		cnmger = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * 获取当前连接上的网络类型。 
	 * 
	 * @return int (TYPE_MOBILE_DUN TYPE_MOBILE_HIPRI TYPE_MOBILE_MMS TYPE_MOBILE_SUPL
	 *         TYPE_MOBILE TYPE_WIFI TYPE_WIMAX NO_NETWORK)
	 */

	public int getCurNetWorkType() {
		networkInfo = cnmger.getActiveNetworkInfo();
		// An active network that reports itself unavailable counts as none, so both cases give
		// NO_NETWORK (-5).
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return NO_NETWORK;
		} else {
			return networkInfo.getType();
		}
	}

	/**
	 * 获取网络连接状态。
	 * 
	 * @return int（CONNECTING、CONNECTED、DISCONNECTING、DISCONNECTED、SUSPENDED、UNKNOWN）
	 */
	public int getNetWorkStatus() {
		int status = DISCONNECTED;

		networkInfo = cnmger.getActiveNetworkInfo();
		if (networkInfo == null) {
			status = DISCONNECTED;
		} else {
			NetworkInfo.State state = networkInfo.getState();
			// In the case labels the names resolve to NetworkInfo.State constants, while the
			// assignments use this class's ints, so State.SUSPENDED maps to -3. State.DISCONNECTED
			// falls to default and keeps the initial -1.
			switch (state) {
			case CONNECTED:
				status = CONNECTED;
				break;
			case CONNECTING:
				status = CONNECTING;
				break;
			case DISCONNECTING:
				status = DISCONNECTING;
				break;
			case SUSPENDED:
				status = SUSPENDED;
				break;
			case UNKNOWN:
				status = UNKNOWN;
				break;
			default:
				break;
			}
		}
		return status;
	}

	/**
	 * 判断网络是否可连接
	 * 
	 * @return boolean
	 */
	public boolean isNetWorkAvailable() {
		networkInfo = cnmger.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isAvailable();
		}
	}

	public boolean isNetWorkisConnectedOrConnecting() {
		networkInfo = cnmger.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isConnectedOrConnecting();
		}
	}

	public boolean isNetWorkConnected() {
		networkInfo = cnmger.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isConnected();
		}
	}

	/**
	 * 判断连接网络是否可用
	 * 
	 * @param networkType
	 *            One of {@link #TYPE_MOBILE}, {@link #TYPE_WIFI}
	 * @return boolean
	 */
	public boolean isNetWorkTypeAvailable(int networkType) {
		// This local shadows the field, so the per-type lookup leaves the cached active-network
		// info untouched; a type with no info gives false.
		NetworkInfo networkInfo = cnmger.getNetworkInfo(networkType);
		if (networkInfo == null) {
			return false;
		} else {
			return networkInfo.isAvailable();
		}
	}
}
