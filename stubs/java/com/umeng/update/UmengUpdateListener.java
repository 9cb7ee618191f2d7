// Stand-in for the Umeng update SDK's UmengUpdateListener, written for this project.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus 0: there is an update; 1: none; 3: the check failed. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
