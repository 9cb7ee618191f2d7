/*
 * Declares the app-side service calls. All but three take an int client as their first argument
 * and return an int. The three exceptions are downloadNewVersion, the no-argument
 * checkVersionUpdates and downloadBusOnline, which return void and take no client. Many calls
 * mirror an IEPhoneAPI method but with parameters of their own, such as page sizes named num and a
 * phone or weibo string in place of a user id.
 */
package com.quavivio.ephone.service;

import android.location.Location;

public interface IEPhoneAppService {

	/**
	 * regist, webRegist, webLogin and login each take only the client code plus any credentials.
	 */
	public int regist(int client);

	public int webRegist(int client);
	
	public int webLogin(int client, String phone, String password);
	
	public int login(int client, String phone, String pwd);

	/**
	 * Takes the same six values as IEPhoneAPI.weiboLogin, with the client code prepended.
	 */
	public int weiboLogin(int client, String devType, String apiToken,
			String platform, String thirdId, String mapType,
			long expireTime);

	/**
	 * Binding takes an appToken here, while IEPhoneAPI.weiboBind takes a userId; weiboUnbind
	 * follows the same pattern.
	 */
	public int weiboBind(int client, String appToken, String weiboId, String weiboPwd,
			long expiresTime);

	public int weiboUnbind(int client, String appToken);

	public int getWeiboQunMembers(int client, String weiboName, int page, int num,
			String phone);

	public int getWeiboQunList(int client);

	/**
	 * An int mode takes the place that lastbid holds in the other twitter list calls.
	 */
	public int getQunTwitter(int client, String weibo, int mode, long page, int num,
			String qunId, String phone);

	/**
	 * The only twitter list call with no weibo string, matching IEPhoneAPI.getPublicTwitter, which
	 * has no user id.
	 */
	public int getPublicTwitter(int client, int lastbid, long page, int num);

	public int getNewestTwitter(int client, String weibo, int lastbid, long page, int num);

	public int getMyTwitter(int client, String weibo, int lastbid, long page, int num);

	public int getMyComments(int client, String weibo, int type, long page, int num);

	/**
	 * 获取指定范围内的微博
	 * 
	 * @param client
	 * @param weibo
	 * @param radius
	 * @param longi
	 * @param lati
	 */
	public int getNearbyTwitter(int client, String weibo, int radius, double longi, double lati,
			double w, double h);

	/**
	 * 查看自己的未读信息
	 * 
	 * @param weibo
	 * @param type
	 * @param page
	 *            (时间戳)
	 * @param num
	 */
	public int getMessages(int client, String weibo, int type, long page, int num);

	public int getServerTime(int client, String weibo);

	/**
	 * 获取最新一条自己的微博信息
	 * 
	 * @param startid
	 *            微博ID
	 */
	public int getMicroblog(int client, String startid);

	/**
	 * 获取某篇微博的评论
	 * 
	 * @param weiboId
	 * @param page
	 * @param num
	 */
	public int getComments(int client, String weiboId, long page, int num);

	public int updateMemo(int client, String weibo, String memo);

	public int like(int client, String weiboId, String token);

	public int follow(int client, String weiboId, String token);

	/**
	 * Takes a from and to pair of longs, an int type, and start and end location strings, a
	 * different shape from IEPhoneAPI.getTripHistory.
	 */
	public int getTripHistory(int client, String phone, long from, long to, int type,
			String startLocation, String endLocation);

	public int delFriend(int client, String weiboId, String token);

	/**
	 * qunId sits between the weibo string and lastbid; page is a long and num is an int.
	 */
	public int getUserTwitter(int client, String weibo, String qunId, int lastbid, long page,
			int num);

	public int getUserFriends(int client);

	public int getMyFriends(int client);

	public int modifyPassword(int client, String phone, String oldPassword,
			String newPassword, String token);

	public int modifyMyInfo(int client, String weibo, String nickName, String desc,
			String sex, String region, String token);

	public int publishTwitter(int client, String phone, int mtype, int type, String pic,
			String messageContent, String topic, int twitterType, String location,
			double longi, double lati, String token);

