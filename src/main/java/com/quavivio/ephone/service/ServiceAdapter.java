/*
 * Starts and binds the app's background service and turns the service's asynchronous replies into
 * calls on a caller-supplied callback, delivered on the handler's thread. The constructor starts
 * the service; run() or doBindService() then binds it. When the connection arrives, the adapter
 * registers itself with the service as its callback, sets the ready flag and posts a ready message
 * that becomes serviceReady(). Most request methods forward their arguments to the bound service
 * together with this adapter's hashCode() and return the service's int. Replies come back through
 * callback(), which posts them to the handler for ServiceAdapterCallback. Requests should wait
 * until serviceReady() fires; doUnbindService() undoes the registration and the binding.
 */
package com.quavivio.ephone.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

/**
 * Runnable lets the binding be started by handing this object to a thread or handler, since run()
 * only calls doBindService(). As ServiceCallback, the service itself calls back into this object
 * once it is registered.
 */
public class ServiceAdapter implements Runnable, EPhoneAppService.ServiceCallback {
    private final static String TAG = "ServiceAdapter";
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private EPhoneAppService mBoundService;
    /**
     * Set only in onServiceConnected and cleared only in doUnbindService; it guards unbinding and
     * the error log in getBoundService.
     */
    private boolean mIsReady;
    /**
     * May be null: both handler branches check it before delivering, so a null callback silently
     * drops results and the ready signal.
     */
    private ServiceAdapterCallback mCallback;
    private Context mContext;

    public boolean isServiceReady() {
        return mIsReady;
    }

    /**
     * Logs when not ready but still returns the field, so a request made before the connection
     * arrives reaches the service call with a null reference. Callers should check
     * isServiceReady() or wait for serviceReady().
     */
    private EPhoneAppService getBoundService() {
        if (!mIsReady) {
            Log.e(TAG, "Service is not bound");
        }
        return mBoundService;
    }

    /**
     * The Handler field is created with its no-arg constructor while this object is built, so it
     * posts to the constructing thread's Looper, and that thread must have one.
     */
    public ServiceAdapter(Context context, ServiceAdapterCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
        // Starting the service, not just binding it, keeps it running on its own after
        // doUnbindService(); only stopService() ends the started state.
        mContext.startService(new Intent(mContext, EPhoneAppService.class));
    }

