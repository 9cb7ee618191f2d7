/*
 * Maps User beans to and from database rows, with deconstruct filling ContentValues and build
 * reading the current Cursor row into a new User. The two boolean fields follow_me and online are
 * stored as 1 or 0 and read back as true for any value above 0. Unlike UploadPictureBuilder, build
 * checks no column index, so the cursor must contain every column it reads, which is every name in
 * ALL_COLUMNS. Adding a field means changing the interface, ALL_COLUMNS, deconstruct and build in
 * step.
 */
package com.quavivio.ephone.db.util;

import static com.quavivio.ephone.db.util.UserBuilder.UserColumns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.User;

public class UserBuilder extends DatabaseBuilder<User> {

	/**
	 * Besides its own names, the interface inherits _ID and _COUNT from BaseColumns.
	 */
	public interface UserColumns extends BaseColumns {
		static String _USERID = "_userID";

		static String _TYPE = "_type";
		static String _TID = "_tid";
		static String _CID = "_cid";
		static String _UID = "_uid";
		static String _T_COUNT = "_t_count";
		static String _CITY = "_city";
		static String _FOLLOW_ME = "_follow_me";
		static String _CREATETIME = "_createTime";

		// 个人资料
		static String _SEX = "_sex";
		static String _UHEAD = "_uHead";
		static String _ACCOUNT = "_account";
		static String _USERNAME = "_userName";

		static String _FRIND_REMARK = "_frind_remark"; // 親友好友附加訊息(暱稱/備註)
		static String _USERTYPE = "_userType"; // 身份类型

		static String _SIGN = "_sign"; // 签名
		static String _EMAIL = "_email"; // e_mail
		static String _ADDRESS = "_address"; // 地址
		static String _LOCATION_TIME = "_location_time"; // 定位时间
		static String _LNG = "_lng"; // 经度
		static String _LAT = "_lat"; // 纬度

		static String _HEART_TIME = "_heart_time"; // 心跳时间
		static String _ONLINE = "_online"; // 1：在线 0：不在线
		/**
		 * _ID is not included, so a query using this projection does not return the row id;
		 * nothing here reads or writes _ID.
		 */
		String[] ALL_COLUMNS = { _USERID, _TYPE, _TID, _CID, _UID, _T_COUNT,
				_CITY, _FOLLOW_ME, _CREATETIME, _SEX, _UHEAD, _ACCOUNT,
				_USERNAME, _FRIND_REMARK, _USERTYPE, _SIGN, _EMAIL, _ADDRESS,
				_LOCATION_TIME, _LNG, _LAT, _HEART_TIME, _ONLINE };
	}

	@Override
	public ContentValues deconstruct(User object) {
		ContentValues values = new ContentValues();
		values.put(_USERID, object.userID);
		values.put(_TYPE, object.type);
		values.put(_TID, object.tid);
		values.put(_CID, object.cid);
		// The bean's id field is stored under the _uid column, while userID has its own _userID
		// column; the two are not interchangeable.
		values.put(_UID, object.id);
		values.put(_T_COUNT, object.t_count);
		values.put(_CITY, object.city);
		// Booleans are written as the integer 1 for true and 0 for false.
		values.put(_FOLLOW_ME, object.follow_me ? 1 : 0);
		values.put(_CREATETIME, object.createTime);
		values.put(_SEX, object.sex);
		values.put(_UHEAD, object.uHead);
		values.put(_ACCOUNT, object.account);
		values.put(_USERNAME, object.userName);
		values.put(_FRIND_REMARK, object.friendRemark);
		values.put(_USERTYPE, object.userType);
		values.put(_SIGN, object.sign);
		values.put(_EMAIL, object.email);
		values.put(_ADDRESS, object.address);
		values.put(_LOCATION_TIME, object.location_time);
		values.put(_LNG, object.lng);
		values.put(_LAT, object.lat);
		values.put(_HEART_TIME, object.heart_time);
		// online follows the same 1/0 encoding as follow_me.
		values.put(_ONLINE, object.online ? 1 : 0);

		return values;
	}

	@Override
	public User build(Cursor cursor) {
		User object = new User();
		int columnIndex;

		// No -1 check: if _userID is missing from the projection, getColumnIndex returns -1 and
		// that index goes straight to the getter, so callers must query with all of these columns.
		columnIndex = cursor.getColumnIndex(_USERID);
		object.userID = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_TYPE);
		object.type = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(_TID);
		object.tid = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(_CID);
		object.cid = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(_UID);
		object.id = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_T_COUNT);
		object.t_count = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_CITY);
		object.city = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_FOLLOW_ME);
		// Any value above 0 counts as true; 0, or a negative value, gives false, so a stored 1
		// reads back as true.
		object.follow_me = cursor.getInt(columnIndex) > 0 ? true : false;
		
		columnIndex = cursor.getColumnIndex(_CREATETIME);
		object.createTime = cursor.getLong(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_SEX);
		object.sex = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_UHEAD);
		object.uHead = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_ACCOUNT);
		object.account = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_USERNAME);
		object.userName = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_FRIND_REMARK);
		object.friendRemark = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_USERTYPE);
		object.userType = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_SIGN);
		object.sign = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_EMAIL);
		object.email = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_ADDRESS);
		object.address = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_LOCATION_TIME);
		// The time fields are read as longs, matching the long values they are expected to hold.
		object.location_time = cursor.getLong(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_LNG);
		object.lng = cursor.getDouble(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_LAT);
		object.lat = cursor.getDouble(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_HEART_TIME);
		object.heart_time = cursor.getLong(columnIndex);
		
		columnIndex = cursor.getColumnIndex(_ONLINE);
		// Decoded like follow_me: a stored 1 becomes true, a stored 0 becomes false.
		object.online = cursor.getInt(columnIndex) > 0 ? true : false;
		
		return object;
	}

}