	/**
	 * Coordinates come last here, after channel and topic, unlike publishTwitter, which ends with
	 * the token.
	 */
	public int postComment(int client, String subscribe, String phone, String messageId,
			String postComment, int type, String postType, int pubType, String city,
			int channel, String topic, double longi, double lati);

	public int addFriend(int client, String phone, String pwd, String friendId);

	/**
	 * 上传位置到服务器上
	 * 
	 * @param user
	 *            当前用户phone号码
	 * @param location
	 *            当前地址信息
	 */
	public int uploadGPSAndLBS(int client, final String user, final Location location);

	public int getNearestPhotos(int client, String phone, double w, double h, double longi,
			double lati, int page, double destLongi, double destLati);

	/**
	 * getNearbyStranger, getNearbyPhotos and the first getNearbyUsers share the w, h, minlongi,
	 * maxlongi and page shape, and getNearbyPhotos adds a phone string.
	 */
	public int getNearbyStranger(int client, double w, double h, double minlongi,
			double maxlongi, int page);

	public int getNearbyPhotos(int client, String phone, double w, double h, double minlongi,
			double maxlongi, int page);

	public int getNearbyUsers(int client, double w, double h, double minlongi, double maxlongi,
			int page);

	/**
	 * Overload of getNearbyUsers that takes a single point and a count instead of the w, h,
	 * minlongi and maxlongi shape.
	 */
	public int getNearbyUsers(int client, double longi, double lati, int page, int count);

	/**
	 * pageNo is an int that follows number, mirroring the number and page pair of
	 * IEPhoneAPI.searchUsers.
	 */
	public int searchUsers(int client, String phone, String subscribe, int number, int pageNo);

	public int getNearbyRestaurants(int client, double longi, double lati);

	/**
	 * 公交查询
	 * 
	 * @param client
	 *            接收方dh监听匹配码
	 * @param line
	 *            查询路线号
	 * @param line_id
	 *            路线ID
	 * @param longi
	 *            当前经度
	 * @param lati
	 *            当前纬度
	 * @param phone
	 *            当前手机号码
	 */
	public int busLineChange(int client, int line, int line_id, double longi, double lati,
			String phone);

	public int busStationChange(int client, int line, int station_id, String phone);

	/**
	 * type sits where IEPhoneAPI.busFindLine takes its count.
	 */
	public int busFindLine(int client, String word, double longi, double lati, int type,
			String phone);

	/**
	 * ids is a String while sublineId and stationId are ints, and mapType comes last in place of a
	 * phone.
	 */
	public int busTrack(int client, String ids, int sublineId, int stationId, String mapType);

	/**
	 * 群微博分类
	 * 
	 * @param qunId
	 *            群ID
	 * @param qunCommandId
	 *            微博分类ID
	 * @param num
	 *            获取该预定义分类下的最新微博总数
	 */
	public int getWeiboQunTopics(int client, String qunId, int qunCommandId, int num);

	/** 美食列表 */
	public int getDishes(int client, int restaurantId);

	/**
	 * 检测版本更新
	 */
	public int checkVersionUpdates(int client);

	/**
	 * 后台下载新版本
	 */
	public void downloadNewVersion(final String nUrl);

	/**
	 * No-argument overload that returns void, separate from checkVersionUpdates(int client), which
	 * returns an int.
	 */
	public void checkVersionUpdates();

	/**
	 * 后台下载公交数据库
	 */
	public void downloadBusOnline(final String nUrl);

	/**
	 * Takes the corner coordinates in the same order as IEPhoneAPI.nearbyMerchant, with the client
	 * code first, but declares no checked exception.
	 */
	public int nearbyMerchant(int client, double topRightLng, double topRightLat,
			double btmLeftLng, double btmLeftLat, String mapType, String u_type, int reqnum,
			int flag);

	/** 商户图片列表 */
	public int merchantPictureList(int client, String phone, String subscribe, int sn, int pagesize);

	/** 用户对商家评论 */
	public int merchantUserComment(int client, String id, String content, int source,
			String loctype, double lng, double lat);

	/** 获取商户评论 */
	public int merchantUserCommentList(int client, String phone, String subscribe, int type,
			int page_size);

}