    public void doBindService() {
        // The connection arrives later, asynchronously, in mConnection.
        mContext.bindService(new Intent(mContext, EPhoneAppService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Skipped when not ready, so a second call or a call before connection does nothing. It
     * unregisters before unbinding so the service stops calling back into this adapter.
     */
    public void doUnbindService() {
        if (mIsReady) {
            mBoundService.unregisterServiceCallBack(this);
            mContext.unbindService(mConnection);
            mIsReady = false;
        }
    }

    /**
     * Under Android rules a service that is still bound is not destroyed by this call alone, so
     * doUnbindService() is needed too.
     */
    public void stopService() {
        mContext.stopService(new Intent(mContext, EPhoneAppService.class));
    }

    /**
     * Android calls these methods asynchronously on the main thread after bindService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((EPhoneAppService.LocalBinder) service).getService();
            // Registration must come before the ready message so that no reply arrives
            // unregistered once the caller starts issuing requests.
            mBoundService.registerServiceCallBack(ServiceAdapter.this);
            mIsReady = true;

            // Message code 1 means "service ready"; it is posted rather than delivered directly so
            // that serviceReady() runs on the handler's thread.
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs when the service process goes away unexpectedly; mIsReady is not changed here.
            mBoundService.unregisterServiceCallBack(ServiceAdapter.this);
            mBoundService = null;
        }
    };

    public interface ServiceAdapterCallback {
        /**
         * messageId and result are the values the service passed to this adapter's callback,
         * delivered unchanged through message code 0.
         */
        public void callback(int messageId, Result result);

        /**
         * Called on the main thread once the service has been bound.
         */
        public void serviceReady();
    }

    /**
     * Dispatches on msg.what: 0 carries a service result with the id in arg1 and the Result in
     * obj, 1 is the ready signal, and any other code goes to the base Handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (mCallback != null) {
                    mCallback.callback(msg.arg1, (Result) msg.obj);
                }
                break;
            case 1:
                if (mCallback != null) {
                    mCallback.serviceReady();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    @Override
    public void run() {
        doBindService();
    }

    /**
     * Called by the service, possibly off the handler's thread; packing the values into a pooled
     * Message moves delivery onto the handler's Looper. For example, callback(7, r) becomes
     * what=0, arg1=7, obj=r, which ends as mCallback.callback(7, r).
     */
    @Override
    public void callback(int messageId, Result result) {
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        msg.arg1 = messageId;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    public int webLogin(String uid, String password) {
        // The adapter's hashCode() goes first on every int-returning request, giving the service a
        // value that identifies which adapter issued it.
        return getBoundService().webLogin(hashCode(), uid, password);
    }

    public int addFriend(String uid, String friendId, String groupID) {
        return getBoundService().addFriend(hashCode(), uid, friendId, groupID);
    }

    public int delFriend(String uid, String friendID) {
        return getBoundService().delFriend(hashCode(), uid, friendID);
    }

    public int searchUsers(String type, String keyword, int start, int length) {
        return getBoundService().searchUsers(hashCode(), type, keyword, start, length);
    }

    public int webRegist() {
        return getBoundService().webRegist(hashCode());
    }

    public int getServerTime(String uid) {
        return getBoundService().getServerTime(hashCode(), uid);
    }

    public int login(String uid, String password) {
        return getBoundService().login(hashCode(), uid, password);
    }

    public int regist() {
        return getBoundService().regist(hashCode());
    }

    /**
     * @param uid       要关注的手机号码
     * @param mapTypeUid    手机号所属的地图
     */
    public int follow(String uid,String mapTypeUid) {
        return getBoundService().follow(hashCode(), uid,mapTypeUid);
    }

    public int getMyFriends() {
        return getBoundService().getMyFriends(hashCode());
    }

    /**
     * This overload describes the area as a box, giving longitude before latitude for the
     * top-right and bottom-left corners, plus a cap on the number of results.
     */
    public int getNearbyUsers(double topRightLng, double topRightLat, double bottomLeftLng,
                double bottomLeftLat, int showNum) {
        return getBoundService().getNearbyUsers(hashCode(), topRightLng, topRightLat, bottomLeftLng, bottomLeftLat,
                    showNum);
    }

    public int getNearbyPhotos(String ttype, double topRightLng, double topRightLat, double bottomLeftLng,
                double bottomLeftLat, int showNum) {
        return getBoundService().getNearbyPhotos(hashCode(), ttype, topRightLng, topRightLat, bottomLeftLng,
                    bottomLeftLat, showNum);
    }

    public int getNearestPhotos(String ttype, double topRightLng, double topRightLat, double bottomLeftLng,
                double bottomLeftLat, int showNum, double lng, double lat) {
        return getBoundService().getNearestPhotos(hashCode(), ttype, topRightLng, topRightLat, bottomLeftLng,
                bottomLeftLat, showNum, lng, lat);
    }

    /**
     * This overload takes a centre point with latitude first, then a distance and a count; the
     * argument order differs from the box overload above.
     */
    public int getNearbyUsers(double lat, double lon, int distance, int number) {
        return getBoundService().getNearbyUsers(hashCode(), lat, lon, distance, number);
    }

    public int uploadGPSAndLBS(String uid, Location location) {
        return getBoundService().uploadGPSAndLBS(hashCode(), uid, location);
    }

    public int modifyFriendRemark(String userID, String friendID, String remark) {
        return getBoundService().modifyFriendRemark(hashCode(), userID, friendID, remark);
    }

    /**
     * Passing sendProgress chooses whether the service should report download progress; the other
     * overload also asks for a target width and height.
     */
    public int getImageByURL(String url, boolean sendProgress){
        return getBoundService().getImageByURL(hashCode(),url,sendProgress);
    }

    public int getImageByURL(String url, int reqWidth, int reqHeight, boolean sendProgress) {
        return getBoundService().getImageByURL(hashCode(), url, reqWidth, reqHeight, sendProgress);
    }


    public int like(String userID, String tid) {
        return getBoundService().like(hashCode(), userID, tid);
    }

    public int getComments(String tid, long pagetime, int reqnum) {
        return getBoundService().getComments(hashCode(), tid, pagetime, reqnum);
    }

    public int postComment(String userID, String tid, String cuid, String qid, int source,
                String ttype, int sendc, String content, int stype, String loctype,double lng, double lat) {

        return getBoundService().postComment(hashCode(), userID, tid, cuid, qid, source, ttype, sendc, content, stype,
                    loctype,lng,lat);
    }

    /**
     * Unlike checkVersionUpdates(), this variant passes hashCode() and returns the service's int.
     */
    public int checkVersionUpdates1(){
        return getBoundService().checkVersionUpdates(hashCode());
    }

    /**
     * No adapter id is passed and nothing is returned, so no reply is tied to this adapter by this
     * call.
     */
    public void checkVersionUpdates(){
         getBoundService().checkVersionUpdates();
    }

    /**
     * Like the other void methods, this forwards only the URL, without the adapter's hashCode().
     */
    public void downloadNewVersion(String url){
        getBoundService().downloadNewVersion(url);
    }

    public void downloadBusOnline(String url){
        getBoundService().downloadBusOnline(url);
    }

    public int getMyTwitter(String userID, int pageflag, long pagetime, int reqnum) {
        return getBoundService().getMyTwitter(hashCode(), userID, pageflag, pagetime, reqnum);
    }

    /**
     * Compared with getMyTwitter, this adds the map type and a group id.
     */
    public int getQunTwitter(String userID, int pageflag, long pagetime, int reqnum, String mapTypeUid, String qID) {
        return getBoundService().getQunTwitter(hashCode(), userID, pageflag, pagetime, reqnum, mapTypeUid, qID);
    }

    public int getNewestTwitter(String userID, int pageflag, long pagetime, int reqnum) {
        return getBoundService().getNewestTwitter(hashCode(), userID, pageflag, pagetime, reqnum);
    }

    public int getPublicTwitter(int pageflag, long pagetime, int reqnum) {
        return getBoundService().getPublicTwitter(hashCode(), pageflag, pagetime, reqnum);
    }

    public int getUserTwitter(String userID, String uid, int pageflag, long pagetime, int reqnum) {
        return getBoundService().getUserTwitter(hashCode(), userID, uid, pageflag, pagetime, reqnum);
    }

    public int getNearbyTwitter(String ttype, int reqnum, double topRightLng, double topRightLat, double btmLeftLng,
                double btmLeftLat) {
        return getBoundService().getNearbyTwitter(hashCode(), ttype, reqnum, topRightLng, topRightLat, btmLeftLng,
                btmLeftLat);
    }

    public int publishTwitter(String userID, int qid, int source, String ttype, String p_type, String content,
                int stype, String loctype, double lng, double lat, String extend) {
        return getBoundService().publishTwitter(hashCode(), userID, qid, source, ttype, p_type, content, stype,
                    loctype, lng, lat, extend);
    }

    public int getMessages(String userID, int pageflag, long pagetime, int reqnum) {
        return getBoundService().getMessages(hashCode(), userID, pageflag, pagetime, reqnum);
    }

    public int modifyPassword(String userID, String oldpwd, String newpwd, String confirmpwd) {
        return getBoundService().modifyPassword(hashCode(), userID, oldpwd, newpwd, confirmpwd);
    }

    public int getNearbyStranger(double topRightLng, double topRightLat, double bottomLeftLng, double bottomLeftLat,
                int showNum) {
        return getBoundService().getNearbyStranger(hashCode(), topRightLng, topRightLat, bottomLeftLng, bottomLeftLat,
                    showNum);
    }

    public int getMyComments(String userID, int pageflag, long pagetime, int reqnum) {
        return getBoundService().getMyComments(hashCode(), userID, pageflag, pagetime, reqnum);
    }

    public int modifyMyInfo(String userID, String userName, String account, String sex, String sign, String email) {
        return getBoundService().modifyMyInfo(hashCode(), userID, userName, account, sex, sign, email);
    }

    public int getMicroblog(String tid) {
        return getBoundService().getMicroblog(hashCode(), tid);
    }

    /**
     * from and to are long values passed through unchanged with a result limit; mapType and hTYPE
     * are forwarded as given.
     */
    public int getTripHistory(String userID, long from, long to, int limit,String mapType,String hTYPE) {
        return getBoundService().getTripHistory(hashCode(), userID, from, to, limit,mapType,hTYPE);
    }

    public int getNearbyRestaurants(double lng, double lat) {
        return getBoundService().getNearbyRestaurants(hashCode(), lng, lat);
    }

    public int getDishes(int restaurantId) {
        return getBoundService().getDishes(hashCode(), restaurantId);
    }

    public int getUserFriends() {
        return getBoundService().getUserFriends(hashCode());
    }

    public int weiboBind(String p_type, String token, String openid, long expire_time) {
        return getBoundService().weiboBind(hashCode(), p_type, token, openid, expire_time);
    }

    public int weiboUnbind(String p_type) {
        return getBoundService().weiboUnbind(hashCode(), p_type);
    }

    public int nearbyMerchant(double topRightLng, double topRightLat, double btmLeftLng,
                    double btmLeftLat, String mapType, String u_type, int reqnum, int flag) {
        return getBoundService().nearbyMerchant(hashCode(), topRightLng, topRightLat, btmLeftLng, btmLeftLat,
                    mapType, u_type, reqnum, flag);
    }

    public int merchantPictureList(String uid, String mapType, int start, int reqnum) {
        return getBoundService().merchantPictureList(hashCode(), uid, mapType, start, reqnum);
    }

    public int merchantUserCommentList(String uid, String mapType, int start, int reqnum) {
        return getBoundService().merchantUserCommentList(hashCode(), uid, mapType, start, reqnum);
    }

    public int merchantUserComment(String id, String content, int source, String loctype, double lng, double lat) {
        return getBoundService().merchantUserComment(hashCode(), id, content, source, loctype, lng, lat);
    }

    public int getWeiboQunList() {
        return getBoundService().getWeiboQunList(hashCode());
    }

    public int getWeiboQunTopics(String qunId, int start, int reqnum) {
        return  getBoundService().getWeiboQunTopics(hashCode(), qunId, start, reqnum);
    }

    public int busFindLine(String lineName, double lng, double lat, int count, String mapType) {
        return getBoundService().busFindLine(hashCode(), lineName, lng, lat, count, mapType);
    }

    public int busTrack(String ids, int sublineId, int stationId, String mapType) {
        return getBoundService().busTrack(hashCode(), ids, sublineId, stationId, mapType);
    }

    public int busLineChange(int current_line_id, int current_station_id, double lng, double lat, String mapType) {
        return getBoundService().busLineChange(hashCode(), current_line_id, current_station_id, lng, lat, mapType);
    }

    public int busStationChange(int sublineId, int stationId, String mapType) {
        return getBoundService().busStationChange(hashCode(), sublineId, stationId, mapType);
    }

    /**
     * This method and the three cancel methods below act on the service's unread-message state and
     * return nothing.
     */
    public void showUnReadMessage(){
        getBoundService().showUnReadMessage();
    }

    public void cancelAllUnreadMessage(){
        getBoundService().cancelAllUnreadMessage();
    }

    public void cancelUnreadWeiboMessage(){
        getBoundService().cancelUnreadWeiboMessage();
    }

    public void cancelUnreadCommentMessage(){
        getBoundService().cancelUnreadCommentMessage();
    }

    public int updateMemo(String friendUID, String memo) {
        return getBoundService().updateMemo(hashCode(), friendUID, memo);
    }

    public int getWeiboQunMembers(String qunId, int start, int reqnum, String mapType) {
        return  getBoundService().getWeiboQunMembers(hashCode(), qunId, start, reqnum, mapType);
    }

    public int weiboLogin(String devType, String apiToken, String platform, String uid,
                String mapType, long expireTime) {
        // Like every request here, this throws if called before the connection exists, because
        // getBoundService() then returns null.
        return  getBoundService().weiboLogin(hashCode(), devType, apiToken, platform, uid, mapType, expireTime);
    }
}
