/*
 * Declares the remote service calls as plain methods that take request values as arguments and
 * return a parsed result. That result is either a response type from the parse package or a bean
 * such as User, TwitterList or BusLine. Only getNearbyPhotos and nearbyMerchant declare throws
 * Exception, so their callers must catch or rethrow it. The page argument is a long in the
 * twitter, comment and message list calls and an int in the others that take one.
 */
package com.quavivio.ephone.service;

import com.quavivio.ephone.bean.BusLine;
import com.quavivio.ephone.bean.DishesList;
import com.quavivio.ephone.bean.MerchantList;
import com.quavivio.ephone.bean.MerchantPicList;
import com.quavivio.ephone.bean.MerchantUserComment;
import com.quavivio.ephone.bean.MerchantUserCommentList;
import com.quavivio.ephone.bean.TripHistoryList;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;
import com.quavivio.ephone.bean.WeiboBind;
import com.quavivio.ephone.bean.WeiboQunList;
import com.quavivio.ephone.parse.AddFriendJSONResponse;
import com.quavivio.ephone.parse.CommentsShowJSONResponse;
import com.quavivio.ephone.parse.DelFriendJSONResponse;
import com.quavivio.ephone.parse.FollowJSONResponse;
import com.quavivio.ephone.parse.GetMessagesJSONResponse;
import com.quavivio.ephone.parse.GetMicroblogJSONResponse;
import com.quavivio.ephone.parse.GetUserFriendsJSONResponse;
import com.quavivio.ephone.parse.GetUserHeadJSONResponse;
import com.quavivio.ephone.parse.GetWeiQunTopicJSONResponse;
import com.quavivio.ephone.parse.JSONResponse;
import com.quavivio.ephone.parse.LBSQueryJSONResponse;
import com.quavivio.ephone.parse.NearbyPhotosJSONResponse;
import com.quavivio.ephone.parse.NearbyRestaurantJSONResponse;
import com.quavivio.ephone.parse.NearbyStrangerJSONResponse;
import com.quavivio.ephone.parse.NearbyUserJSONResponse;
import com.quavivio.ephone.parse.PostCommentJSONResponse;
import com.quavivio.ephone.parse.UploadHeadJSONResponse;
import com.quavivio.ephone.parse.UserJSONResponse;
import com.quavivio.ephone.parse.VersionUpdatesJSONResponse;
import com.quavivio.ephone.parse.WebregistJSONResponse;
import com.quavivio.ephone.protocol3537.UploadGPSLBSRequest;

public interface IEPhoneAPI {

	/**
	 * Takes no arguments, unlike weblogin, which needs a phone and a password.
	 */
	public WebregistJSONResponse webregist();

	public UserJSONResponse weblogin(String phone, String password);

	/**
	 * Returns the User bean directly rather than a UserJSONResponse as weblogin does; expireTime
	 * is its only long argument.
	 */
	public User weiboLogin(String devType, String apiToken,
			String platform, String thirdId, String mapType,
			long expireTime);

	/**
	 * Bind and unbind both return a WeiboBind, so callers read either outcome from the same type.
	 */
	public WeiboBind weiboBind(String userId, String weibo, String password,
			long expiresTime);

	public WeiboBind weiboUnbind(String userId);

	public UserJSONResponse getUserInfo(String userId);

	public GetUserHeadJSONResponse getUserHead(String userId);

	/**
	 * Takes the head as a String with a token and returns a response type separate from
	 * getUserHead's.
	 */
	public UploadHeadJSONResponse uploadHead(String userId, String token,
			String userHead);

	/**
	 * Pages with an int page and count, unlike the twitter list calls, which take a long page.
	 */
	public UserList getWeiboQunMembers(String qunId, int page, int count,
			String token);

	public WeiboQunList getWeiboQunList();

	/**
	 * lastbid is an int while page is a long; getMyTwitter, getNewestTwitter, getUserTwitter and
	 * getPublicTwitter use the same pairing.
	 */
	public TwitterList getQunTwitter(String userId, int lastbid, long page,
			int count, String qunId, String token);

	/**
	 * 获取某篇微博的评论
	 * 
	 * @param aid
	 *            微博ID
	 */
	public CommentsShowJSONResponse getComments(String aid, long page, int count);

	/**
	 * 查看自己的未读信息
	 * 
	 * @param userId
	 * @param type
	 * @param page
	 * @param count
	 */
	public GetMessagesJSONResponse getMessages(String userId, int type,
			long page, int count);

	/**
	 * 获取最新一条自己的微博信息
	 * 
	 * @param aid
	 *            微博ID
	 */
	public GetMicroblogJSONResponse getMicroblog(String aid);

	/**
	 * Returns the same CommentsShowJSONResponse type as getComments, but is keyed by user and an
	 * int type instead of a single post id.
	 */
	public CommentsShowJSONResponse getMyComments(String userId,
			int type, long page, int count);

	public TwitterList getMyTwitter(String userId, int lastbid, long page,
			int count);

	/**
	 * The area is given by its top-right and bottom-left corners, each longitude before latitude,
	 * with reqnum as an int.
	 */
	public TwitterList getNearbyTwitter(String ttype, int reqnum, double topRightLng,
			double topRightLat, double btmLeftLng, double btmLeftLat);

