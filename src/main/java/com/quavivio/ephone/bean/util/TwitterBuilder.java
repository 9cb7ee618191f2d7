/*
 * Populates a Twitter from a JSON object, copying each known key only when it is present and not
 * JSON null, so absent keys leave the target's earlier values as they were. The target is the
 * instance given to setTwitter or, failing that, one created on the first build. The field is
 * never cleared, so every later build on the same builder writes into and returns that same
 * object. Nested user and delicacy objects go to fresh UserBuilder and DelicacyBuilder instances,
 * and the comments array is turned element by element into Comment objects.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.Comment;
import com.quavivio.ephone.bean.Twitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterBuilder extends JSONBuilder<Twitter> {

    /**
     * Target of every build; stays null until setTwitter or the first build assigns it.
     */
    private Twitter twitter = null;

    /**
     * Call before build to merge JSON into an existing Twitter instead of a newly created one.
     */
    public void setTwitter(Twitter twitter) {
        this.twitter = twitter;
    }

    @Override
    public Twitter build(JSONObject json) throws JSONException {
        if (null == twitter) {
            twitter = new Twitter();
        }
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // skips the assignment.
        if(!json.isNull("id")) {
            twitter.id = json.getInt("id");
        }
        if(!json.isNull("qunId")) {
            twitter.qunId = json.getInt("qunId");
        }
        if(!json.isNull("liked")) {
            twitter.liked = json.getBoolean("liked");
        }
        if(!json.isNull("likecount")) {
            twitter.likecount = json.getInt("likecount");
        }
        if(!json.isNull("cmtCount")) {
            twitter.cmtCount = json.getInt("cmtCount");
        }
        if(!json.isNull("recount")) {
            twitter.recount = json.getInt("recount");
        }
        if(!json.isNull("ttype")) {
            twitter.ttype = json.getString("ttype");
        }
        // Coordinates arrive as strings and are parsed here, e.g. "121.47" becomes 121.47. An
        // empty string is skipped and keeps the old value, while a non-numeric one throws
        // NumberFormatException out of build.
        if(!json.isNull("lng")) {
            String lng = json.getString("lng");
            if (null != lng && !"".equals(lng)) {
                twitter.lng = Double.parseDouble(lng);
            }
        }
        if(!json.isNull("lat")) {
            String lat = json.getString("lat");
            if (null != lat && !"".equals(lat)) {
                twitter.lat = Double.parseDouble(lat);
            }
        }
        if(!json.isNull("city")) {
            twitter.city = json.getString("city");
        }
        if(!json.isNull("sysTime")) {
            twitter.sysTime = json.getLong("sysTime");
        }
        if(!json.isNull("content")) {
            twitter.content = json.getString("content");
        }
        if(!json.isNull("source")) {
            twitter.source = json.getString("source");
        }
        if(!json.isNull("loctype")) {
            twitter.loctype = json.getString("loctype");
        }
        if(!json.isNull("path")) {
            twitter.path = json.getString("path");
        }
        if(!json.isNull("place")) {
            twitter.place = json.getString("place");
        }
        if(!json.isNull("width")) {
            twitter.width = json.getInt("width");
        }
        if(!json.isNull("height")) {
            twitter.height = json.getInt("height");
        }
        if(!json.isNull("from")) {
            twitter.from = json.getLong("from");
        }
        if(!json.isNull("to")) {
            twitter.to = json.getLong("to");
        }
        if(!json.isNull("mileage")) {
            twitter.mileage = json.getString("mileage");
        }
        if(!json.isNull("extend")) {
            twitter.extend = json.getString("extend");
        }

        // A new UserBuilder each time yields a new User object rather than an update of the
        // existing twitter.user.
        if(!json.isNull("user")) {
            twitter.user = new UserBuilder().build(json.getJSONObject("user"));
        }
        if(!json.isNull("delicacy")) {
        	twitter.delicacy = new DelicacyBuilder().build(json.getJSONObject("delicacy"));
        }

        // Replaces any earlier commentList wholesale; an empty array yields an empty list, not
        // null.
        if(!json.isNull("comments")) {
            JSONArray jsonCOMs = json.getJSONArray("comments");
            int l = 0, len;
            ArrayList<Comment> commentList = new ArrayList<Comment>();
            JSONBuilder<Comment> builder = new CommentBuilder();
            for (l = 0, len = jsonCOMs.length(); l < len; l++) {
            	Comment item = builder.build(jsonCOMs.getJSONObject(l));
                commentList.add(item);
            }
            twitter.commentList = commentList;
        }

        return twitter;
    }

}
