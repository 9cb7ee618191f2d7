/*
 * Turns server response objects into result beans. Each public static method first copies the
 * envelope fields success, errcode and msg onto a fresh bean, then reads the data entry. For list
 * payloads it hands each element to a per-type builder and collects the results into an ArrayList.
 * Single-object methods give the envelope bean to the builder through a setter before build and
 * return whatever build gives back. The bus methods walk their nested car, lines, subline, path
 * and station sections inline. A missing envelope key or a wrongly typed value ends the parse with
 * JSONException.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.BusCar;
import com.quavivio.ephone.bean.BusLine;
import com.quavivio.ephone.bean.BusPath;
import com.quavivio.ephone.bean.BusStation;
import com.quavivio.ephone.bean.BusSubLine;
import com.quavivio.ephone.bean.BusSubLineDes;
import com.quavivio.ephone.bean.Dishes;
import com.quavivio.ephone.bean.DishesList;
import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.bean.MerchantList;
import com.quavivio.ephone.bean.MerchantPic;
import com.quavivio.ephone.bean.MerchantPicList;
import com.quavivio.ephone.bean.MerchantUserComment;
import com.quavivio.ephone.bean.MerchantUserCommentList;
import com.quavivio.ephone.bean.TripHistory;
import com.quavivio.ephone.bean.TripHistoryList;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.UploadPicture;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;
import com.quavivio.ephone.bean.WeiboBind;
import com.quavivio.ephone.bean.WeiboQun;
import com.quavivio.ephone.bean.WeiboQunList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static parsers only, with no fields. Each call makes its own beans and builders, so calls
 * share no state.
 */
public class JSONFunctions {
	/**
	 * Unlike the other list parsers, a data value that is present but is not an array (for example
	 * an object or a string) does not throw. optJSONArray returns null for it, so the caller gets
	 * the envelope-only bean.
	 */
	public static TwitterList getTwitterList(JSONObject jsonObject) throws JSONException {
		TwitterList twitters = new TwitterList();
		twitters.success = jsonObject.getBoolean("success");
		twitters.errcode = jsonObject.getString("errcode");
		twitters.msg = jsonObject.getString("msg");
		
		// isNull is true both for an absent data key and for an explicit JSON null. In either case
		// the bean returns with only the envelope set and its list field left at the bean's
		// default.
		if (jsonObject.isNull("data")) {
			return twitters;
		}
		JSONArray jsonArray = jsonObject.optJSONArray("data");
		if (null == jsonArray) {
			return twitters;
		}
		
		ArrayList<Twitter> twitterList = new ArrayList<Twitter>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			// getJSONObject throws if any element is not an object, so one malformed element
			// aborts the whole list and no partial list is returned.
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			Twitter twitter = new TwitterBuilder().build(dataJsonObject);
			twitterList.add(twitter);
		}
		
