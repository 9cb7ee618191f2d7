/*
 * Wraps the remote service behind IEPhoneAPI. Each method builds a request URL or form from its
 * arguments and sends it through the shared HttpConnectionUtil: a GET for most methods, a POST for
 * postComment. It parses the returned body into a JSONObject and passes that to a response class
 * or a JSONFunctions converter. Most methods catch every exception, print the stack trace and
 * return null, or false for the boolean methods, so callers must check the result. getNearbyPhotos
 * and nearbyMerchant instead let transport errors propagate and rethrow JSON errors. uploadHead
 * uses its own HttpURLConnection, and close forwards to the shared util, so it belongs after the
 * last call that uses util.
 */
package com.quavivio.ephone.service;

import android.telephony.NeighboringCellInfo;
import android.util.Log;

import com.quavivio.ephone.EPhoneApp;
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
import com.quavivio.ephone.bean.util.JSONFunctions;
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
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.HttpConnectionUtil;
import com.quavivio.ephone.util.UiCommon;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API客户端类。
 */
public class EPhoneAPIClient implements IEPhoneAPI {
    /**
     * Log tag for most methods; the bus methods log under literal tags of their own instead.
     */
    private static final String TAG = "EPhoneAPIClient";

    /**
     * One HttpConnectionUtil instance serves every request method except uploadHead; its get and
     * post return the response body as a String, which each caller then parses.
     */
    private HttpConnectionUtil util = new HttpConnectionUtil();

	/**
	 * Only the password is URL-encoded as UTF-8, so characters such as '&' or spaces in it cannot
	 * split the query string; userID is appended exactly as given.
	 */
	@Override
	public UserJSONResponse weblogin(String userID, String pwd) {
        // Stays null if the request, the encoding or the JSON parsing fails, and that null is what
        // the caller receives.
        UserJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/accounts/login?userID="
                    + userID + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&version=v1";
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            // The JSONObject constructor throws JSONException when the body is not a JSON object,
            // such as an empty string or an HTML error page; the catch below turns that into a
            // null result.
            resp = new UserJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
	}
	