	/**
	 * 发布微博
	 * 
	 * @param content
	 *            发布内容
	 */
	public Twitter publishTwitter(String userID,
			int qid, int source, String ttype, String p_type,
			String content, int stype, String loctype, double lng,
			double lat, String extend);

	public TwitterList getNewestTwitter(String userId, int lastbid, long page,
			int count);

	public PostCommentJSONResponse postComment(String userID, String tid,
			String cuid, String qid, int source, String ttype,
			int sendc, String content, int stype, String loctype,
			double lng, double lat);

	/**
	 * modifyPassword, modifyMyInfo and updateMemo all return the base JSONResponse rather than a
	 * dedicated subtype.
	 */
	public JSONResponse modifyPassword(String account, String password,
			String new_password, String phone);

	public JSONResponse modifyMyInfo(String nickname, String head, String sex,
			String birthday, String location, String phone);

	/**
	 * Both friend lookups take no arguments yet return different types: UserList here, and
	 * GetUserFriendsJSONResponse from getMyFriends.
	 */
	public UserList getUserFriends();

	public TwitterList getUserTwitter(String userId, String targetId, int lastbid,
			long page, int count);

	public TwitterList getPublicTwitter(int lastbid, long page, int count);

	/**
	 * Gives the area as x, y, w and h plus a count, not as the two corner points used by
	 * getNearbyTwitter and nearbyMerchant.
	 */
	public NearbyStrangerJSONResponse getNearbyStranger(double x, double y,
			double w, double h, int count);

	/**
	 * One of the two methods that declare throws Exception; getNearestPhotos, with the same first
	 * five arguments, declares none.
	 */
	public NearbyPhotosJSONResponse getNearbyPhotos(String phone, double x,
			double y, double w, double h, int count) throws Exception;

	/**
	 * Adds an int page and a second longi and lati pair after the x, y, w, h area.
	 */
	public NearbyPhotosJSONResponse getNearestPhotos(String phone, double x,
			double y, double w, double h, int page, double longi, double lati);

	public NearbyRestaurantJSONResponse getNearbyRestaurant(double longi,
			double lati);

	/**
	 * Takes the nested UploadGPSLBSRequest.LBSData type as its query input, together with a phone
	 * string.
	 */
	public LBSQueryJSONResponse lbsQuery(UploadGPSLBSRequest.LBSData lbsData, String phone);

	/**
	 * start and end are longs and page is an int; the subscribe and token strings come last.
	 */
	public TripHistoryList getTripHistory(String userId, long start, long end,
			int page, String subscribe, String token);

	public DelFriendJSONResponse delFriend(String userId, String targetId);

	public GetUserFriendsJSONResponse getMyFriends();

	/**
	 * Each friend change has its own parsed type: AddFriendJSONResponse here and
	 * DelFriendJSONResponse from delFriend.
	 */
	public AddFriendJSONResponse addFriend(String userId, String phone,
			String id);

	public NearbyUserJSONResponse getNearbyUsers(double x, double y, double w,
			double h, int count);

	public NearbyUserJSONResponse searchUsers(String key, String phone,
			int number, int page);

	/**
	 * Returns a Twitter, like publishTwitter; key is a long, while dishPrice and restaurantId are
	 * ints.
	 */
	public Twitter publishDelicacy(String userID, long key,
			String restaurantName, String restaurantAddress, double restaurantLng,
			double restaurantLat, String dishName, int dishPrice, int restaurantId);

	/**
	 * All four bus calls return a BusLine and take the sn string as their last argument.
	 */
	public BusLine busLineChange(int cid, int line, double longi, double lati,
			String sn);

	public BusLine busStationChange(int cid, int sid, String sn);

	public BusLine busFindLine(String key, double longi, double lati, int count,
			String sn);

	public BusLine busTrack(String desc, int cid, int lid, String sn);

	public DishesList getDishes(int restaurantId);

	public GetWeiQunTopicJSONResponse getWeiboQunTopic(String sn, int type,
			int pageLimit);

	/**
	 * The area is given by its top-right and bottom-left corners, each longitude before latitude;
	 * u_type is a String, not a boolean.
	 */
	public MerchantList nearbyMerchant(double topRightLng, double topRightLat,
			double btmLeftLng, double btmLeftLat, String mapType,
			String u_type, int reqnum, int flag) throws Exception;

	public JSONResponse updateMemo(String userId, String memo);

	/**
	 * like and modifyFriendRemark return a boolean instead of a parsed response.
	 */
	public boolean like(String userId, String token);

	public FollowJSONResponse follow(String userId, String targetSN);

	public boolean modifyFriendRemark(String userId, String targetId,
			String newRemark);

	public MerchantPicList merchantPictureList(String userId, String token,
			int page, int page_size);

	/**
	 * Returns a single MerchantUserComment, while merchantUserCommentList returns the list type
	 * keyed by merchantSn.
	 */
	public MerchantUserComment merchantUserComment(String id,
			String content, int source, String loctype,
			double lng, double lat);

	public MerchantUserCommentList merchantUserCommentList(String userId,
			String merchantSn, int flag, int page_size);

	public VersionUpdatesJSONResponse checkVersionUpdates();
}
