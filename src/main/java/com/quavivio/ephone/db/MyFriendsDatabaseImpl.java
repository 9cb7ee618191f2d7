/*
 * Caches friend users in a single SQLite table, where each row holds the owning account in _userID
 * and the friend's id in _uid. Rows are converted to and from User with the database-side
 * UserBuilder. Every public method takes the same lock, opens the database, does its work and
 * closes the database in a finally block, so calls from any instance run one at a time. Failures
 * are printed and swallowed: writers return silently, getFriend returns null and queryMyFriends
 * returns whatever it had read.
 */
package com.quavivio.ephone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.bean.UserList;
import com.quavivio.ephone.db.util.UserBuilder;

import java.util.ArrayList;

public class MyFriendsDatabaseImpl extends SQLiteOpenHelper implements MyFriendsDatabase {

	/**
	 * Lock for every public method; being a string constant, it is the same object for all
	 * instances of this class.
	 */
	private static final String MFDBLOCK = "MFDBLOCK";
	
    /**
     * Raising this makes onUpgrade run on the next open, which drops all cached friends.
     */
    private static final int DATABASE_VERSION = 5;

    @SuppressWarnings("unused")
	private static final String TAG = "MyFriendsDatabaseImpl";

    private static final String USER_TABLE_NAME = "user_table";
    /**
     * No uniqueness constraint exists on (_userID, _uid), so duplicate rows are kept out only by
     * the delete-before-insert steps in cacheMyFriends and addFriend.
     */
    private static final String USER_TABLE_CREATE =
                "CREATE TABLE IF NOT EXISTS " + USER_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_userID VARCHAR(16),"+
                "_type INTEGER," +
                "_tid INTEGER," +
                "_cid INTEGER," +
                "_uid VARCHAR," +
                "_t_count INTEGER," +
                "_city VARCHAR," +
                "_follow_me INTEGER," +
                "_createTime INTEGER," +
                "_sex INTEGER," +
                "_uHead VARCHAR," +
                "_account VARCHAR," +
                "_userName VARCHAR," +
                "_frind_remark VARCHAR," +
                "_userType VARCHAR," +
                "_sign VARCHAR," +
                "_email VARCHAR," +
                "_address VARCHAR," +
                "_location_time INTEGER," +
                "_lng REAL," +
                "_lat REAL," +
                "_heart_time INTEGER,"+
                "_online INTEGER"+
                ");";

