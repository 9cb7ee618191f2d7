/*
 * Builds a Comment from one JSON object, copying plain keys when they are present and not null,
 * turning the string coordinates into doubles, and delegating the nested user object to
 * UserBuilder. Any JSONException from a getter or from the nested builder ends the whole build.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.Comment;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentBuilder extends JSONBuilder<Comment> {
    @Override
    public Comment build(JSONObject json) throws JSONException {
        Comment comment = new Comment();
        if (!json.isNull("id")) {
            comment.id = json.getInt("id");
        }
        if (!json.isNull("pid")) {
            comment.pid = json.getInt("pid");
        }
        if (!json.isNull("qunId")) {
            comment.qunId = json.getInt("qunId");
        }
        if (!json.isNull("content")) {
            comment.content = json.getString("content");
        }
        if (!json.isNull("sysTime")) {
            comment.sysTime = json.getLong("sysTime");
        }
        if (!json.isNull("source")) {
            comment.source = json.getString("source");
        }
        if (!json.isNull("loctype")) {
            comment.loctype = json.getString("loctype");
        }

        // coordinates arrive as strings and may be empty
        String lng = json.isNull("lng") ? null : json.getString("lng");
        // For example "116.4" becomes 116.4, while "" or a null value leaves lng unset; a string
        // such as "abc" makes Double.parseDouble throw NumberFormatException, which is not a
        // JSONException and is not declared by build.
        if (lng != null && !"".equals(lng)) {
            comment.lng = Double.parseDouble(lng);
        }
        String lat = json.isNull("lat") ? null : json.getString("lat");
        if (lat != null && !"".equals(lat)) {
            comment.lat = Double.parseDouble(lat);
        }

        if (!json.isNull("place")) {
            comment.place = json.getString("place");
        }
        if (!json.isNull("city")) {
            comment.city = json.getString("city");
        }
        if (!json.isNull("user")) {
            // A new UserBuilder is created for each comment; if "user" is not a JSON object,
            // getJSONObject throws JSONException.
            comment.user = new UserBuilder().build(json.getJSONObject("user"));
        }

        return comment;
    }
}
