/*
 * Stores access tokens in one SQLite table, one row per user ID and token type. addAccessToken
 * deletes any row for that pair before inserting, getAccessToken reads it back through
 * AccessTokenBuilder, updateAccessToken changes only the share flag, and removeAccessToken deletes
 * the row. Each public method locks the shared WBDBLOCK monitor, opens the writable database,
 * works inside a transaction, logs the user's rows through debug before and after, and closes the
 * database in finally. Exceptions inside the try are printed and swallowed, so callers see an
 * unchanged table or a null result. A version change discards every stored token.
 */
package com.quavivio.ephone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.bean.AccessToken;
import com.quavivio.ephone.db.util.AccessTokenBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户数据表
 * 
 */
public class WeiboDatabaseImpl extends SQLiteOpenHelper implements WeiboDatabase {

    /**
     * As an interned string constant, this is the same object for every instance, so all calls run
     * one at a time.
     */
    private static final String WBDBLOCK = "WBDBLOCK"; // weibodb synchronize block
    
    /**
     * Any change makes onUpgrade drop and recreate the table, deleting every saved token instead
     * of migrating it.
     */
    private static final int DATABASE_VERSION = 9; // 数据库版本

    private static final String ACCESS_TOKEN_TABLE_NAME = "access_token_table"; // 表名
    /**
     * Only _id is constrained; the rule of one row per (_userID, _type) is kept by addAccessToken,
     * not by the schema.
     */
    private static final String ACCESS_TOKEN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + ACCESS_TOKEN_TABLE_NAME + " (" +
                                                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                            "_userID VARCHAR(16)," + // 用户帐号
                                                            "_type VARCHAR," + // 数据类型
                                                            "_isShare INTEGER," + // 是否共享
                                                            "_accessToken VARCHAR," + // access_token
                                                            "_openId VARCHAR," + // openid
                                                            "_expiresIn INTEGER" + // 有效期
                                                            ");"; // 数据库创建语句

    private static final String TAG = "WeiboDatabaseImpl";

