/*
 * Models a verification message with its sender, plus column names for a table. parse reads one
 * from JSON, with missing keys giving null or 0, and catches any Exception, returning the message
 * as filled before the failure.
 */
package com.quavivio.ephone.parse;

import android.provider.BaseColumns;

import java.util.Date;

import org.json.JSONObject;

public class VerifyMessage {
	public static final class VerifyMessageColumns implements BaseColumns {

        private VerifyMessageColumns() {
        }

        public static final String MID = "_mid";
        public static final String STATUS = "_status";
        public static final String CONTENT = "_content";
        public static final String CTIME = "_ctime";
        public static final String UID= "_uid";
        public static final String SENDER_HEAD= "_sender_head";
        public static final String SENDER_ID= "_sender_id";
        public static final String SENDER_NAME= "_sender_name";
        /**
         * Sorts by the ctime column descending, so the latest creation time comes first.
         */
        public static final String DEFAULT_SORT_ORDER = CTIME + " DESC";

    }

	private String id;
	private Date ctime;
	private int status;
	private String content;
	private User sendUser;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Date getCtime() {
		return ctime;
	}
	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public User getSendUser() {
		return sendUser;
	}
	public void setSendUser(User sendUser) {
		this.sendUser = sendUser;
	}

	public static VerifyMessage parse(JSONObject msgJsonObj) {
		VerifyMessage msg = null;
		try {
			// The message exists before any key is read, so a failure, even a null msgJsonObj,
			// still returns a non-null message rather than null.
			msg = new VerifyMessage();
			msg.setId( msgJsonObj.has("id") ? msgJsonObj.getString("id") : null );
			msg.setStatus( msgJsonObj.has("status") ? msgJsonObj.getInt("status") : 0 );
			// Date(long) treats ctime as milliseconds since the epoch.
			msg.setCtime( msgJsonObj.has("ctime") ? new Date( msgJsonObj.getLong("ctime") ) : null );
			msg.setContent( msgJsonObj.has("content") ? msgJsonObj.getString("content") : null );
			
			JSONObject userJsonObj = null;
			if ( msgJsonObj.has("sendUser") ) {
				userJsonObj = msgJsonObj.getJSONObject("sendUser");
			}
			if( userJsonObj != null ) {
				// A JSONException from the User constructor drops only sendUser; id, status, ctime
				// and content stay as already set.
				msg.setSendUser( new User(userJsonObj) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return msg;
	}
}
