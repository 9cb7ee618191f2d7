/*
 * Application subclass holding process-wide static state: the logged-in user, device and cell
 * details, a list of friend uids, an address cache, two image caches and a map manager. onCreate
 * restores the last logged-in user and creates the map manager, network manager, caches and smiley
 * parser before calling the superclass. Static helpers read and change the friend list, which
 * exists only after onCreate has run. onTerminate and onLowMemory empty caches and the friend
 * list, and MyGeneralListener reports map network and permission errors through toasts using
 * mApp's context.
 */
package com.quavivio.ephone;

import android.app.Application;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.quavivio.ephone.adapter.util.IMImageCache;
import com.quavivio.ephone.adapter.util.IMUtils;
import com.quavivio.ephone.adapter.util.SmileyParser;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.ImageCache;
import com.quavivio.ephone.util.NetWorkManager;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

public class EPhoneApp extends Application {
	
	// 定位相关
    public static NetWorkManager nwmgr;
    public static String key; // 设置http请求的key
    public static Location currentLocation;
    
    /**
     * Holds friend uids, with each uid stored once when added through putToFriendList; it is
     * created in onCreate, so the static helpers below depend on that having run.
     */
    private static ArrayList<String> friends;
    
    public static int satellites; //手机GPS的卫星数
    public static String imei; //手机IMEI
    public static String imsi; //手机IMSI
    /**
     * Stays null when no last-logged-in user is found; the activities build avatar names from its
     * userPic.
     */
    public static User me;
    public static String uid;
    public static String nickname = "";
    public static String password;
    public static int battery; // 当前电量
	public static MKTransitRoutePlan mkTransitRoutePlan;
	/**
	 * A WeakHashMap drops an entry once its key is no longer strongly referenced elsewhere, so
	 * lookups can miss entries that were put here earlier.
	 */
	public static WeakHashMap<String, MKAddrInfo> addressCache;
	
	//addressCache的key
	public static String strAddr;
	public static int mcc; // 国家号
	public static int mnc; // 运营商编号
	public static int cid; // cell ID
	public static int lac; // 区域编码
    public static int rssi;// 手机信号强度
    
    public static long firstSyncelapsedRealtime; //首次同步的时间
    
    public static int newCommentCount = 0;
    public static int newWeiboCount = 0;
    //图片缓存
    public static IMImageCache imageCache;
    public static ImageCache imageCache1;
    
    public static String cityName;

    //友盟
	public UpdateResponse updateInfo;
    
	/**
	 * Set in onCreate; MyGeneralListener uses it for its toast context and to clear m_bKeyRight.
	 */
	public  static EPhoneApp mApp = null;

	public static Date serverTime; // 服务器当前时间
	
	private BMapManager mBMapMan = null;  
    /**
     * Cleared only by MyGeneralListener on permission error 300.
     */
    boolean m_bKeyRight = true;	// 授权Key正确，验证通过
    
	/**
	 * Returns the manager created in onCreate, or builds and initialises a new one when the field
	 * is null, as it is after onTerminate.
	 */
	public BMapManager getBMapMan() {
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(this);
			mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());
		}
		return mBMapMan;
	}

	@Override
	public void onCreate() {
		CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this.getApplicationContext());
		//初始化自己
        User loginUser = CommonUtil.getLastLoginedUser(this);
		// With no stored user, me, uid and password stay null and nickname stays "".
		if (loginUser != null) {
			me = loginUser;
			uid = loginUser.uid;
			nickname = loginUser.userName;
			password = me.password;
		}
		
		
		mApp = this;
		mBMapMan = new BMapManager(this);
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());
        nwmgr = new NetWorkManager(this);
        
        addressCache = new WeakHashMap<String, MKAddrInfo>(30);
        
        friends = new ArrayList<String>();
        
        SmileyParser.init(this);
        
        IMImageCache.IMImageCacheParams cacheParams = new IMImageCache.IMImageCacheParams("thumbs");
		// Multiplication happens before the integer division, e.g. a memory class of 64 gives
		// 1024*1024*64/9 = 7456540.
		cacheParams.memCacheSize = 1024 * 1024 * IMUtils.getMemoryClass(this) / 9;//Use 1/9 of the available memory for this memory cache.
        imageCache = new IMImageCache(this, cacheParams);
        imageCache1 = new ImageCache(this, "thumbs");
		
		// The superclass onCreate is called only after all static state is set up.
		super.onCreate();
	}

	// 判断某uid是否是我的好友
	public static boolean isMyFriend(String uid) {
		// A linear scan over friends; any uid that CommonUtil.isEmptyString reports as empty is
		// never treated as a friend.
		if (!CommonUtil.isEmptyString(uid)) {
			for (String f : friends) {
				if (uid.equals(f))
					return true;
			}
		}
		return false;
	}

	// 将某uid添加到好友列表
	public static boolean putToFriendList(String uid) {
		boolean ret = false;
		// Duplicates are skipped, so adding a uid already in the list returns false.
		if (!EPhoneApp.isMyFriend(uid)) {
			ret = EPhoneApp.friends.add(uid);
		}
		return ret;
	}

	// 将某uid从好友列表删除
	public static boolean removeFromFriendList(String uid) {
		boolean ret = false;
		// The loop breaks right after remove, since continuing a for-each over a list just changed
		// would throw ConcurrentModificationException; a null uid matches nothing and gives false.
		for (String f : friends) {
			if (f.equals(uid)) {
				ret = EPhoneApp.friends.remove(f);
				break;
			}
		}
		return ret;
	}

	// 更新好友列表内容
	public synchronized static void updateFriendList(final List<User> list) {
		// A null or empty list leaves the current friends unchanged instead of clearing them.
		if (list == null || list.size() <= 0)
			return;
		friends.clear();
		for (User u : list) {
			friends.add(u.uid);
		}
	}

	@Override
	public void onTerminate() {
        if (mBMapMan != null) {
            // The manager is stopped, destroyed and then nulled, so a later getBMapMan call builds
            // a fresh one.
            mBMapMan.stop();
            mBMapMan.destroy();
            mBMapMan = null;
        }
        if (addressCache != null){
        	addressCache.clear();
        	EPhoneApp.friends.clear();
        }
        if (imageCache != null){
        	imageCache.clearCaches();
        }
        if (imageCache1 != null){
        	imageCache1.clearMemCache();
        }
        if (friends != null){
        	friends.clear();
        }
        
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
        // Clears the address cache and friend list, and only the memory cache of imageCache1;
        // imageCache is left as it is here.
        if (addressCache != null){
        	addressCache.clear();
        	EPhoneApp.friends.clear();
        }
        if (imageCache1 != null){
        	imageCache1.clearMemCache();
        }
		super.onLowMemory();
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is "+ iError);
			// A toast is shown for every network-state report, whatever the error code.
			Toast.makeText(mApp.getApplicationContext(), mApp.getApplicationContext().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "+ iError);
			// Only code 300 marks the key as wrong; other codes are just logged.
			if (iError == 300) {
				//授权Key错误：
				Toast.makeText(mApp.getApplicationContext(), "授权Key错误!", Toast.LENGTH_LONG).show();
				mApp.m_bKeyRight = false;
			}
		}
	}

	
}