	@Override
	public AddFriendJSONResponse addFriend(String userID, String friendID, String groupID) {
		AddFriendJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/friends/create?userID="
					+ userID + "&friendID=" + friendID
					+ "&groupID=" + groupID;
			String content = util.get(url);
			Log.d(TAG, "json:" + content);
			resp = new AddFriendJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	@Override
	public DelFriendJSONResponse delFriend(String userID, String friendID) {
		DelFriendJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/friends/delete?userID="
					+ userID + "&friendID=" + friendID;
			String content = util.get(url);
			Log.d(TAG, "json:" + content);
			resp = new DelFriendJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	@Override
	public WebregistJSONResponse webregist() {
		WebregistJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/accounts/fast_create?utype=Android";
            String content = util.get(url);
            resp = new WebregistJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
	}
	
	@Override
	public NearbyUserJSONResponse getNearbyUsers(double topRightLng,
			double topRightLat, double bottomLeftLng, double bottomLeftLat, int showNum) {
		NearbyUserJSONResponse resp = null;
		try {
			String url = "http://social.example/v1/places/nearby?topRightLng=" + topRightLng + "&topRightLat=" 
			+ topRightLat + "&btmLeftLng=" + bottomLeftLng + "&btmLeftLat=" + bottomLeftLat + "&reqnum=" + showNum;
			String content = util.get(url);
			resp = new NearbyUserJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	@Override
	public FollowJSONResponse follow(String uid, String mapType) {
		FollowJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/places/follow?userID=" + uid + "&mapType=" + mapType;
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
			resp = new FollowJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;		
	}

	@Override
	public GetUserFriendsJSONResponse getMyFriends() {
        String url = "http://social.example/v1/friends/list";
		GetUserFriendsJSONResponse resp = null;
		try {
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
			
			resp = new GetUserFriendsJSONResponse(new JSONObject(content));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}

	@Override
	public NearbyUserJSONResponse searchUsers(String type, String keyword,
			int start, int len) {
		try {
			// URLEncoder uses form encoding, so "coffee shop" becomes "coffee+shop" and non-ASCII
			// characters become UTF-8 percent escapes.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
        // start and len page through results by offset; for example, start=20 and len=10 would
        // request the third page of ten.
        String url = "http://social.example/v1/friends/search?type=" + type + "&key=" + keyword
		+ "&start=" + start + "&reqnum=" + len;
		NearbyUserJSONResponse mNearbyUserJSONResponse = null;
		try {
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
			
			mNearbyUserJSONResponse = new NearbyUserJSONResponse(new JSONObject(content));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mNearbyUserJSONResponse;
	}

	@Override
	public boolean modifyFriendRemark(String userID, String friendID,
			String remark) {
		boolean isSuccessed = false;
		try {
            String url = "http://social.example/GetUserService?method=modifyUserFriendMemo&userID="
					+ userID + "&friendID=" + friendID
					+ "&friendMemo=" + URLEncoder.encode(remark, "UTF-8");
			String content = util.get(url);
			Log.d(TAG, "json:" + content);
			// A body rejected by CommonUtil.isEmptyString leaves isSuccessed false without running
			// the substring test.
			if (!CommonUtil.isEmptyString(content)) {
				// Any occurrence of "true" counts as success: a body of {"result":true} gives
				// true, and {"result":false} gives false.
				isSuccessed = content.contains("true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return isSuccessed;
	}

	@Override
	public NearbyPhotosJSONResponse getNearbyPhotos(String ttype,
			double topRightLng, double topRightLat, double bottomLeftLng,
			double bottomLeftLat, int showNum) throws Exception {
        String url = "http://social.example/v1/twitters/nearby?ttype=" + ttype
				+ "&topRightLng=" + topRightLng + "&topRightLat=" 
        + topRightLat + "&btmLeftLng=" + bottomLeftLng + "&btmLeftLat=" + bottomLeftLat + "&reqnum=" + showNum;
		String content = util.get(url);
		try {
			return new NearbyPhotosJSONResponse(
					new JSONObject(content));
		} catch (JSONException e) {
			// Only a parse failure is converted here; the RuntimeException message carries both
			// the request URL and the raw body, so a malformed reply can be diagnosed from the
			// log.
			throw new RuntimeException(url + " " + content, e);
		}
	}

    @Override
    public NearbyPhotosJSONResponse getNearestPhotos(String ttype, double topRightLng,
            double topRightLat, double bottomLeftLng,
            double bottomLeftLat, int showNum, double lng, double lat) {
        NearbyPhotosJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/twitters/nearest?ttype=" + ttype
                    + "&topRightLng=" + topRightLng + "&topRightLat="
                    + topRightLat + "&btmLeftLng=" + bottomLeftLng + "&btmLeftLat=" + bottomLeftLat
                    + "&reqnum=" + showNum + "&lng=" + lng + "&lat=" + lat;
            String content = util.get(url);
            resp = new NearbyPhotosJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

	@Override
	public GetUserHeadJSONResponse getUserHead(String userID) {
		GetUserHeadJSONResponse resp = null;
		try {
            String url = "http://social.example/GetUserService?method=getUserHead&userID="+userID;
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	@Override
	public boolean like(String userID, String tid) {
		boolean result = false;
		try {
            String url = "http://social.example/v1/twitters/like?userID=" + userID + "&tid=" + tid;
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
			result = content.contains("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public CommentsShowJSONResponse getComments(String tid, long pagetime,
			int reqnum) {
		CommentsShowJSONResponse response = null;
		try {
            String url = "http://social.example/v1/twitters/commentsShow?tid=" + tid + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(url);
			Log.d(TAG, "json:" + content);
			response = new CommentsShowJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public PostCommentJSONResponse postComment(String userID, String tid,
			String cuid, String qid, int source, String ttype, int sendc,
			String content, int stype, String loctype, double lng,
			double lat) {
		PostCommentJSONResponse response = null;
		try {
            // Pairs are added in a fixed order and passed to util.post as one list.
            List<NameValuePair> datas = new ArrayList<NameValuePair>();
            datas.add(new BasicNameValuePair("userID", userID));
            datas.add(new BasicNameValuePair("pid", tid));
            datas.add(new BasicNameValuePair("cuid", cuid));
            datas.add(new BasicNameValuePair("qid", qid));
            datas.add(new BasicNameValuePair("source", "11"));
            datas.add(new BasicNameValuePair("ttype", ttype));
            // Appending "" converts the int to its decimal text, so sendc 1 is sent as "1"; lng
            // and lat are converted the same way through Double.toString.
            datas.add(new BasicNameValuePair("sendc", sendc+""));
            datas.add(new BasicNameValuePair("content", content));
            datas.add(new BasicNameValuePair("stype", "2"));
            datas.add(new BasicNameValuePair("loctype", loctype));
            datas.add(new BasicNameValuePair("lng", lng+""));
            datas.add(new BasicNameValuePair("lat", lat+""));
            //以post方式上传评论信息
            String json = util.post("http://social.example/v1/twitters/createComment", datas);
            Log.d(TAG, "json:" + json);
            response = new PostCommentJSONResponse(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public VersionUpdatesJSONResponse checkVersionUpdates() {
		VersionUpdatesJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/common/checkupdate?type=AD_EPHONE";
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            resp = new VersionUpdatesJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return resp;
	}

	@Override
	public TwitterList getMyTwitter(String userID, int pageflag, long pagetime, int reqnum) {
		TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/myTwitter?userID="
                    + userID + "&pageflag=" + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
            // This runs after parsing, so the body is logged only when getTwitterList succeeded; a
            // parse failure skips straight to the catch.
            Log.d(TAG, "json:" + content);

        } catch (Exception e) {
            e.printStackTrace();
        }
		return twitters;
	}

	@Override
	public TwitterList getNewestTwitter(String userID, int pageflag, long pagetime,
			int reqnum) {
		TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/home?userID="
                    + userID + "&pageflag=" + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
            Log.d(TAG, "json:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return twitters;
	}

	@Override
	public TwitterList getPublicTwitter(int pageflag, long pagetime, int reqnum) {
        TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/public_timeline?pageflag="
                     + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return twitters;
    }

	@Override
	public TwitterList getUserTwitter(String userID, String uid, int pageflag, long pagetime,
			int reqnum) {
        TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/twittersShow?userID="
                    + userID + "&uid=" + uid + "&pageflag=" + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return twitters;
    }

	@Override
	public TwitterList getNearbyTwitter(String ttype, int reqnum, double topRightLng,
			double topRightLat, double btmLeftLng, double btmLeftLat) {
        TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/nearby?ttype=" + ttype + "&reqnum=" + reqnum
                    + "&topRightLng=" + topRightLng + "&topRightLat=" + topRightLat
                    + "&btmLeftLng=" + btmLeftLng + "&btmLeftLat=" + btmLeftLat;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return twitters;
	}

	@Override
	public Twitter publishTwitter(String userID, int qid, int source,
			String ttype, String p_type, String content, int stype,
			String loctype, double lng, double lat, String extend) {
		Twitter twitter = null;
        try {
            String requestUrl = "http://social.example/v1/twitters/create?userID=" + userID + "&qid=" + qid
                    + "&source=" + source + "&ttype=" + ttype + "&p_type=" + p_type + "&content="
                    + URLEncoder.encode(UiCommon.INSTANCE.convertURL(content),"UTF-8") + "&stype=" + stype + "&loctype=" + loctype
                    + "&lng=" + lng + "&lat=" + lat + "&extend=" + extend;
            String contentStr = util.get(requestUrl);
            twitter = JSONFunctions.getPublishTwitter(new JSONObject(contentStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return twitter;
	}

    @Override
    public GetMessagesJSONResponse getMessages(String userID, int pageflag, long pagetime, int reqnum) {
        GetMessagesJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/message/list?userID="
                    + userID + "&pageflag=" + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(url);
            resp = new GetMessagesJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    @Override
	public JSONResponse modifyPassword(String userID, String oldpwd, String newpwd, String confirmpwd) {
		JSONResponse resp = null;
		try {
            String url = "http://social.example/v1/accounts/modifypwd?userID=" + userID
					+ "&oldpwd=" + URLEncoder.encode(oldpwd, "UTF-8") + "&newpwd=" + URLEncoder.encode(newpwd, "UTF-8")
					+ "&confirmpwd=" + URLEncoder.encode(confirmpwd, "UTF-8");
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
			resp = new JSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
    
	@Override
	public NearbyStrangerJSONResponse getNearbyStranger(double topRightLng, double topRightLat,
			double bottomLeftLng, double bottomLeftLat, int showNum) {
		NearbyStrangerJSONResponse resp = null;
		try {
            String url = "http://social.example/v1/friends/nearby?topRightLng=" + topRightLng + "&topRightLat="
					+ topRightLat + "&btmLeftLng=" + bottomLeftLng + "&btmLeftLat=" + bottomLeftLat
					+ "&reqnum=" + showNum;
            String content = util.get(url);
			resp = new NearbyStrangerJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
	}

	@Override
	public CommentsShowJSONResponse getMyComments(String userID, int pageflag,
            long pagetime, int reqnum) {
		CommentsShowJSONResponse response = null;
		try {
            String url = "http://social.example/v1/twitters/myComments?userID=" + userID 
					+ "&pageflag=" + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum;
            String content = util.get(url);
			response = new CommentsShowJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public JSONResponse modifyMyInfo(String userID, String userName,
            String account, String sex, String sign, String email) {
		JSONResponse response = null;
		try {
			String encodeURLSign = URLEncoder.encode(sign, "UTF-8");
            String url = "http://social.example/v1/accounts/update?userID="
					+ userID + "&uname=" + UiCommon.INSTANCE.convertURL(userName)
					+ "&account=" + UiCommon.INSTANCE.convertURL(account) + "&sex=" + sex
                    + "&sign=" + encodeURLSign
                    + "&email=" + UiCommon.INSTANCE.convertURL(email);
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
			response = new JSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public GetMicroblogJSONResponse getMicroblog(String tid) {
		GetMicroblogJSONResponse response = null;
		try {
            String url = "http://social.example/v1/twitters/show?tid=" + tid;
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
			response = new GetMicroblogJSONResponse(new JSONObject(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	@Override
	public UploadHeadJSONResponse uploadHead(String urlStr, String path, String fileName) {
		FileInputStream fis = null;
		DataOutputStream dataOS = null;
		HttpURLConnection conn = null;
		try {
			// Opening the file first means a missing path fails before any network connection is
			// made.
			fis = new FileInputStream(path);
			URL url = new URL(urlStr);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Both limits are 30000 ms, that is 30 seconds, for connecting and for each blocking
			// read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// The boundary in this header must equal the boundary string written into the body
			// below; if the two differ, the server cannot split the parts.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "==================================");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Identifies the caller through the static EPhoneApp.uid rather than through a method
			// parameter.
			conn.addRequestProperty("User-Id", EPhoneApp.uid); 
			String boundary = "==================================";
			int bytes = 0;
			// Form field name given to the file part in its Content-Disposition line.
			String fileFormName = "Filename";
			//头信息
			String strContentDisposition = "Content-Disposition: form-data; name=\""+ fileFormName + "\"; filename=\""+ fileName + "\"";
			String strContentType = "Content-Type: application/octet-stream";

			dataOS = new DataOutputStream(conn.getOutputStream());
			// The body is laid out as "--boundary" CRLF, the disposition line, the content-type
			// line, a blank line, the raw file bytes, CRLF, then "--boundary--".
			dataOS.writeBytes("--" + boundary + "\r\n");
			dataOS.writeBytes(strContentDisposition + "\r\n");
			dataOS.writeBytes(strContentType + "\r\n");
			dataOS.writeBytes("\r\n");
			// available() reports how many bytes can be read without blocking, and the buffer is
			// sized to that count. The loop below re-queries it and reads again until read returns
			// 0 or -1.
			bytes = fis.available();
			
			byte[] byteData = new byte[bytes];
			int iBytesRead = fis.read(byteData, 0, bytes);
			
			while(iBytesRead > 0){
				dataOS.write(byteData, 0, bytes);
				bytes = fis.available();
				iBytesRead = fis.read(byteData, 0, bytes);
			}

			dataOS.writeBytes("\r\n");
			// The trailing "--" marks the closing delimiter, which ends the multipart body.
			dataOS.writeBytes("--" + boundary + "--");
			dataOS.flush();
            Log.d(TAG, "method: post ,url:" + url);
			
			byteData = null;
			// Reading the response happens only after the body has been flushed. readLine drops
			// line terminators, so a multi-line JSON reply is joined into one line, which
			// JSONObject still parses.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String json = "";
			String line;
			while ((line = rd.readLine()) != null) {
				json += line;
			}
			Log.d(TAG, "json:" + json);
			// Returning from inside the try still runs the finally block before control reaches
			// the caller.
			return new UploadHeadJSONResponse(new JSONObject(json));
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing one stream does not stop the others
			// from being closed or the connection from being disconnected.
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(dataOS != null){
				try {
					dataOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only when an exception was caught above.
		return null;
	}

	@Override
	public TripHistoryList getTripHistory(String userID, long from, long to, int limit, String mapType,
                                String hType) {
		TripHistoryList tripHistorys = null;
        try {
            String requestUrl = "http://social.example/v1/places/history?userID=" + userID + "&from=" + from
                    + "&to=" + to + "&limit=" + limit + "&mapType=" + mapType + "&h_type=" + hType;
            String content = util.get(requestUrl);
            tripHistorys = JSONFunctions.getTripHistoryList(new JSONObject(content));
		    Log.d(TAG, "json:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return tripHistorys;
	}

    @Override
    public NearbyRestaurantJSONResponse getNearbyRestaurant(double lng, double lat) {
        NearbyRestaurantJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/delicacy/nearby?lng=" + lng + "&lat=" + lat;
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            resp = new NearbyRestaurantJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    @Override
    public DishesList getDishes(int restaurantId) {
		DishesList dishesList = null;
        try {
            String requestUrl = "http://social.example/v1/delicacy/dishes?restaurant_id=" + restaurantId;
            String content = util.get(requestUrl);
            dishesList = JSONFunctions.getDishesList(new JSONObject(content));
            Log.d(TAG, "json:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return dishesList;
    }

    @Override
    public Twitter publishDelicacy(String userID, long key, String restaurantName, String restaurantAddress,
                                      double restaurantLng, double restaurantLat, String dishName, int dishPrice, int restaurantId) {
		Twitter twitter = null;
        try {
            String requestUrl = "http://social.example/v1/delicacy/create?loginUserID=" + userID + "&id=" + key
                    + "&restaurant_name=" + UiCommon.INSTANCE.convertURL(restaurantName)
                    + "&restaurant_address=" + UiCommon.INSTANCE.convertURL(restaurantAddress)
                    + "&restaurant_lng=" + restaurantLng +  "&restaurant_lat=" + restaurantLat
                    + "&dish_name=" + UiCommon.INSTANCE.convertURL(dishName)
                    + "&price=" + dishPrice + "&restaurant_id=" + restaurantId;
            String content = util.get(requestUrl);
            twitter = JSONFunctions.getPublishTwitter(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
		return twitter;
    }

	@Override
	public UserList getUserFriends() {
		UserList userList = null;
        try {
            String requestUrl = "http://social.example/v1/friends/list";
            String content = util.get(requestUrl);
            userList = JSONFunctions.getUserList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
		return userList;
	}

	@Override
	public WeiboBind weiboBind(String p_type, String token, String openid,
            long expire_time) {
		WeiboBind weiboBind = null;
        try {
            String requestUrl = "http://social.example/v1/common/binding?p_type=" + p_type + "&token=" + token
                    + "&openid=" + openid + "&expire_time=" + expire_time;
            String content = util.get(requestUrl);
            weiboBind = JSONFunctions.getWeiboBind(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
		return weiboBind;
	}

	@Override
	public WeiboBind weiboUnbind(String p_type) {
		WeiboBind weiboBind = null;
        try {
            String requestUrl = "http://social.example/v1/common/unbinding?p_type=" + p_type;
            String content = util.get(requestUrl);
            weiboBind = JSONFunctions.getWeiboBind(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
		return weiboBind;
	}

	@Override
	public MerchantList nearbyMerchant(double topRightLng, double topRightLat,
									   double btmLeftLng, double btmLeftLat, String mapType,
									   String u_type, int reqnum, int flag) throws Exception {
        MerchantList merchantList = null;
        
        String requestUrl= "http://social.example/v1/merchant/nearby?topRightLng=" + topRightLng
        + "&topRightLat=" + topRightLat + "&btmLeftLng=" + btmLeftLng
                + "&btmLeftLat=" + btmLeftLat + "&mapType=" + mapType
                + "&u_type=" + u_type + "&reqnum=" + reqnum + "&flag=" + flag;
		String content = util.get(requestUrl);
		try {
			merchantList = JSONFunctions.getMerchantList(new JSONObject(content));
		} catch (JSONException e) {
			throw new RuntimeException(requestUrl + " " + content, e);
		}
		return merchantList;
	}

    @Override
    public MerchantPicList merchantPictureList(String uid, String mapType, int start, int reqnum) {
        MerchantPicList merchantPicList = null;
        try {
            String requestUrl = "http://social.example/v1/merchant/picture_list?uid=" + uid
                                    + "&mapType=" + mapType + "&start=" + start + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            merchantPicList = JSONFunctions.getMerchantPicList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return merchantPicList;
    }

    @Override
    public MerchantUserCommentList merchantUserCommentList(String uid, String mapType, int start, int reqnum) {
        MerchantUserCommentList merchantUserCommentList = null;
        try {
            String requestUrl = "http://social.example/v1/merchant/user_comment?uid=" + uid
                                    + "&mapType=" + mapType + "&start=" + start + "&reqnum=" + reqnum;
            String content = util.get(requestUrl);
            merchantUserCommentList = JSONFunctions.getMerchantUserCommentList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return merchantUserCommentList;
    }

    @Override
    public MerchantUserComment merchantUserComment(String id, String content, int source, String loctype, double lng,
                                                   double lat) {
        MerchantUserComment merchantUserComment = null;
        try {
            String requestUrl = "http://social.example/v1/merchant/comment?id=" + id
                                    + "&content=" + UiCommon.INSTANCE.convertURL(content) + "&source=" + source
                                    + "&loctype=" + loctype + "&lng=" + lng + "&lat=" + lat;
            String contentStr = util.get(requestUrl);
            merchantUserComment = JSONFunctions.getMerchantUserComment(new JSONObject(contentStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return merchantUserComment;
    }

	@Override
	public WeiboQunList getWeiboQunList() {
        WeiboQunList wql = null;
        try {
            String requestUrl = "http://social.example/v1/qun/list";
            String content = util.get(requestUrl);
            wql = JSONFunctions.getWeiboQunList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wql;
	}

	@Override
	public BusLine busFindLine(String lineName, double lng, double lat, int count, String mapType) {
		BusLine busLine = null;
        try {
            String requestUrl = "http://transit.example/v1/bus/find_line?line_name=" + lineName
                                    + "&lng=" + lng + "&lat=" + lat + "&count=" + count + "&maptype=" + mapType;
            String content = util.get(requestUrl);
            busLine = JSONFunctions.busFindLine(new JSONObject(content));
            Log.d("EPhoneAPIClient", "======================== busFindLine ========================");
            Log.i("BusActivity", requestUrl);
            Log.i("BusActivity", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return busLine;
	}

	@Override
	public BusLine busTrack(String ids, int sublineId, int stationId, String mapType) {
		BusLine busLine = null;
        try {
            String requestUrl = "http://transit.example/v1/bus/track?ids=" + ids + "&stationId=" + stationId
                                    + "&mapType=" + mapType + "&sublineid=" + sublineId;
            String content = util.get(requestUrl);
            busLine = JSONFunctions.busTrack(new JSONObject(content));
            Log.d("EPhoneAPIClient", "======================== busTrack ========================");
            Log.i("BusActivity", requestUrl);
            Log.i("BusActivity", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return busLine;
	}

	@Override
	public BusLine busLineChange(int sublineId, int stationId, double lng, double lat, String mapType) {
		BusLine busLine = null;
        try {
            String requestUrl = "http://transit.example/v1/bus/bus_line_change?sublineID=" + sublineId
                                    + "&stationId=" + stationId + "&lng=" + lng + "&lat=" + lat + "&mapType=" + mapType;
            String content = util.get(requestUrl);
            busLine = JSONFunctions.busFindLine(new JSONObject(content));
            Log.d("EPhoneAPIClient", "======================== busLineChange ========================");
            Log.i("BusActivity", requestUrl);
            Log.i("BusActivity", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return busLine;
	}

	@Override
	public BusLine busStationChange(int sublineId, int stationId, String mapType) {
		BusLine busLine = null;
        try {
            String requestUrl = "http://transit.example/v1/bus/bus_station_change?sublineID="
                                    + sublineId + "&stationId=" + stationId + "&mapType=" + mapType;
            String content = util.get(requestUrl);
            busLine = JSONFunctions.busTrack(new JSONObject(content));
            Log.d("EPhoneAPIClient", "======================== busStationChange ========================");
            Log.i("BusActivity", requestUrl);
            Log.i("BusActivity", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return busLine;
	}

    /**
     * Forwards to the shared util. uploadHead does not depend on it, but every other request
     * method does.
     */
    public void close() {
		util.close();
	}

    @Override
    public LBSQueryJSONResponse lbsQuery(UploadGPSLBSRequest.LBSData lbsData, String mapType) {
        LBSQueryJSONResponse resp = null;
        try {
            // mcc,mnc;lac,cid,rssi;lac,cid,rssi;lac,cid,rssi...
            StringBuilder sb = new StringBuilder();
            // The serving cell comes first: with mcc 1, mnc 2, lac 10, cid 20 and rssi -60, this
            // builds "1,2;10,20,-60".
            sb.append(lbsData.mcc).append(",").append(lbsData.mnc).append(";");
            sb.append(lbsData.lac).append(",").append(lbsData.cid).append(",").append(lbsData.rssi);

            // When multiCell is null, only the serving cell is sent. Each neighbour adds
            // ";lac,cid,rssi", so a neighbour with lac 11, cid 21 and rssi 8 appends ";11,21,8".
            if (lbsData.multiCell != null) {
                for (NeighboringCellInfo nc : lbsData.multiCell) {
                    sb.append(";").append(nc.getLac()).append(",").append(nc.getCid()).append(",")
                            .append(nc.getRssi());
                }
            }

            String requestUrl = "http://social.example//v1/common/location?mapType=" + mapType
                                             + "&lbs=" + sb.toString();
            String content = util.get(requestUrl);
            resp = new LBSQueryJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    @Override
    public UserJSONResponse getUserInfo(String mapType) {
        UserJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/accounts/user_info?mapType=" + mapType;
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            resp = new UserJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
    
    @Override
    public GetWeiQunTopicJSONResponse getWeiboQunTopic(String qunId, int start, int reqnum) {
        GetWeiQunTopicJSONResponse resp = null;
        try {
            String url = "http://social.example/v1/qun/tags?qid=" + qunId;
            if (start > 0) {
                url += "&start=" + start;
            }
            if (reqnum > 0) {
                url += "&reqnum=" + reqnum;
            }
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            resp = new GetWeiQunTopicJSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
    
    @Override
    public JSONResponse updateMemo(String friendUID, String memo) {
        JSONResponse resp = null;
        try {
            String url = "http://social.example/v1/friends/update_memo?friendID=" + friendUID
                    + "&memo="+UiCommon.INSTANCE.convertURL(memo);
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            resp = new JSONResponse(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;        
    }
    
    @Override
    public UserList getWeiboQunMembers(String qunId, int start, int reqnum, String mapType) {
        UserList userList = null;
        try {
            String url = "http://social.example/v1/qun/members?qid=" + qunId + "&mapType=" + mapType;
            if (start > 0) {
                url += "&start=" + start;
            }
            if (reqnum > 0) {
                url += "&reqnum=" + reqnum;
            }
            String content = util.get(url);
            Log.d(TAG, "json:" + content);
            userList = JSONFunctions.getUserList(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userList;
    }

    @Override
    public User weiboLogin(String devType, String apiToken, String platform, String thirdId,
                           String mapType, long expireTime) {
        User user = null;
        try {
            String requestUrl = "http://social.example/v1/accounts/thirdparty?dev_type=" + devType
                    + "&api_token=" + apiToken + "&platform=" + platform + "&thirdId=" + thirdId
                    + "&mapType=" + mapType + "&expireTime=" + expireTime;
            String content = util.get(requestUrl);
            user = JSONFunctions.getUser(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    @Override
    public TwitterList getQunTwitter(String userID, int pageflag, long pagetime, int reqnum,
                                        String mapType, String qID) {
        TwitterList twitters = null;
        try {
            String requestUrl = "http://social.example/v1/qun/twitters?pageflag="
                    + pageflag + "&pagetime=" + pagetime + "&reqnum=" + reqnum + "&mapType=" + mapType
                    + "&qid=" + qID + "&userId=" + userID;
            String content = util.get(requestUrl);
            twitters = JSONFunctions.getTwitterList(new JSONObject(content));
            Log.d(TAG, "json:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return twitters;
    }

}