    public MyFriendsDatabaseImpl(Context context) {
            super(context, "ephone_my_friends.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "ephone_my_friends.db onCreate()");

        Log.d(TAG, USER_TABLE_CREATE); 
        db.execSQL(USER_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(TAG, "ephone_my_friends.db onUpgrade()");

        Log.d(TAG, "DROP TABLE IF EXISTS " + USER_TABLE_NAME);
        // Every upgrade, whatever oldVersion is, drops the table and recreates it empty, losing
        // all cached rows.
        db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
        onCreate(db);
    }

	/**
	 * Replaces the owner's whole friend set: deletes every row for users.userID, then inserts one
	 * row per user, all in one transaction. If any step throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back, so the old rows survive. A null argument returns at
	 * once; a null or empty userList leaves the owner with no rows.
	 */
	@Override
	public void cacheMyFriends(UserList users) {
		synchronized(MFDBLOCK) {
			if (null == users) return;
            SQLiteDatabase db = null;
			if(null != (db=getWritableDatabase())) {
				String userID = users.userID;
				db.beginTransaction();
		        try {
		            Log.i(TAG, "=============== start cache my friends ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== start cache my friends ===============");
		            db.delete(USER_TABLE_NAME, "_userID = ?", new String[] {userID});
		            ArrayList<User> userList = users.userList;
		    		UserBuilder userBuilder = new UserBuilder();
		    		if (null != userList && userList.size() > 0) {
		    			ContentValues values;
		    			for(User user : userList) {
		    				// Stamps each user with the owner id, changing the caller's objects,
		    				// so deconstruct writes it into _userID.
		    				user.userID = users.userID;
		    				values = userBuilder.deconstruct(user);
		    				db.insert(USER_TABLE_NAME, null, values);
		    			}
		    		}
		    		Log.i(TAG, "=============== finish cache my friends ===============");
		    		debug(db, userID);
		    		Log.i(TAG, "=============== finish cache my friends ===============");

		    		// Must stay the last statement in the try so that only a fully completed
		    		// replace is committed.
		    		db.setTransactionSuccessful();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		        	db.endTransaction();
		            // The next call reopens the database through getWritableDatabase.
		            db.close();
		        }
			}
		}
	}

	/**
	 * Inserts or replaces one friend, matched by the owner user.userID and the friend user.id,
	 * without a transaction. user must not be null: its userID is read before the try, so a null
	 * argument throws to the caller.
	 */
	@Override
	public void addFriend(User user) {
		synchronized(MFDBLOCK) {
            SQLiteDatabase db = null;
			if(null != (db=getWritableDatabase())) {
				String userID = user.userID;
		        try {
		            Log.i(TAG, "=============== start add friend ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== start add friend ===============");
                    String where = "_userID = ? and _uid = ?";
                    String[] args = new String[] {userID, user.id};
		    		Cursor cursor = db.rawQuery("select * from " + USER_TABLE_NAME + " where " + where, args);
		    		// The first delete already removes every matching row, so later iterations
		    		// delete nothing; e.g. with two duplicate rows, both are gone after the first
		    		// pass and the second pass deletes zero.
		    		while(cursor.moveToNext()) {
		    			db.delete(USER_TABLE_NAME, where, args);
		    		}
		    		cursor.close();

                    ContentValues values = new UserBuilder().deconstruct(user);
                    db.insert(USER_TABLE_NAME, null, values);
                    
		    		Log.i(TAG, "=============== finish add friend ===============");
		    		debug(db, userID);
		    		Log.i(TAG, "=============== finish add friend ===============");
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            db.close();
		        }
			}
		}
	}

	/**
	 * Deletes all rows for this owner and friend id; a missing row is a no-op, and as in addFriend
	 * a null user throws before the try.
	 */
	@Override
	public void removeFriend(User user) {
		synchronized(MFDBLOCK) {
            SQLiteDatabase db = null;
			if(null != (db=getWritableDatabase())) {
				String userID = user.userID;
		        try {
		            Log.i(TAG, "=============== start remove friend ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== start remove friend ===============");
                    String where = "_userID = ? and _uid = ?";
                    String[] args = new String[] {userID, user.id};
		            db.delete(USER_TABLE_NAME, where, args);
		            Log.i(TAG, "=============== finish remove friend ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== finish remove friend ===============");
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            db.close();
		        }
			}
		}
	}

	/**
	 * Returns null when nothing matches or a read fails; if several rows match, the loop keeps the
	 * last one read.
	 */
	@Override
	public User getFriend(String userID, String uid) {
		synchronized(MFDBLOCK) {
			User user = null;
    		UserBuilder userBuilder = new UserBuilder();
    		SQLiteDatabase db = null;
    		if (null != (db = getReadableDatabase())) {
		        try {
		            Log.i(TAG, "=============== start get friend ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== start get friend ===============");
                    String where = "_userID = ? and _uid = ?";
                    String[] args = new String[] {userID, uid};
		    		Cursor cursor = db.rawQuery("select * from " + USER_TABLE_NAME + " where " + where, args);
		    		while(cursor.moveToNext()) {
		    			user = userBuilder.build(cursor);
		    		}
		    		cursor.close();
		            Log.i(TAG, "=============== finish get friend ===============");
		            debug(db, userID);
		            Log.i(TAG, "=============== finish get friend ===============");
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            db.close();
		        }
    		}
		    return user;
		}
	}

	/**
	 * Returns a new list, never null, holding the owner's rows in the order SQLite returns them,
	 * since the query has no ORDER BY; it is empty when nothing matches.
	 */
	@Override
	public ArrayList<User> queryMyFriends(String userID) {
		synchronized(MFDBLOCK) {
			ArrayList<User> userList = new ArrayList<User>();
    		UserBuilder userBuilder = new UserBuilder();
    		SQLiteDatabase db = null;
    		if (null != (db = getReadableDatabase())) {
		        try {
                    String where = "_userID = ?";
                    String[] args = new String[] {userID};
		    		Cursor cursor = db.query(USER_TABLE_NAME, null, where, args, null, null, null);
		    		while(cursor.moveToNext()) {
		    			userList.add(userBuilder.build(cursor));
		    		}
		    		cursor.close();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		            db.close();
		        }
    		}
		    return userList;
		}
	}
	
	/**
	 * Uses the caller's open database and neither opens nor closes it, so it can run inside the
	 * cacheMyFriends transaction and see its uncommitted rows.
	 */
	private void debug(SQLiteDatabase db, String userID) {
		ArrayList<User> userList = new ArrayList<User>();
		UserBuilder userBuilder = new UserBuilder();
		String where = "_userID = ?";
		String[] args = new String[]{userID};
		Cursor cursor = db.query(USER_TABLE_NAME, null, where, args, null, null, null);
		if (null != cursor) {
			while(cursor.moveToNext()) {
				userList.add(userBuilder.build(cursor));
			}
		}
		cursor.close();

		Log.e(TAG, "=============================================================================================");
		for(User user : userList) {
			Log.i(TAG, user.toString());
		}
		Log.e(TAG, "=============================================================================================");
	}
}
