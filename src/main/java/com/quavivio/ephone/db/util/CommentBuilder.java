/*
 * Maps comment rows to Comment objects and back. build reads each named column of the cursor's
 * current row into the matching field. deconstruct writes the same fields into ContentValues under
 * the same names, so a stored value comes back unchanged through build. Column _CID holds
 * Comment.id and column _QID holds qunId.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.Comment;

public class CommentBuilder extends DatabaseBuilder<Comment> {
    /**
     * ALL_COLUMNS holds the fourteen data columns, with _QID placed last. The order does not
     * matter to build, which finds each column by name rather than by position.
     */
    public interface CommentColumns extends BaseColumns {
        static String _USERID = "_userID";
        static String _TYPE = "_type";
        static String _TID = "_tid";
        static String _QID = "_qid";
        static String _CID = "_cid";
        static String _PID = "_pid";
        static String _CONTENT = "_content";
        static String _SYSTIME = "_sysTime";
        static String _SOURCE = "_source";
        static String _LOCTYPE = "_loctype";
        static String _LNG = "_lng";
        static String _LAT = "_lat";
        static String _PLACE = "_place";
        static String _CITY = "_city";

        static String[] ALL_COLUMNS = {_USERID, _TYPE, _TID, _CID, _PID, _CONTENT, _SYSTIME, _SOURCE,
                _LOCTYPE, _LNG, _LAT, _PLACE, _CITY, _QID};
    }

    /**
     * The cursor must already sit on a row and include every column named here, since each index
     * comes straight from getColumnIndex with no check for -1.
     */
    @Override
    public Comment build(Cursor cursor) {
        Comment comment = new Comment();
        comment.userID = cursor.getString(cursor.getColumnIndex(CommentColumns._USERID));
        comment.type = cursor.getInt(cursor.getColumnIndex(CommentColumns._TYPE));
        comment.tid = cursor.getInt(cursor.getColumnIndex(CommentColumns._TID));
        comment.qunId = cursor.getInt(cursor.getColumnIndex(CommentColumns._QID));
        comment.id = cursor.getInt(cursor.getColumnIndex(CommentColumns._CID));
        comment.pid = cursor.getInt(cursor.getColumnIndex(CommentColumns._PID));
        comment.content = cursor.getString(cursor.getColumnIndex(CommentColumns._CONTENT));
        comment.sysTime = cursor.getLong(cursor.getColumnIndex(CommentColumns._SYSTIME));
        comment.source = cursor.getString(cursor.getColumnIndex(CommentColumns._SOURCE));
        comment.loctype = cursor.getString(cursor.getColumnIndex(CommentColumns._LOCTYPE));
        // Location is read as two doubles, lng then lat, matching the doubles that deconstruct
        // stores.
        comment.lng = cursor.getDouble(cursor.getColumnIndex(CommentColumns._LNG));
        comment.lat = cursor.getDouble(cursor.getColumnIndex(CommentColumns._LAT));
        comment.place = cursor.getString(cursor.getColumnIndex(CommentColumns._PLACE));
        comment.city = cursor.getString(cursor.getColumnIndex(CommentColumns._CITY));
        return comment;
    }

    /**
     * Builds a fresh ContentValues on each call. The comment must be non-null, and null strings
     * such as an unset place or city are put as null.
     */
    @Override
    public ContentValues deconstruct(Comment comment) {
        ContentValues values = new ContentValues();
        values.put(CommentColumns._USERID, comment.userID);
        values.put(CommentColumns._TYPE, comment.type);
        values.put(CommentColumns._TID, comment.tid);
        values.put(CommentColumns._QID, comment.qunId);
        values.put(CommentColumns._CID, comment.id);
        values.put(CommentColumns._PID, comment.pid);
        values.put(CommentColumns._CONTENT, comment.content);
        values.put(CommentColumns._SYSTIME, comment.sysTime);
        values.put(CommentColumns._SOURCE, comment.source);
        values.put(CommentColumns._LOCTYPE, comment.loctype);
        values.put(CommentColumns._LNG, comment.lng);
        values.put(CommentColumns._LAT, comment.lat);
        values.put(CommentColumns._PLACE, comment.place);
        values.put(CommentColumns._CITY, comment.city);
        return values;
    }
}
