package com.quavivio.ephone.parse;

import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment parsed from JSON; pid comes from "pid" and stays null when that key is absent.
 */
public class Comment extends Base {
	private String pid;
	
	public Comment(JSONObject jsonObj) throws JSONException{
		super(jsonObj);
		setPid(jsonObj.has("pid")?jsonObj.getString("pid"):null);
	}
		
	public Comment(){
		
	}
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
	
	/**
	 * Column names for the local comment table; DEFAULT_SORT_ORDER must name the same column as
	 * CTIME.
	 */
	public static final class CommentColumns implements BaseColumns {
		/**
		 * Holds only constants, so instances are never created.
		 */
		private CommentColumns(){}
		 /**
		* 帖子的ID
		* <P>Type: TEXT</P>
		*/
		public static final String PID = "_pid";

		  /**
		 * 评论的ID
		 * <p>
		 * Type: TEXT
		 * </P>
		 */
		public static final String CID = "_cid";

		public static final String QID = "_qid";

		public static final String CITY = "_city";

		public static final String UID = "_uid";

		  /**
		 * 评论来源
		 * <p>
		 * Type: TEXT
		 * </P>
		 */
		public static final String SOURCE = "_cource";

		  /**
		 * sender id
		 * <p>
		 * Type: Text
		 * </P>
		 */
		public static final String SENDER_ID= "_sender_id";
		
		/**
		* 发送者昵称
		* <P>Type: TEXT</P>
		*/
		public static final String SENDER_NAME = "_sender_name";
		
		  /**
		 * 发送者头像
		 * <P>Type: TEXT</P>
		 */
		public static final String SENDER_HEAD = "_sender_head";
		
		
		/**
		* 发帖子的时间
		* <P>Type: INTEGER (long from System.curentTimeMillis())</P>
		*/
		public static final String CTIME = "_ctime";

		/**
		 * 评论内容
		 * <p>
		 * Type: TEXT
		 * </P>
		 */
		public static final String CONTENT = "_content";

		/**
		* The default sort order for this table
		*/
		public static final String DEFAULT_SORT_ORDER = "_ctime DESC";
	}
}