    public WeiboDatabaseImpl(Context context) {
        super(context, "ephone_weibo.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "ephone_weibo.db onCreate()");
        Log.d(TAG, ACCESS_TOKEN_TABLE_CREATE);
        db.execSQL(ACCESS_TOKEN_TABLE_CREATE);
    }

    /**
     * No rows are carried over and oldVersion and newVersion are not consulted. After this runs,
     * getAccessToken returns null for every pair until tokens are added again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "ephone_weibo.db onUpgrade()");
        Log.d(TAG, "DROP TABLE IF EXISTS " + ACCESS_TOKEN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ACCESS_TOKEN_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Replaces the stored token for accessToken's userID and type. The delete and insert share one
     * transaction, so an exception leaves the old token in place. For example, a stored (u1, t1)
     * token plus a new (u1, t1) token leaves only the new row after commit.
     */
    @Override
    public void addAccessToken(AccessToken accessToken) {
        synchronized (WBDBLOCK) {
            if (accessToken != null) {
                // The open happens outside the try, so an exception from getWritableDatabase
                // reaches the caller instead of being swallowed.
                SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
                if (sqLiteDatabase == null) {
                    return;
                }
                sqLiteDatabase.beginTransaction();
                try {
                    Log.i(TAG, "=============== start add access token ===============");
                    debug(sqLiteDatabase, accessToken.userID);
                    Log.i(TAG, "=============== start add access token ===============");

                    String userID = accessToken.userID;
                    String type = accessToken.type;
                    Cursor cursor = sqLiteDatabase.rawQuery("select _userID from "
                            + ACCESS_TOKEN_TABLE_NAME + " where _userID = ? and _type = ?",
                            new String[] {
                                    userID, type
                            });
                    // The first iteration's delete already removes every matching row, so any
                    // further iterations delete nothing.
                    while (cursor.moveToNext()) {
                        sqLiteDatabase.delete(ACCESS_TOKEN_TABLE_NAME, "_userID = ? and _type = ?",
                                new String[] {
                                        userID, type
                                });
                    }
                    cursor.close();
                    // insert reports failure by returning -1, not by throwing, so the transaction
                    // still commits and the delete above stands with no replacement row.
                    ContentValues values = new AccessTokenBuilder().deconstruct(accessToken);
                    sqLiteDatabase.insert(ACCESS_TOKEN_TABLE_NAME, null, values);

                    Log.i(TAG, "=============== finish add access token ===============");
                    debug(sqLiteDatabase, accessToken.userID);
                    Log.i(TAG, "=============== finish add access token ===============");

                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
    }

    /**
     * Returns the token stored for userID and type. It returns null when either argument is null,
     * nothing matches or an exception is caught. Although it only reads, it uses the writable
     * database and a transaction, like the writers.
     */
    @Override
    public AccessToken getAccessToken(String userID, String type) {
        synchronized (WBDBLOCK) {
            AccessToken accessToken = null;
            if (userID != null && type != null) {
                SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
                if (sqLiteDatabase == null) {
                    return accessToken;
                }
                sqLiteDatabase.beginTransaction();
                try {
                    Log.i(TAG, "=============== start get access token ===============");
                    debug(sqLiteDatabase, userID);
                    Log.i(TAG, "=============== start get access token ===============");
                    
                    Cursor accessTokenCursor = sqLiteDatabase.rawQuery("select * from "
                            + ACCESS_TOKEN_TABLE_NAME + " where _userID = ? and _type = ?",
                            new String[] {
                                    userID, type
                            });
                    try {
                        // If several rows match, each is built in turn and the last one in cursor
                        // order is kept; addAccessToken normally leaves only one.
                        while (accessTokenCursor.moveToNext()) {
                            accessToken = new AccessTokenBuilder().build(accessTokenCursor);
                        }
                    } finally {
                        accessTokenCursor.close();
                    }

                    Log.i(TAG, "=============== finish get access token ===============");
                    debug(sqLiteDatabase, userID);
                    Log.i(TAG, "=============== finish get access token ===============");
                    
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
            return accessToken;
        }
    }

    /**
     * Writes only isShare, as 1 or 0, to the row matching the token's userID and type.
     * accessToken, openId and expiresIn on the object are not saved here, and if no row matches,
     * nothing changes.
     */
    @Override
    public void updateAccessToken(AccessToken accessToken) {
        synchronized (WBDBLOCK) {
            if (accessToken != null) {
                SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
                if (sqLiteDatabase == null) {
                    return;
                }
                sqLiteDatabase.beginTransaction();
                try {
                    Log.i(TAG, "=============== start update access token ===============");
                    debug(sqLiteDatabase, accessToken.userID);
                    Log.i(TAG, "=============== start update access token ===============");
                    
                    sqLiteDatabase.execSQL("update " + ACCESS_TOKEN_TABLE_NAME + " set _isShare = ? where _userID = ? and _type = ?", new Object[]{accessToken.isShare ? 1 : 0, accessToken.userID, accessToken.type});
                    
                    Log.i(TAG, "=============== finish update access token ===============");
                    debug(sqLiteDatabase, accessToken.userID);
                    Log.i(TAG, "=============== finish update access token ===============");
                    
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
    }

    /**
     * If either argument is null, nothing is deleted and the database is not opened.
     */
    @Override
    public void removeAccessToken(String userID, String type) {
        synchronized (WBDBLOCK) {
            if (userID != null && type != null) {
                SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
                if (sqLiteDatabase == null) {
                    return;
                }
                sqLiteDatabase.beginTransaction();
                try {
                    Log.i(TAG, "=============== start remove access token ===============");
                    debug(sqLiteDatabase, userID);
                    Log.i(TAG, "=============== start remove access token ===============");
                    
                    sqLiteDatabase.delete(ACCESS_TOKEN_TABLE_NAME,
                            "_userID = ? and _type = ?", new String[] {
                                    userID, type
                            });
                    
                    Log.i(TAG, "=============== finish remove access token ===============");
                    debug(sqLiteDatabase, userID);
                    Log.i(TAG, "=============== finish remove access token ===============");
                    
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
    }

    /**
     * Logs the rows for userID, newest _id first, with i giving each row's position in that order.
     * It reads through the caller's open database inside the caller's transaction, so the dump
     * after a change shows it before commit. The cursor is closed even if building a row throws.
     */
    private void debug(SQLiteDatabase sqLiteDatabase, String userID) {
        List<AccessToken> accessTokenList = new ArrayList<AccessToken>();
        Cursor atQuery = sqLiteDatabase.query(ACCESS_TOKEN_TABLE_NAME, null, "_userID = ?", new String[] { userID }, null, null, "_id desc");
        try {
        if(atQuery !=null && atQuery.getColumnCount() > 0){
        	AccessTokenBuilder atb = new AccessTokenBuilder();
	        while(atQuery.moveToNext()){
	        	AccessToken at = atb.build(atQuery);
	        	accessTokenList.add(at);
	        }
        }
        } finally {
            atQuery.close();
        }
        Log.e(TAG, "=============================================================================================");
		int len = accessTokenList.size();
		AccessToken at = null;
		for(int i=0; i< len ; i++){
			at = accessTokenList.get(i);
			// the token itself is masked so it never reaches the log
			Log.i(TAG,"i："+i +" userID："+at.userID+" type："+at.type+" isShare："+at.isShare+" accessToken："+(at.accessToken == null ? "null" : "***")+" openId："+at.openId+" expiresIn："+at.expiresIn);
		}
        Log.e(TAG, "=============================================================================================");
    }

}
