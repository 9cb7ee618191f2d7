/*
 * Converts post rows to Twitter objects and back, using the names in TwitterColumns as the shared
 * keys. build reads the cursor's current row into a new Twitter, and deconstruct writes the same
 * fields into ContentValues. The liked flag is stored as 1 or 0. Counts, width and height are
 * ints, from and to are longs, and lng and lat are doubles. Column _TID carries Twitter.id and
 * column _QID carries qunId.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.Twitter;

public class TwitterBuilder extends DatabaseBuilder<Twitter> {

    /**
     * ALL_COLUMNS lists all twenty-four data columns in declaration order. The inherited _ID is
     * not among them.
     */
    public interface TwitterColumns extends BaseColumns {
        static String _USERID = "_userID";
        static String _TYPE = "_type";
        static String _TID = "_tid";
        static String _QID = "_qid";
        static String _LIKED = "_liked";
        static String _LIKECOUNT = "_likecount";
        static String _CMTCOUNT = "_cmtCount";
        static String _RECOUNT = "_recount";
        static String _TTYPE = "_ttype";
        static String _LNG = "_lng";
        static String _LAT = "_lat";
        static String _CITY = "_city";
        static String _SYSTIME = "_sysTime";
        static String _CONTENT = "_content";
        static String _SOURCE = "_source";
        static String _LOCTYPE = "_loctype";
        static String _PATH = "_path";
        static String _PLACE = "_place";
        static String _WIDTH = "_width";
        static String _HEIGHT = "_height";
        static String _FROM = "_from";
        static String _TO = "_to";
        static String _MILEAGE = "_mileage";
        static String _EXTEND = "_extend";

        static String[] ALL_COLUMNS = {_USERID, _TYPE, _TID, _QID, _LIKED,
                _LIKECOUNT, _CMTCOUNT, _RECOUNT, _TTYPE, _LNG,
                _LAT, _CITY, _SYSTIME, _CONTENT, _SOURCE, _LOCTYPE,
                _PATH, _PLACE, _WIDTH, _HEIGHT, _FROM, _TO, _MILEAGE, _EXTEND};
    }

    /**
     * Requires a cursor already moved to a row whose projection has all twenty-four columns,
     * because no index is checked for -1 before use.
     */
    @Override
    public Twitter build(Cursor cursor) {
        Twitter twitter = new Twitter();
        twitter.userID = cursor.getString(cursor.getColumnIndex(TwitterColumns._USERID));
        twitter.type = cursor.getInt(cursor.getColumnIndex(TwitterColumns._TYPE));
        // The row's _TID value becomes the object's id, the same field that deconstruct writes
        // back to _TID.
        twitter.id = cursor.getInt(cursor.getColumnIndex(TwitterColumns._TID));
        twitter.qunId = cursor.getInt(cursor.getColumnIndex(TwitterColumns._QID));
        // Any positive stored value counts as liked, and 0 or a negative value gives false. For
        // example, 1 gives true and 0 gives false.
        twitter.liked = cursor.getInt(cursor.getColumnIndex(TwitterColumns._LIKED)) > 0;
        twitter.likecount = cursor.getInt(cursor.getColumnIndex(TwitterColumns._LIKECOUNT));
        twitter.cmtCount = cursor.getInt(cursor.getColumnIndex(TwitterColumns._CMTCOUNT));
        twitter.recount = cursor.getInt(cursor.getColumnIndex(TwitterColumns._RECOUNT));
        // ttype is kept as a string, separate from the integer type read above.
        twitter.ttype = cursor.getString(cursor.getColumnIndex(TwitterColumns._TTYPE));
        twitter.lng = cursor.getDouble(cursor.getColumnIndex(TwitterColumns._LNG));
        twitter.lat = cursor.getDouble(cursor.getColumnIndex(TwitterColumns._LAT));
        twitter.city = cursor.getString(cursor.getColumnIndex(TwitterColumns._CITY));
        twitter.sysTime = cursor.getLong(cursor.getColumnIndex(TwitterColumns._SYSTIME));
        twitter.content = cursor.getString(cursor.getColumnIndex(TwitterColumns._CONTENT));
        twitter.source = cursor.getString(cursor.getColumnIndex(TwitterColumns._SOURCE));
        twitter.loctype = cursor.getString(cursor.getColumnIndex(TwitterColumns._LOCTYPE));
        twitter.path = cursor.getString(cursor.getColumnIndex(TwitterColumns._PATH));
        twitter.place = cursor.getString(cursor.getColumnIndex(TwitterColumns._PLACE));
        twitter.width = cursor.getInt(cursor.getColumnIndex(TwitterColumns._WIDTH));
        twitter.height = cursor.getInt(cursor.getColumnIndex(TwitterColumns._HEIGHT));
        // from and to are read with getLong, so values beyond the int range survive the round
        // trip.
        twitter.from = cursor.getLong(cursor.getColumnIndex(TwitterColumns._FROM));
        twitter.to = cursor.getLong(cursor.getColumnIndex(TwitterColumns._TO));
        // mileage and extend are plain strings, copied without parsing.
        twitter.mileage = cursor.getString(cursor.getColumnIndex(TwitterColumns._MILEAGE));
        twitter.extend = cursor.getString(cursor.getColumnIndex(TwitterColumns._EXTEND));
        return twitter;
    }

    /**
     * Returns a new ContentValues on each call, with one entry for each of the twenty-four
     * columns. String fields that are null are put as null.
     */
    @Override
    public ContentValues deconstruct(Twitter twitter) {
        ContentValues values = new ContentValues();
        values.put(TwitterColumns._USERID, twitter.userID);
        values.put(TwitterColumns._TYPE, twitter.type);
        values.put(TwitterColumns._TID, twitter.id);
        values.put(TwitterColumns._QID, twitter.qunId);
        // Stores the boolean as 1 or 0 so that the greater-than-zero test in build restores it.
        values.put(TwitterColumns._LIKED, twitter.liked ? 1 : 0);
        values.put(TwitterColumns._LIKECOUNT, twitter.likecount);
        values.put(TwitterColumns._CMTCOUNT, twitter.cmtCount);
        values.put(TwitterColumns._RECOUNT, twitter.recount);
        values.put(TwitterColumns._TTYPE, twitter.ttype);
        values.put(TwitterColumns._LNG, twitter.lng);
        values.put(TwitterColumns._LAT, twitter.lat);
        values.put(TwitterColumns._CITY, twitter.city);
        values.put(TwitterColumns._SYSTIME, twitter.sysTime);
        values.put(TwitterColumns._CONTENT, twitter.content);
        values.put(TwitterColumns._SOURCE, twitter.source);
        values.put(TwitterColumns._LOCTYPE, twitter.loctype);
        values.put(TwitterColumns._PATH, twitter.path);
        values.put(TwitterColumns._PLACE, twitter.place);
        values.put(TwitterColumns._WIDTH, twitter.width);
        values.put(TwitterColumns._HEIGHT, twitter.height);
        // from and to are put as longs, matching the getLong reads in build.
        values.put(TwitterColumns._FROM, twitter.from);
        values.put(TwitterColumns._TO, twitter.to);
        values.put(TwitterColumns._MILEAGE, twitter.mileage);
        values.put(TwitterColumns._EXTEND, twitter.extend);
        return values;
    }
}
