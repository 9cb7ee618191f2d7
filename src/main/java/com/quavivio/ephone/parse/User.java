/*
 * Represents a user as parsed from server JSON and as held in the app. The JSON constructor maps
 * server keys onto fields, toBeanUser copies them into the separate bean User type, and
 * UserColumns names table columns. equals and hashCode depend only on uid, so uid must be set
 * before instances go into hash-based collections.
 */
package com.quavivio.ephone.parse;

import android.graphics.Bitmap;
import android.provider.BaseColumns;

import com.quavivio.ephone.util.CommonUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * Column name constants for storing users in a table; implementing BaseColumns also brings in
     * _ID and _COUNT, and the private constructor stops the holder from being instantiated.
     */
    public static final class UserColumns implements BaseColumns {

        private UserColumns() {
        }

        public static final String UID = "_uid";
        public static final String SEX = "_sex";
        public static final String USER_PIC = "_userPic";
        public static final String GROUP = "_group";
        public static final String REMARK = "_remark";
        public static final String USERNAME = "_userName";
        public static final String LASTTIME = "_lasttime";
        public static final String FRIEND_UID = "_friendID";
        public static final String DEFAULT_SORT_ORDER = "uid DESC";

    }
    
    /**
     * Builds a head image name by appending an optional size suffix and .jpg, e.g. url "p/a" with
     * size "64" gives "p/a_64.jpg" and with size "" gives "p/a.jpg"; an empty url gives null.
     */
    public static String getHeadURL(String url, String size)
    {
        if(CommonUtil.isEmptyString(url)){
        	return null;
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            if(!"".equals(size))
            {
                builder.append("_").append(size);
            }
            return builder.append(".jpg").toString();
        }
    }
    
    /**
     * These "" defaults only hold for the no-argument constructor; the JSON constructor sets most
     * of these to null when their key is missing.
     */
    public String uid = "";
    public String sex = "";
    public String group;
    public String userPic = "";
    public String signature = "";
    public String userName = "";
    public String direction = "";
    
    public boolean isAdding;
    public boolean isDeling;
    public boolean isDeled;
    public boolean isAdded;
    public boolean isFriends;
    public boolean online;

    public String account = "";
    public String userType = "";
    public String email = "";
    public String password = "";
    //用户的动态信息
    public double latitude;
    public double longitude;
    public String speed;
    public String status;
    public String friendRemark;
    // 上次更新数据的时间
    public Date lastTime;
    /**
     * transient, so Java serialization skips the bitmap and a deserialized User has it null.
     */
    public transient Bitmap userPicBmp;
    // 系统时间
    public Date systime;
    public long createTime;//创建时间
    public Integer t_count;//微群数目
    public String city;//所在城市
    public Boolean follow_me;// 是否已经关注我
    public boolean isShowOnMap = true; // 是否显示在地图界面
    public boolean isShowAsFriend = false; // 是否显示在好友界面
    public String deviceType;
    public String address;
    public long location_time;//上报时间

    public User() {
    }
    
    /**
     * Copies fields into the bean User under its own names (uid to id, userPic to uHead, signature
     * to sign, longitude and latitude to lng and lat); a null t_count becomes 0 and a null
     * follow_me becomes false.
     */
    public static com.quavivio.ephone.bean.User toBeanUser(User u){
    	com.quavivio.ephone.bean.User result = new com.quavivio.ephone.bean.User();
    	result.id = u.uid;
    	result.t_count = u.t_count == null ? 0 : u.t_count;
    	result.friendRemark = u.friendRemark;
    	result.city = u.city;
    	result.follow_me = Boolean.TRUE.equals(u.follow_me);
    	result.createTime = u.createTime;
    	// An empty sex maps to 0; any other value must be a decimal integer, e.g. "1" gives 1,
    	// while "m" makes Integer.parseInt throw NumberFormatException out of this method.
    	result.sex = CommonUtil.isEmptyString(u.sex)?0:Integer.parseInt(u.sex);
    	result.uHead = u.userPic;
    	result.account = u.account;
    	result.userName = u.userName;
    	result.userType = u.userType;
    	result.sign = u.signature;
    	result.email = u.email;
    	result.online = u.online;
    	result.address = u.address;
    	result.location_time = u.location_time;
    	
    	result.lng = u.longitude;
    	result.lat = u.latitude;
    	
    	return result;
    }

    /**
     * Maps server keys onto fields, including "id" to uid, "sign" to signature, "uHead" to userPic
     * and "frindRemark" to friendRemark. Missing string keys give null, missing numbers give 0,
     * and t_count and follow_me stay null when absent because they are boxed.
     */
    public User(JSONObject userJsonObj) throws JSONException {
        this.email = userJsonObj.has("email") ? userJsonObj.getString("email") : null;
        // online is true only for an integer 1; 0, 2 or a missing key all give false.
        this.online = userJsonObj.has("online") ? userJsonObj.getInt("online") == 1 : false;
        this.signature = userJsonObj.has("sign") ? userJsonObj.getString("sign") : null;
        this.uid = userJsonObj.has("id") ? userJsonObj.getString("id") : null;
        // sex alone defaults to "1" when absent, the value toString prints as 女.
        this.sex = userJsonObj.has("sex") ? userJsonObj.getString("sex") : "1";
        this.userPic = userJsonObj.has("uHead") ? userJsonObj.getString("uHead") : null;
        this.account = userJsonObj.has("account") ? userJsonObj.getString("account") : null;
        this.userName = userJsonObj.has("userName") ? userJsonObj.getString("userName") : null;
        this.friendRemark = userJsonObj.has("frindRemark") ? userJsonObj.getString("frindRemark") : null;
        this.userType = userJsonObj.has("userType") ? userJsonObj.getString("userType") : null;
        this.createTime = userJsonObj.has("createTime") ? userJsonObj.getLong("createTime") : 0;
        this.t_count = userJsonObj.has("t_count") ? Integer.valueOf(userJsonObj.getInt("t_count")) : null;
        this.city = userJsonObj.has("city") ? userJsonObj.getString("city") : null;
        this.follow_me = userJsonObj.has("follow_me") ? Boolean.valueOf(userJsonObj.getBoolean("follow_me")) : null;
        this.longitude = userJsonObj.has("lng") ? userJsonObj.getDouble("lng") : 0;
        this.latitude = userJsonObj.has("lat") ? userJsonObj.getDouble("lat") : 0;
        this.password = userJsonObj.has("password") ? userJsonObj.getString("password"): null;
        this.address = userJsonObj.has("address") ?userJsonObj.getString("address"):null;
        this.location_time = userJsonObj.has("location_time") ?userJsonObj.getLong("location_time"):0;
    }

    @Override
    public boolean equals(Object o) {
        // Two Users are equal only when their runtime classes match exactly and their uid strings
        // are equal, which agrees with hashCode since equal uid strings always hash alike.
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return this.uid.equals(((User) o).uid);
    }

    /**
     * A numeric uid is its own hash, so "1024" gives 1024. A non-numeric or out-of-int-range
     * uid falls back to the uid string's hash, and a null uid gives 0.
     */
    @Override
    public int hashCode() {
		int hashcode = 0;
		try {
			// Integer.valueOf throws NumberFormatException for null as well as for non-numeric
			// text, which is why the null check sits in the catch branch.
			hashcode = Integer.valueOf(uid);
		} catch (NumberFormatException e) {
			hashcode = uid == null ? 0 : uid.hashCode();
		}
		return hashcode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("=============================== User Information ===============================").append("\n");
        sb.append("uid:" + uid).append("\n");
        sb.append("user name:" + userName).append("\n");
        // Only sex "1" prints 女; every other value, including null, prints 男.
        sb.append("sex:" + (("1".equals(sex))?"女":"男")).append("\n");
        sb.append("online:" + online).append("\n");
        sb.append("group:" + group).append("\n");
        sb.append("remark:" + signature).append("\n");
        sb.append("latitude:" + latitude + ",longitude:" + longitude).append("\n");
        sb.append("speed:" + speed).append("\n");
        sb.append("direction:" + direction).append("\n");
        sb.append("last time:" + (lastTime != null ? lastTime.toLocaleString():"")).append("\n");
        sb.append("device type:" + deviceType).append("\n");
        sb.append("user pic:" + userPic).append("\n");
        sb.append("isShowOnMap:" + isShowOnMap).append("\n");
        sb.append("isShowAsFriend:" + isShowAsFriend).append("\n");
        sb.append("==================================================================================").append("\n");

        return sb.toString();
    }

    public boolean isFriends() {
        return isFriends;
    }

    public void setFriends(boolean f) {
        isFriends = f;
    }
}
