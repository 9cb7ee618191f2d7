/*
 * Caches a signed-in user's verification messages, friends and comments in a local SQLite database
 * so the lists can be shown again without fetching them. One shared instance comes from
 * getDatabaseHelper, and every instance method is synchronized on it, so reads and writes never
 * overlap. Each cache method deletes the rows tagged with the owner uid and then inserts the new
 * list, and the matching query rebuilds objects from those rows. Every call opens the database
 * itself and closes it in finally, so callers never hold a connection between calls.
 */
package com.quavivio.ephone.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.parse.Comment;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.parse.VerifyMessage;

import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Lazily created and then reused; only the Context from the first call builds the helper, and
     * later contexts are ignored.
     */
    private static DatabaseHelper single = null;

    // the database version
    public static final int DATABASE_VERSION = 8;

    /**
     * Synchronized on the class so two threads racing on the first call cannot build two helpers.
     */
    public synchronized static DatabaseHelper getDatabaseHelper(Context context) {
        if (single == null) {
            single = new DatabaseHelper(context);
        }
        return single;
    }

    private DatabaseHelper(Context context) {
        // The null cursor factory makes queries return the default Cursor type.
        super(context, "ephone.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, or from onUpgrade after the drops;
        // it creates all four tables, the offline map table included.
        db.execSQL(FRIENDS_TABLE_CREATE);
        db.execSQL(MESSAGE_TABLE_CREATE);
        db.execSQL(COMMENT_TABLE_CREATE);
        db.execSQL(OFFLINE_MAP_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The tables hold only cached copies, so any version change simply drops them and rebuilds
        // the current schema instead of migrating rows.
        db.execSQL("DROP TABLE IF EXISTS friends");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS comments");
        db.execSQL("DROP TABLE IF EXISTS offline_map");
        onCreate(db);
    }

    // message
    public static final String MESSAGE_TABLE_NAME = "messages";

    /**
     * Each row carries _uid, the owner whose cache it belongs to, so one file can hold lists for
     * several accounts; the sender fields are flattened copies of the sending User.
     */
    private static final String MESSAGE_TABLE_CREATE = "CREATE TABLE "
            + MESSAGE_TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,_mid TEXT,_uid TEXT,_content TEXT,_sender_head TEXT,"
            + "_sender_id TEXT,_sender_name TEXT,_ctime INTEGER,_status TEXT);";

    /**
     * A null list leaves the cache untouched, while an empty list clears the owner's rows and
     * inserts nothing.
     */
    public synchronized void cacheMessages(String uid, ArrayList<VerifyMessage> messages) {
        if (messages != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // Deleting first makes the call a full replacement: after it, the owner's rows
                // match the given list rather than adding to it.
                db.delete(MESSAGE_TABLE_NAME, "_uid=?", new String[] { String.valueOf(uid) });
                for (VerifyMessage msg : messages) {
                    ContentValues values = new ContentValues();
                    values.put("_uid", uid);
                    values.put("_mid", msg.getId());
                    // The creation time is stored as epoch milliseconds, and queryMessages turns
                    // it back into a Date with the same value.
                    values.put("_ctime", msg.getCtime().getTime());
                    values.put("_content", msg.getContent());
                    values.put("_sender_name", msg.getSendUser().userName);
                    values.put("_sender_id", msg.getSendUser().uid);
                    values.put("_sender_head", msg.getSendUser().userPic);
                    values.put("_status", msg.getStatus());
                    db.insert(MESSAGE_TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing here means the next call reopens the database through
                // getWritableDatabase or getReadableDatabase.
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Synchronized, like the writers. Returns an empty list rather than null when nothing is
     * cached or the read throws, and may return a partial list if a row fails midway.
     */
    public synchronized ArrayList<VerifyMessage> queryMessages(String uid) {
        SQLiteDatabase db = null;
        ArrayList<VerifyMessage> messages = new ArrayList<VerifyMessage>();
        Cursor mCursor = null;
        try {
            db = getReadableDatabase();
            // Null columns select every column; no sort order is given, so rows come back in
            // whatever order SQLite returns them.
            mCursor = db.query(MESSAGE_TABLE_NAME, null, "_uid=?", new String[] { String.valueOf(uid) }, null, null, null);
            while (mCursor.moveToNext()) {
                VerifyMessage msg = new VerifyMessage();

                // Columns are looked up by name on each row, so the code does not depend on the
                // column order in the CREATE statement.
                msg.setId(mCursor.getString(mCursor.getColumnIndex("_mid")));
                msg.setContent(mCursor.getString(mCursor.getColumnIndex("_content")));
                msg.setCtime(new Date(mCursor.getLong(mCursor.getColumnIndex("_ctime"))));
                // The _status column is declared TEXT, and getInt converts the stored value to an
                // int when the row is read.
                msg.setStatus(mCursor.getInt(mCursor.getColumnIndex("_status")));

                // A fresh User carrying only id, picture and name is rebuilt from the flattened
                // sender columns; other User fields keep their defaults.
                User user = new User();
                user.uid = mCursor.getString(mCursor.getColumnIndex("_sender_id"));
                user.userPic = mCursor.getString(mCursor.getColumnIndex("_sender_head"));
                user.userName = mCursor.getString(mCursor.getColumnIndex("_sender_name"));
                msg.setSendUser(user);

                messages.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return messages;
    }

    // friends
    public static final String FRIENDS_TABLE_NAME = "friends";

    /**
     * Like messages, each friend row is keyed by the owner _uid, and _friendID holds the friend's
     * own uid.
     */
    private static final String FRIENDS_TABLE_CREATE = "CREATE TABLE "
            + FRIENDS_TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,_uid TEXT,_friendID TEXT,_userName TEXT,_userPic TEXT," +
            "_sex TEXT,_remark TEXT,_group TEXT,_lasttime INTEGER);";

    /**
     * 缓存朋友
     * 
     * @param uid
     *            哪个用户的朋友列表
     * @param users
     *            朋友列表
     */
    public synchronized void insertFriends(String uid, ArrayList<User> users) {
        // Same replace-all contract as cacheMessages: null does nothing, and a failure partway
        // leaves a partial list after the delete.
        if (users != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.delete(FRIENDS_TABLE_NAME, "_uid=?", new String[] { String.valueOf(uid) });
                for (User user : users) {
                    ContentValues values = new ContentValues();
                    values.put("_uid", uid);
                    values.put("_friendID", user.uid);
                    values.put("_userName", user.userName);
                    values.put("_sex", user.sex);
                    values.put("_userPic", user.userPic);
                    // The user's signature is kept in the _remark column, and queryFriends reads
                    // it back from there.
                    values.put("_remark", user.signature);
                    // The last time is stored as milliseconds; a friend whose lastTime is null
                    // throws here and stops the loop, keeping the friends inserted before it.
                    values.put("_lasttime", user.lastTime.getTime());
                    values.put("_group", user.group);
                    db.insert(FRIENDS_TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * The online flag is never stored; it is worked out again for every row on each read.
     */
    public synchronized ArrayList<User> queryFriends(String uid) {
        SQLiteDatabase db = null;
        ArrayList<User> friends = new ArrayList<User>();
        Cursor mCursor = null;
        try {
            db = getReadableDatabase();
            mCursor = db.query(FRIENDS_TABLE_NAME, null, "_uid=?", new String[] { String.valueOf(uid) }, null, null, null);
            while (mCursor.moveToNext()) {
                User user = new User();

                user.uid = mCursor.getString(mCursor.getColumnIndex("_friendID"));
                user.sex = mCursor.getString(mCursor.getColumnIndex("_sex"));
                user.userName = mCursor.getString(mCursor.getColumnIndex("_userName"));
                user.group = mCursor.getString(mCursor.getColumnIndex("_group"));
                user.signature = mCursor.getString(mCursor.getColumnIndex("_remark"));
                user.userPic = mCursor.getString(mCursor.getColumnIndex("_userPic"));
                user.lastTime = new Date(mCursor.getLong(mCursor.getColumnIndex("_lasttime")));
                // A row whose friend id equals the owner uid is the owner itself and is always
                // marked online, skipping CommonUtil.isOnline.
                if (uid.equals(user.uid)) {
                    user.online = true;
                } else {
                    // Other friends get their status from CommonUtil.isOnline, fed the lastTime
                    // just read back, so the result can change between reads of the same cache.
                    user.online = CommonUtil.isOnline(user);
                }
                friends.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return friends;
    }

    // comments
    public static final String COMMENT_TABLE_NAME = "comments";

    /**
     * Besides the owner _uid, each comment keeps its own id in _cid and a second id in _pid, plus
     * city and source text copied from the Comment.
     */
    private static final String COMMENT_TABLE_CREATE = "CREATE TABLE " + COMMENT_TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,_pid TEXT,_cid TEXT,_uid TEXT,"
            + "_content TEXT,_sender_head TEXT,_sender_id TEXT,_sender_name TEXT,"
            + "_ctime INTEGER,_cource TEXT,_city TEXT);";

    /**
     * Follows the same delete-then-insert pattern as the other cache methods, scoped to one owner
     * uid.
     */
    public synchronized void cacheComments(String uid, ArrayList<Comment> comments) {
        if (comments != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.delete(COMMENT_TABLE_NAME, "_uid=?", new String[] { String.valueOf(uid) });
                for (Comment cmt : comments) {
                    ContentValues values = new ContentValues();
                    values.put("_uid", uid);
                    values.put("_ctime", cmt.getPostTime().getTime());
                    values.put("_content", cmt.getContent());
                    values.put("_sender_name", cmt.getUser().userName);
                    values.put("_sender_id", cmt.getUser().uid);
                    values.put("_sender_head", cmt.getUser().userPic);
                    values.put("_city", cmt.getCity());
                    // The source value goes into the column spelled _cource, and queryComments
                    // reads that same spelling, so both must change together.
                    values.put("_cource", cmt.getSource());
                    values.put("_cid", cmt.getId());
                    values.put("_pid", cmt.getPid());
                    db.insert(COMMENT_TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns an empty list when nothing is cached or the query throws, and a partial list if a
     * row fails after earlier rows were added.
     */
    public synchronized ArrayList<Comment> queryComments(String uid) {
        SQLiteDatabase db = null;
        ArrayList<Comment> comments = new ArrayList<Comment>();
        Cursor mCursor = null;
        try {
            db = getReadableDatabase();
            mCursor = db.query(COMMENT_TABLE_NAME, null, "_uid=?", new String[] { String.valueOf(uid) }, null, null, null);
            while (mCursor.moveToNext()) {
                Comment cmt = new Comment();

                cmt.setId(mCursor.getString(mCursor.getColumnIndex("_cid")));
                cmt.setPid(mCursor.getString(mCursor.getColumnIndex("_pid")));
                cmt.setContent(mCursor.getString(mCursor.getColumnIndex("_content")));
                // A stored value of 1000 becomes a Date one second after the epoch, the same
                // instant cacheComments saved from getPostTime.
                cmt.setPostTime(new Date(mCursor.getLong(mCursor.getColumnIndex("_ctime"))));
                cmt.setCity(mCursor.getString(mCursor.getColumnIndex("_city")));
                cmt.setSource(mCursor.getString(mCursor.getColumnIndex("_cource")));

                User user = new User();
                user.uid = mCursor.getString(mCursor.getColumnIndex("_sender_id"));
                user.userPic = mCursor.getString(mCursor.getColumnIndex("_sender_head"));
                user.userName = mCursor.getString(mCursor.getColumnIndex("_sender_name"));
                cmt.setUser(user);

                comments.add(cmt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return comments;
    }

    // 离线地图

    public static final String OFFLINE_MAP_TABLE_NAME = "offline_map";

    // 离线地图信息表
    private static final String OFFLINE_MAP_TABLE_CREATE = "CREATE TABLE "
            + OFFLINE_MAP_TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,_city_id INTEGER,_ratio INTEGER,_city_size INTEGER,_status INTEGER,_city_name TEXT);";
}
