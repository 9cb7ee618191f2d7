/*
 * Models one post with its type, image path and size, counts, like state, comments, an attached
 * Delicacy, trip fields and an extra text field. These are filled from JSON on top of the shared
 * Base fields. processURL separately turns a stored image reference into a photo URL.
 */
package com.quavivio.ephone.parse;

import android.graphics.Bitmap;

import com.quavivio.ephone.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Microblog extends Base {
	private String ttype; // 消息类型
	private String path;
	private ArrayList<Comment> comments;
	private int recount;
	private int cmtCount;
	private int width; // 宽
	private int height; // 高
	private int likecount;// 点赞个数
	private boolean liked;
	/**
	 * Marked transient so Java serialization skips the decoded image; it is only set through
	 * setBitmap.
	 */
	private transient Bitmap bitmap;

	private Delicacy delicacy;
	private String mileage;
	private long to;
	private long from;
	private String extend;

	public int getLikecount() {
		return likecount;
	}

	public void setLikecount(int likecount) {
		this.likecount = likecount;
	}

	public int getRecount() {
		return this.recount;
	}

	public void setRecount(int mRecount) {
		this.recount = mRecount;
	}

	public int getCmtCount() {
		return cmtCount;
	}

	public void setCmtCount(int cmtCount) {
		this.cmtCount = cmtCount;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTtype() {
		return ttype;
	}

	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public Delicacy getDelicacy() {
		return delicacy;
	}

	public void setDelicacy(Delicacy delicacy) {
		this.delicacy = delicacy;
	}

	/**
	 * Only extend is set here; delicacy and comments stay null.
	 */
	public Microblog() {
		this.extend = "";
	}

	public Microblog(JSONObject jsonObj) throws JSONException {
		super(jsonObj);

		JSONArray array = null;
		extend = "";

		JSONObject dobj = jsonObj.has("delicacy") ? jsonObj
				.getJSONObject("delicacy") : null;
		// After JSON parsing delicacy is never null: an absent "delicacy" object yields an empty
		// Delicacy with blank strings and zero coordinates.
		if (dobj != null) {
			setDelicacy(new Delicacy(dobj));
		} else {
			setDelicacy(new Delicacy());
		}

		// Each missing key gets a default: 0 for the counts, width, height, to and from, "S" for
		// ttype, false for liked, and the empty string for path, extend and mileage.
		this.recount = jsonObj.has("recount") ? jsonObj.getInt("recount") : 0;
		this.cmtCount = jsonObj.has("cmtCount") ? jsonObj.getInt("cmtCount")
				: 0;
		this.ttype = jsonObj.has("ttype") ? jsonObj.getString("ttype") : "S";
		this.path = jsonObj.has("path") ? jsonObj.getString("path") : "";
		this.width = jsonObj.has("width") ? jsonObj.getInt("width") : 0;
		this.height = jsonObj.has("height") ? jsonObj.getInt("height") : 0;
		this.likecount = jsonObj.has("likecount") ? jsonObj
				.getInt("likecount") : 0;
		this.liked = jsonObj.has("liked") ? jsonObj.getBoolean("liked")
				: false;
		setExtend(jsonObj.has("extend") ? jsonObj.getString("extend") : "");
		this.to = jsonObj.has("to") ? jsonObj.getLong("to") : 0;
		this.from = jsonObj.has("from") ? jsonObj.getLong("from") : 0;
		this.mileage = jsonObj.has("mileage") ? jsonObj.getString("mileage")
				: "";

		ArrayList<Comment> mComments = new ArrayList<Comment>();
		if (jsonObj.has("comments")) {
			array = jsonObj.getJSONArray("comments");
		}
		// comments stays null when the key is absent but becomes an empty list for an empty array;
		// a bad comment entry throws out of the constructor.
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject mJSONObject = array.getJSONObject(i);
				Comment cmt = new Comment(mJSONObject);
				if (cmt != null) {
					mComments.add(cmt);
				}
			}

			this.comments = mComments;
		}

	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	/**
	 * 拼装图片的url
	 * 
	 * @param image
	 * @param suffix
	 * @return
	 */
	public static String processURL(String image, String suffix) {
		// Returns null for a null image or for one that does not split into exactly three
		// comma-separated parts.
		String url = null;
		if (image != null) {
			String[] strs = image.split(",");
			if (strs != null && strs.length == 3) {
				StringBuilder sb = new StringBuilder();
				// The first part becomes the host prefix.
				sb.append("http://").append(strs[0])
						.append(".quavivio.net/images/photos/");
				// The third part is zero-padded to ten digits and cut into five two-digit folders:
				// "a,b,123" gives "0000000123", so the path ends 00/00/00/01/23/b, then any
				// "_"+suffix, then .jpg. A non-numeric third part throws NumberFormatException.
				strs[2] = String.format("%010d",
						Integer.parseInt(strs[2]));
				for (int i = 0; i < 5; ++i) {
					sb.append(strs[2].substring(i * 2, i * 2 + 2)).append(
							"/");
				}
				sb.append(strs[1]);
				if (!CommonUtil.isEmptyString(suffix)) {
					sb.append("_" + suffix);
				}
				sb.append(".jpg");
				url = sb.toString();
			}
		}

		return url;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}
}