		twitters.twitterList = twitterList;
		return twitters;
	}
	
	/**
	 * The envelope values are written before setTwitter hands the bean to the builder. The local
	 * is then replaced by build's return value, so the caller receives exactly what build returns.
	 */
	public static Twitter getPublishTwitter(JSONObject jsonObject) throws JSONException {
		Twitter twitter = new Twitter();
		twitter.success = jsonObject.getBoolean("success");
		twitter.errcode = jsonObject.getString("errcode");
		twitter.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return twitter;
		}
		JSONObject dataJsonObject = jsonObject.getJSONObject("data");
		TwitterBuilder twitterBuilder = new TwitterBuilder();
		twitterBuilder.setTwitter(twitter);
		twitter = twitterBuilder.build(dataJsonObject);
		return twitter;
	}
	
	public static TripHistoryList getTripHistoryList(JSONObject jsonObject) throws JSONException {
		TripHistoryList tripHistorys = new TripHistoryList();
		tripHistorys.success = jsonObject.getBoolean("success");
		tripHistorys.errcode = jsonObject.getString("errcode");
		tripHistorys.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return tripHistorys;
		}
		// Here, and in the list parsers below, a present data value that is not an array throws
		// JSONException instead of yielding an empty result.
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<TripHistory> tripHistoryList = new ArrayList<TripHistory>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			tripHistoryList.add(new TripHistoryBuilder().build(dataJsonObject));
		}
		
		tripHistorys.tripHistoryList = tripHistoryList;
		return tripHistorys;
	}
	
	public static DishesList getDishesList(JSONObject jsonObject) throws JSONException {
		DishesList dishes = new DishesList();
		dishes.success = jsonObject.getBoolean("success");
		dishes.errcode = jsonObject.getString("errcode");
		dishes.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return dishes;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<Dishes> dishesList = new ArrayList<Dishes>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			dishesList.add(new DishesBuilder().build(dataJsonObject));
		}
		
		dishes.dishesList = dishesList;
		return dishes;
	}
	
	/**
	 * Each data element wraps a user object with a sibling heart_time. Elements without a user
	 * entry are skipped, so the list can be shorter than the array: three elements where the
	 * second has user null give a two-item list.
	 */
	public static UserList getUserList(JSONObject jsonObject) throws JSONException {
		UserList users = new UserList();
		users.success = jsonObject.getBoolean("success");
		users.errcode = jsonObject.getString("errcode");
		users.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return users;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<User> userList = new ArrayList<User>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			// Defaults to 0 when heart_time is absent or null, so such users report 0.
			long heart_time = 0;
			if(!dataJsonObject.isNull("heart_time")) {
				heart_time = dataJsonObject.getLong("heart_time");
			}
			if(!dataJsonObject.isNull("user")) {
				JSONObject userJsonObject = dataJsonObject.getJSONObject("user");
				User user = new UserBuilder().build(userJsonObject);
				// Set after build, so this value replaces anything the builder may have put in
				// heart_time.
				user.heart_time = heart_time;
				userList.add(user);
			}
		}
		users.userList = userList;
		return users;
	}
	/**
	 * Unlike getPublishTwitter and getUser, the builder receives the whole response object rather
	 * than the data entry. data is only checked for presence here.
	 */
	public static WeiboBind getWeiboBind(JSONObject jsonObject) throws JSONException {
		WeiboBind weiboBind = new WeiboBind();
		weiboBind.success = jsonObject.getBoolean("success");
		weiboBind.errcode = jsonObject.getString("errcode");
		weiboBind.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return weiboBind;
		}
		WeiboBindBuilder weiboBindBuilder = new WeiboBindBuilder();
		weiboBindBuilder.setWeiboBind(weiboBind);
		weiboBind = weiboBindBuilder.build(jsonObject);
		return weiboBind;
	}
	public static MerchantList getMerchantList(JSONObject jsonObject) throws JSONException {
		MerchantList merchants = new MerchantList();
		merchants.success = jsonObject.getBoolean("success");
		merchants.errcode = jsonObject.getString("errcode");
		merchants.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return merchants;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<Merchant> merchantList = new ArrayList<Merchant>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			// A fresh builder per element; MerchantBuilder keeps no state, so each element yields
			// an independent Merchant.
			merchantList.add(new MerchantBuilder().build(dataJsonObject));
		}
		merchants.merchantList = merchantList;
		return merchants;
	}
	public static MerchantPicList getMerchantPicList(JSONObject jsonObject) throws JSONException {
		MerchantPicList merchants = new MerchantPicList();
		merchants.success = jsonObject.getBoolean("success");
		merchants.errcode = jsonObject.getString("errcode");
		merchants.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return merchants;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<MerchantPic> merchantPicList = new ArrayList<MerchantPic>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			merchantPicList.add(new MerchantPicBuilder().build(dataJsonObject));
		}
		merchants.merchantPicList = merchantPicList;
		return merchants;
	}
	public static MerchantUserCommentList getMerchantUserCommentList(JSONObject jsonObject) throws JSONException {
		MerchantUserCommentList merchants = new MerchantUserCommentList();
		merchants.success = jsonObject.getBoolean("success");
		merchants.errcode = jsonObject.getString("errcode");
		merchants.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return merchants;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<MerchantUserComment> merchantUserCommentList = new ArrayList<MerchantUserComment>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			// A new builder per element matters here. MerchantUserCommentBuilder keeps the object
			// it built and fills that same object on its next build, so reusing one builder would
			// make every list entry the same object holding the last element's values.
			merchantUserCommentList.add(new MerchantUserCommentBuilder().build(dataJsonObject));
		}
		merchants.merchantUserCommentList = merchantUserCommentList;
		return merchants;
	}
	/**
	 * setMuc makes the builder write the comment fields into the envelope bean itself. The
	 * returned object therefore carries success, errcode and msg together with the comment data.
	 */
	public static MerchantUserComment getMerchantUserComment(JSONObject jsonObject) throws JSONException {
		MerchantUserComment muc = new MerchantUserComment();
		muc.success = jsonObject.getBoolean("success");
		muc.errcode = jsonObject.getString("errcode");
		muc.msg = jsonObject.getString("msg");
		if (jsonObject.isNull("data")) {
			return muc;
		}
		MerchantUserCommentBuilder mucb = new MerchantUserCommentBuilder();
		mucb.setMuc(muc);
		muc = mucb.build(jsonObject.getJSONObject("data"));
		
		return muc;
	}
	
	public static WeiboQunList getWeiboQunList(JSONObject jsonObject) throws JSONException {
		WeiboQunList wql = new WeiboQunList();
		wql.success = jsonObject.getBoolean("success");
		wql.errcode = jsonObject.getString("errcode");
		wql.msg = jsonObject.getString("msg");
		
		if (jsonObject.isNull("data")) {
			return wql;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("data");
		
		ArrayList<WeiboQun> weiboQunList = new ArrayList<WeiboQun>();
		final int len = jsonArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject dataJsonObject = jsonArray.getJSONObject(i);
			weiboQunList.add(new WeiboQunBuilder().build(dataJsonObject));
		}
		wql.weiboQunList = weiboQunList;
		return wql;
	}
	
	/**
	 * data is read with getJSONObject without a null check, so a response whose data is absent or
	 * null throws JSONException instead of returning the envelope. Inside data, each section is
	 * optional and an absent one leaves the matching BusLine field unset.
	 */
	public static BusLine busFindLine(JSONObject jsonObject) throws JSONException {
		BusLine busLine = new BusLine();
		busLine.success = jsonObject.getBoolean("success");
		busLine.errcode = jsonObject.getString("errcode");
		busLine.msg = jsonObject.getString("msg");
		
		JSONObject jsonDataObject = jsonObject.getJSONObject("data");
		if (!jsonDataObject.isNull("car")) {
			JSONArray jsonCarArray = jsonDataObject.getJSONArray("car");
			ArrayList<BusCar> busCarList = new ArrayList<BusCar>();
			BusCarBuilder busCarBuilder = new BusCarBuilder();
			final int carLen = jsonCarArray.length();
			for (int i = 0; i < carLen; ++i) {
				busCarList.add(busCarBuilder.build(jsonCarArray.getJSONObject(i)));
			}
			busLine.busCarList = busCarList;
		}
		
		// Each lines element becomes a BusSubLineDes, kept in array order.
		if (!jsonDataObject.isNull("lines")) {
			JSONArray jsonLinesArray = jsonDataObject.getJSONArray("lines");
			ArrayList<BusSubLineDes> busSubLineDesList = new ArrayList<BusSubLineDes>();
			BusSubLineDesBuilder busSubLineDesBuilder = new BusSubLineDesBuilder();
			final int linesLen = jsonLinesArray.length();
			for (int i = 0; i < linesLen; ++i) {
				busSubLineDesList.add(busSubLineDesBuilder.build(jsonLinesArray.getJSONObject(i)));
			}
			busLine.busSubLineDesList = busSubLineDesList;
		}
		
		// The subline section becomes a BusSubLine with an optional sublineid, path list and
		// station list. It is attached to busLine even when all three are missing.
		if (!jsonDataObject.isNull("subline")) {
			JSONObject jsonSublineObject = jsonDataObject.getJSONObject("subline");
			BusSubLine busSubLine = new BusSubLine();
			if (!jsonSublineObject.isNull("sublineid")) {
				busSubLine.sublineid = jsonSublineObject.getInt("sublineid");
			}
			
			if (!jsonSublineObject.isNull("path")) {
				JSONArray jsonPathArray = jsonSublineObject.getJSONArray("path");
				ArrayList<BusPath> busPathList = new ArrayList<BusPath>();
				BusPathBuilder busPathBuilder = new BusPathBuilder();
				final int pathLen = jsonPathArray.length();
				for (int i = 0; i < pathLen; ++i) {
					busPathList.add(busPathBuilder.build(jsonPathArray.getJSONObject(i)));
				}
				busSubLine.busPathList = busPathList;
			}
			
			if (!jsonSublineObject.isNull("station")) {
				JSONArray jsonStationArray = jsonSublineObject.getJSONArray("station");
				ArrayList<BusStation> busStationList = new ArrayList<BusStation>();
				BusStationBuilder busStationBuilder = new BusStationBuilder();
				final int stationLen = jsonStationArray.length();
				for (int i = 0; i < stationLen; ++i) {
					busStationList.add(busStationBuilder.build(jsonStationArray.getJSONObject(i)));
				}
				busSubLine.busStationList = busStationList;
			}
			
			busLine.busSubLine = busSubLine;
		}
		
		// A single station object at the data level is stored separately as busStationRef, apart
		// from the subline's station list.
		if (!jsonDataObject.isNull("station")) {
			BusStationBuilder busStationBuilder = new BusStationBuilder();
			busLine.busStationRef = busStationBuilder.build(jsonDataObject.getJSONObject("station"));
		}
		return busLine;
	}
	
	/**
	 * Track responses carry the car list directly as the data array, whereas busFindLine finds
	 * cars under data.car. An absent or null data leaves busCarList unset.
	 */
	public static BusLine busTrack(JSONObject jsonObject) throws JSONException {
		BusLine busLine = new BusLine();
		busLine.success = jsonObject.getBoolean("success");
		busLine.errcode = jsonObject.getString("errcode");
		busLine.msg = jsonObject.getString("msg");

		if (!jsonObject.isNull("data")) {
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			ArrayList<BusCar> busCarList = new ArrayList<BusCar>();
			BusCarBuilder busCarBuilder = new BusCarBuilder();
			final int carLen = jsonArray.length();
			for (int i = 0; i < carLen; ++i) {
				busCarList.add(busCarBuilder.build(jsonArray.getJSONObject(i)));
			}
			busLine.busCarList = busCarList;
		}
		
		return busLine;
	}

	public static UploadPicture getUploadPicture(JSONObject jsonObject) throws JSONException {
		UploadPicture uploadPicture = new UploadPicture();
		uploadPicture.success = jsonObject.getBoolean("success");
		uploadPicture.errcode = jsonObject.getString("errcode");
		uploadPicture.msg = jsonObject.getString("msg");

		if (jsonObject.isNull("data")) {
			return uploadPicture;
		}
		JSONObject dataJsonObject = jsonObject.getJSONObject("data");
		
		if (!dataJsonObject.isNull("uid")) {
			uploadPicture.uid = dataJsonObject.getString("uid");
		}
		// The hyphenated JSON key photo-time maps to the photoTime field.
		if (!dataJsonObject.isNull("photo-time")) {
			uploadPicture.photoTime = dataJsonObject.getString("photo-time");
		}
		if (!dataJsonObject.isNull("total")) {
			uploadPicture.total = dataJsonObject.getInt("total");
		}

		// segment is read without a null check, so a data object lacking it throws JSONException
		// even when uid and total parsed.
		JSONArray jsonArray = dataJsonObject.getJSONArray("segment");
		ArrayList<UploadPicture.Segment> segmentList = new ArrayList<UploadPicture.Segment>();
		final int segmentLen = jsonArray.length();
		for (int i = 0; i < segmentLen; ++i) {
			JSONObject seqmentJsonObjcet = jsonArray.getJSONObject(i);
			UploadPicture.Segment seqment = new UploadPicture.Segment();
			// Each of offset, size and xor is copied only when present. For segment
			// [{offset:0,size:1024},{offset:1024,size:512}] this yields two Segments whose xor
			// keeps its default.
			if (!seqmentJsonObjcet.isNull("offset")) {
				seqment.offset = seqmentJsonObjcet.getInt("offset");
			}
			if (!seqmentJsonObjcet.isNull("size")) {
				seqment.size = seqmentJsonObjcet.getInt("size");
			}
			if (!seqmentJsonObjcet.isNull("xor")) {
				seqment.xor = seqmentJsonObjcet.getInt("xor");
			}
			segmentList.add(seqment);
		}
		uploadPicture.segmentList = segmentList;
		return uploadPicture;
	}

	/**
	 * The user sits one level deeper, at data.user. A data object without a user entry throws
	 * JSONException after the envelope was already read.
	 */
	public static User getUser(JSONObject jsonObject) throws JSONException {
		User user = new User();
		user.success = jsonObject.getBoolean("success");
		user.errcode = jsonObject.getString("errcode");
		user.msg = jsonObject.getString("msg");
		if (jsonObject.isNull("data")) {
			return user;
		}
		JSONObject dataJsonObject = jsonObject.getJSONObject("data");
		UserBuilder userBuilder = new UserBuilder();
		userBuilder.setUser(user);
		user = userBuilder.build(dataJsonObject.getJSONObject("user"));
		return user;
	}
}
