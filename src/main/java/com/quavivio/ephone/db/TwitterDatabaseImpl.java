/*
 * Caches feed items in SQLite, per owner and feed type, across four tables: a twitter row, its
 * author row, an optional delicacy row and its comments, each comment with its own author row. The
 * write methods take objects from a TwitterList, stamp the owner and type onto every object and
 * use the builder classes to turn each object into table rows. queryTwitterList rebuilds the same
 * object graph from those rows. Author rows point to their twitter through _tid and to a comment
 * through _cid, where -1 marks the twitter's own author. Every public method holds the same static
 * lock, opens the database, works inside one transaction and closes the database before it
 * returns.
 */
package com.quavivio.ephone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.bean.Comment;
import com.quavivio.ephone.bean.Delicacy;
import com.quavivio.ephone.bean.Twitter;
import com.quavivio.ephone.bean.TwitterList;
import com.quavivio.ephone.bean.User;
import com.quavivio.ephone.db.util.CommentBuilder;
import com.quavivio.ephone.db.util.DelicacyBuilder;
import com.quavivio.ephone.db.util.TwitterBuilder;
import com.quavivio.ephone.db.util.UserBuilder;

import java.util.ArrayList;

/**
 * Acts both as the open helper that creates the schema and as the TwitterDatabase store. Rows
 * carry no foreign keys, so the methods below clean up dependent rows themselves, always keyed by
 * _userID, _type and _tid.
 */
public class TwitterDatabaseImpl extends SQLiteOpenHelper implements TwitterDatabase {
	private static final String TAG = "TwitterDatabaseImpl";

	// lock shared by all database operations of this class
	private static final String TWDBLOCK = "TWDBLOCK";
	
	/**
	 * Any change to this number makes onUpgrade drop all four tables, so every cached feed is lost
	 * once after an update.
	 */
	private static final int DATABASE_VERSION = 15;
	
	// delicacy
	private static final String DELICACY_TABLE_NAME = "delicacy_table";
	/**
	 * At most one delicacy row per twitter is expected; it is written and deleted only for
	 * twitters whose _ttype is "D".
	 */
	private static final String DELICACY_TABLE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + DELICACY_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
			// 四要素 
			"_userID VARCHAR(16)," + 
			"_type INTEGER," + 
			"_tid INTEGER," +
			"_restaurantName VARCHAR," + 
			"_restaurantAddress VARCHAR," + 
			"_restaurantLng REAL," + 
			"_restaurantLat REAL," + 
			"_dishName VARCHAR," + 
			"_dishPrice INTEGER" + 
			");";
	
	// comment
	private static final String COMMENT_TABLE_NAME = "comment_table";
	/**
	 * The _cid values read back from this table are the keys used to find and delete each comment
	 * author's row in the user table.
	 */
	private static final String COMMENT_TABLE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + COMMENT_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
			// 四要素 
			"_userID VARCHAR(16)," + 
			"_type INTEGER," + 
			"_tid INTEGER," + 
			"_qid INTEGER," + 
			"_cid INTEGER," + 
			"_pid INTEGER," + 
			"_content VARCHAR," + 
			"_sysTime INTEGER," + 
			"_source VARCHAR," +  
			"_loctype VARCHAR," + 
			"_lng REAL," + 
			"_lat REAL," + 
			"_place VARCHAR," + 
			"_city VARCHAR" + 
			");";
	
	// twitter
	private static final String TWITTER_TABLE_NAME = "twitter_table";
	/**
	 * There is no unique constraint on (_userID, _type, _tid), so a twitter appears once only if
	 * the writers delete its old rows before inserting it again.
	 */
	private static final String TWITTER_TABLE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + TWITTER_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
			// 四要素 
			"_userID VARCHAR(16)," + 
			"_type INTEGER," + 
			"_tid INTEGER," + 
			"_qid INTEGER," + 
			"_liked INTEGER," + 
			"_likecount INTEGER," + 
			"_cmtCount INTEGER," + 
			"_recount INTEGER," + 
			"_ttype VARCHAR," + 
			
			"_lng REAL," + 
			"_lat REAL," + 
			"_city VARCHAR," + 
			"_sysTime INTEGER," + 
			"_content VARCHAR," + 
			"_source VARCHAR," + 
			"_loctype VARCHAR," + 
			"_path VARCHAR," + 
			"_place VARCHAR," + 
			"_width INTEGER," + 
			"_height INTEGER," + 
			"_from INTEGER," + 
			"_to INTEGER," + 
			"_mileage VARCHAR," + 
			"_extend VARCHAR" + 
			");";
	
	// user
	private static final String USER_TABLE_NAME = "user_table";
	/**
	 * Holds authors. _cid is -1 for a twitter's author, or the comment id for a comment's author,
	 * so one user can appear in many rows.
	 */
	private static final String USER_TABLE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + USER_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
			// 四要素 
			"_userID VARCHAR(16)," + 
			"_type INTEGER," + 
			"_tid INTEGER," +
			"_cid INTEGER," + 
			"_uid VARCHAR," + 
			"_t_count INTEGER," + 
			"_city VARCHAR," + 
			"_follow_me INTEGER," + 
			"_frind_remark VARCHAR," + 
			"_createTime INTEGER," + 
			"_sex INTEGER," + 
			"_uHead VARCHAR," + 
			"_account VARCHAR," + 
			"_userName VARCHAR," + 
			"_userType VARCHAR," + 
			"_sign VARCHAR," + 
			"_email VARCHAR," + 
			"_address VARCHAR," + 
			"_location_time INTEGER," + 
			"_lng REAL," + 
			"_lat REAL," + 
			"_heart_time INTEGER," + 
			"_online INTEGER" + 
			");";
	
	/**
	 * The file is opened lazily, on the first getWritableDatabase or getReadableDatabase call, and
	 * onCreate or onUpgrade runs at that point.
	 */
	public TwitterDatabaseImpl(Context context) {
		super(context, "ephone_twitter.db", null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS in each statement lets onUpgrade call this again without failing on tables
		// that are still there.
		Log.d(TAG, "ephone_twitter.db onCreate()");
		Log.d(TAG, TWITTER_TABLE_CREATE);
		Log.d(TAG, COMMENT_TABLE_CREATE);
		Log.d(TAG, USER_TABLE_CREATE);
		Log.d(TAG, DELICACY_TABLE_CREATE);
		db.execSQL(TWITTER_TABLE_CREATE);
		db.execSQL(COMMENT_TABLE_CREATE);
		db.execSQL(USER_TABLE_CREATE);
		db.execSQL(DELICACY_TABLE_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any older version, whatever the version numbers are: it drops all tables and
		// recreates them, with no migration of rows.
		Log.d(TAG, "ephone_twitter.db onUpgrade()");
		Log.d(TAG, "DROP TABLE IF EXISTS " + TWITTER_TABLE_NAME);
		Log.d(TAG, "DROP TABLE IF EXISTS " + COMMENT_TABLE_NAME);
		Log.d(TAG, "DROP TABLE IF EXISTS " + USER_TABLE_NAME);
		Log.d(TAG, "DROP TABLE IF EXISTS " + DELICACY_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TWITTER_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + COMMENT_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DELICACY_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Replaces the whole cached list for one owner and type. Every twitter now stored for that
	 * pair is deleted along with its dependent rows, then each twitter in twitterList.twitterList
	 * is inserted. For example, with three cached twitters and two new ones, three twitter rows
	 * are deleted and two are inserted.
	 */
	@Override
	public void initCacheTwitterList(TwitterList twitterList) {
		// The lock is a static String literal. Java interns literals, so every method here
		// serializes on the same object, and the open, work and close sequences never overlap.
		synchronized (TWDBLOCK) {
			if (twitterList == null) {
				return;
			}
			
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return;
			}
			
			// param
			String userId = twitterList.userID;
			int type = twitterList.type;
			
			// Selection arguments must be strings. SQLite applies the INTEGER affinity of the
			// _type and _tid columns to the bound text, so "3" still matches the stored 3.
			String strType = String.valueOf(twitterList.type);
			
			// list
			ArrayList<Twitter> pulseList = twitterList.twitterList;
			// Deletes and inserts commit together. If anything throws, setTransactionSuccessful is
			// skipped, so endTransaction rolls every change back.
			db.beginTransaction();
			try {
				// debug reads and logs the full object graph for this pair before and after the
				// write, which doubles the read work of each call.
				Log.i(TAG, "=============== start init cache twitter list ===============");
				// test
				debug(db, userId, strType);
				Log.i(TAG, "=============== start init cache twitter list ===============");
				
				// delete old
				Cursor cursor = db.query(TWITTER_TABLE_NAME, 
						new String[] {"_tid", "_ttype"},
						"_userID = ? and _type = ?",
						new String[]{userId, strType}, null, null, "_sysTime desc");
				// For each stored twitter, the delete order is: author row, delicacy row, comment
				// authors, comments and finally the twitter row. Comment authors have to be
				// handled before the comments, because their _cid values are read from the comment
				// rows.
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// _tid is read back as an int and turned back into text so it can be used
						// as a selection argument for the dependent tables.
						int tid = cursor.getInt(cursor.getColumnIndex("_tid"));
						String ttype = cursor.getString(cursor.getColumnIndex("_ttype"));
						String strTid = String.valueOf(tid);

						// user twitter
						db.delete(USER_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ? and _cid = ?", 
								new String[] {userId, strType, strTid, "-1"});
						// delicacy
						if (ttype != null && "D".equals(ttype)) {
							// delete old
							db.delete(DELICACY_TABLE_NAME, "_userID = ? and " + 
									"_type = ? and _tid = ?", 
									new String[] {userId, strType, strTid});
						}
						// user comment & comment
						Cursor c = db.rawQuery("select _cid from " + COMMENT_TABLE_NAME + 
								" where _userID = ? and _type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
						// Each comment id read here removes that comment author's user row. Rows
						// with _cid -1 were already removed above.
						while (c.moveToNext()) {
							int cid = c.getInt(c.getColumnIndex("_cid"));
							String strCid = String.valueOf(cid);

							// delete old
							db.delete(USER_TABLE_NAME, "_userID = ? and " + 
									"_type = ? and _tid = ? and _cid = ?", 
									new String[] {userId, strType, strTid, strCid});
						}
						c.close();
						// This runs only after the _cid cursor has been drained and closed, so no
						// open cursor still depends on these comment rows.
						db.delete(COMMENT_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
						// delete old
						db.delete(TWITTER_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
					}
				}
				cursor.close();

				// add new
				if (pulseList != null && pulseList.size() > 0) {
					// New builders are made for each twitter. The ContentValues from one twitter
					// are never reused for the next.
					for (Twitter twitter : pulseList) {
						TwitterBuilder builder = new TwitterBuilder();
						CommentBuilder commentBuilder = new CommentBuilder();
						UserBuilder userBuilder = new UserBuilder();
						DelicacyBuilder delicacyBuilder = new DelicacyBuilder();

						// Stamping the pair onto the caller's object makes the builder write the
						// same key columns that the deletes and queries filter on. The passed
						// objects are changed as a side effect.
						twitter.userID = userId;
						twitter.type = type;
						// TWITTER_TABLE_NAME
						ContentValues cv = builder.deconstruct(twitter);
						db.insert(TWITTER_TABLE_NAME, null, cv);

						// USER_TABLE_NAME
						User user = twitter.user;
						// twitter.user must not be null. A null here throws, the catch below logs
						// it, and none of this call's changes are committed.
						user.userID = userId;
						user.type = type;
						user.tid = twitter.id;
						// The -1 marks this row as the twitter's author, the value
						// queryTwitterList looks up for twitter.user.
						user.cid = -1;
						cv = userBuilder.deconstruct(user);
						db.insert(USER_TABLE_NAME, null, cv);

						// Delicacy
						if (twitter.ttype != null && "D".equals(twitter.ttype)) {
							// A "D" twitter without a delicacy object still gets stored, just with
							// no delicacy row.
							if (twitter.delicacy != null) {
								Delicacy delicacy = twitter.delicacy;
								delicacy.userID = userId;
								delicacy.type = type;
								delicacy.tid = twitter.id;
								cv = delicacyBuilder.deconstruct(delicacy);
								db.insert(DELICACY_TABLE_NAME, null, cv);
							}
						}
						
						// comment
						ArrayList<Comment> cmList = twitter.commentList;
						// commentList must not be null, or the call fails and rolls back like a
						// missing user does. An empty list inserts no comments.
						for (Comment comment : cmList) {
							// COMMENT_TABLE_NAME
							comment.userID = userId;
							comment.type = type;
							comment.tid = twitter.id;

							cv = commentBuilder.deconstruct(comment);
							db.insert(COMMENT_TABLE_NAME, null, cv);

							// USER_TABLE_NAME
							User commentUser = comment.user;
							// twitter.userID and twitter.type were set to userId and type above,
							// so comment authors get the same key as every other row.
							commentUser.userID = twitter.userID;
							commentUser.type = twitter.type;
							commentUser.tid = twitter.id;
							// Keying the author by comment.id is what lets queryTwitterList match
							// each comment with its author through _cid.
							commentUser.cid = comment.id;

							cv = userBuilder.deconstruct(commentUser);
							db.insert(USER_TABLE_NAME, null, cv);
						}
					}
				}
				Log.i(TAG, "=============== finish init cache twitter list ===============");
				// test
				debug(db, userId, strType);
				Log.i(TAG, "=============== finish init cache twitter list ===============");
				
				// This is reached only if every delete and insert succeeded, so the cache ends up
				// either fully replaced or unchanged.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// The exception is only printed. The caller gets no signal that the cache was left
				// as it was.
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			// The database is closed after each call, and the next call opens it again through the
			// helper.
			db.close();
		}
	}
	
	/**
	 * Applies a change set for one owner and type. Each twitter in delTwitterList is removed with
	 * its dependent rows, then each twitter in twitterList is inserted. Twitters that are not
	 * named in delTwitterList stay as they are. A twitter in the insert list is written without
	 * first deleting rows that have the same _tid.
	 */
	@Override
	public void cacheTwitterList(TwitterList twitterList) {
		synchronized (TWDBLOCK) {
			if (twitterList == null) {
				return;
			}
			
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return;
			}
			
			// param
			String userId = twitterList.userID;
			int type = twitterList.type;
			
			String strType = String.valueOf(twitterList.type);
			
			// list
			ArrayList<Twitter> delList = twitterList.delTwitterList;
			ArrayList<Twitter> pulseList = twitterList.twitterList;
			db.beginTransaction();
			try {
				Log.i(TAG, "=============== start cache twitter list ===============");
				// test
				debug(db, userId, strType);
				Log.i(TAG, "=============== start cache twitter list ===============");
				// 处理要删除的Twitter
				if (delList != null && delList.size() > 0) {
					// Only id and ttype are read from each delete entry. The delicacy row is
					// removed only if that entry itself carries ttype "D".
					for (Twitter delTwitter : delList) {
						int tid = delTwitter.id;
						String strTid = String.valueOf(tid);
						
						String ttype = delTwitter.ttype;
						// user twitter
						db.delete(USER_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ? and _cid = ?", 
								new String[] {userId, strType, strTid, "-1"});
						// delicacy
						if (ttype != null && "D".equals(ttype)) {
							// delete old
							db.delete(DELICACY_TABLE_NAME, "_userID = ? and " + 
									"_type = ? and _tid = ?", 
									new String[] {userId, strType, strTid});
						}
						// user comment & comment
						Cursor c = db.rawQuery("select _cid from " + COMMENT_TABLE_NAME + 
								" where _userID = ? and _type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
						while (c.moveToNext()) {
							int cid = c.getInt(c.getColumnIndex("_cid"));
							String strCid = String.valueOf(cid);

							// delete old
							db.delete(USER_TABLE_NAME, "_userID = ? and " + 
									"_type = ? and _tid = ? and _cid = ?", 
									new String[] {userId, strType, strTid, strCid});
						}
						// delete old
						db.delete(COMMENT_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
						// The cursor is closed after the comment rows are deleted, but it has
						// already been fully read by then.
						c.close();
						// delete old
						db.delete(TWITTER_TABLE_NAME, "_userID = ? and " + 
								"_type = ? and _tid = ?", 
								new String[] {userId, strType, strTid});
					}
				}
				
				// 处理要更新的Twitter
				if (pulseList != null && pulseList.size() > 0) {
					// Insertion follows the same steps as initCacheTwitterList, with the same rule
					// that user and commentList must not be null.
					for (Twitter twitter : pulseList) {
						TwitterBuilder builder = new TwitterBuilder();
						CommentBuilder commentBuilder = new CommentBuilder();
						UserBuilder userBuilder = new UserBuilder();
						DelicacyBuilder delicacyBuilder = new DelicacyBuilder();

						twitter.userID = userId;
						twitter.type = type;
						// TWITTER_TABLE_NAME
						ContentValues cv = builder.deconstruct(twitter);
						db.insert(TWITTER_TABLE_NAME, null, cv);

						// USER_TABLE_NAME
						User user = twitter.user;
						user.userID = userId;
						user.type = type;
						user.tid = twitter.id;
						user.cid = -1;
						
						cv = userBuilder.deconstruct(user);
						db.insert(USER_TABLE_NAME, null, cv);

						// Delicacy
						if (twitter.ttype != null && "D".equals(twitter.ttype)) {
							if (twitter.delicacy != null) {
								Delicacy delicacy = twitter.delicacy;
								delicacy.userID = userId;
								delicacy.type = type;
								delicacy.tid = twitter.id;
								cv = delicacyBuilder.deconstruct(delicacy);
								db.insert(DELICACY_TABLE_NAME, null, cv);
							}
						}
						
						// comment
						ArrayList<Comment> cmList = twitter.commentList;
						for (Comment comment : cmList) {
							// COMMENT_TABLE_NAME
							comment.userID = userId;
							comment.type = type;
							comment.tid = twitter.id;
							
							cv = commentBuilder.deconstruct(comment);
							db.insert(COMMENT_TABLE_NAME, null, cv);

							// USER_TABLE_NAME
							User commentUser = comment.user;
							commentUser.userID = twitter.userID;
							commentUser.type = twitter.type;
							commentUser.tid = twitter.id;
							commentUser.cid = comment.id;
							
							cv = userBuilder.deconstruct(commentUser);
							db.insert(USER_TABLE_NAME, null, cv);
						}
					}
				}
				Log.i(TAG, "=============== finish cache twitter list ===============");
				// test
				debug(db, userId, strType);
				Log.i(TAG, "=============== finish cache twitter list ===============");
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	/**
	 * Returns the cached twitters for the pair, newest _sysTime first, each rebuilt with its
	 * author, its delicacy for "D" twitters and its comments with their authors. It returns an
	 * empty list for a null or empty userID, for no rows, or after any exception. For example, a
	 * twitter with two comments costs one author query, one comment query and two comment author
	 * queries.
	 */
	@Override
	public ArrayList<Twitter> queryTwitterList(String userID, int type) {
		synchronized (TWDBLOCK) {
			ArrayList<Twitter> twitterList = new ArrayList<Twitter>();
			if (userID == null || userID.equals("")) {
				return twitterList;
			}
			SQLiteDatabase db = getReadableDatabase();
			if (db == null) {
				return twitterList;
			}
			
			String strType = String.valueOf(type);
			
			// All the nested queries run inside one transaction, so the rebuilt graph comes from a
			// single view of the tables.
			db.beginTransaction();
			try {
				// twitter
				Cursor twQuery = db.query(TWITTER_TABLE_NAME, null, 
						"_userID = ? and _type = ?", 
						new String[]{userID, strType},null, null, 
						"_sysTime desc");
	
				if (twQuery != null && twQuery.getCount() > 0) {
					// builder
					TwitterBuilder twitterBuilder = new TwitterBuilder();
					CommentBuilder commentBuilder = new CommentBuilder();
					UserBuilder userBuilder = new UserBuilder();
					DelicacyBuilder delicacyBuilder = new DelicacyBuilder();
					
					while (twQuery.moveToNext()) {
						Twitter twitter = twitterBuilder.build(twQuery);
						String tid = String.valueOf(twitter.id);
						
						String ttype = twitter.ttype;
						// user twitter
						Cursor twUserQuery = db.query(USER_TABLE_NAME, null, 
								"_userID = ? and _type = ? and " + 
								"_tid = ? and _cid = ?", 
								new String[]{userID, strType, tid, "-1"}, null, null, null);
						// If several author rows match, the last one read wins. If none match,
						// twitter.user keeps whatever the builder gave it.
						while (twUserQuery.moveToNext()) {
							twitter.user = userBuilder.build(twUserQuery);
						}
						twUserQuery.close();
						// delicacy
						if (ttype != null && "D".equals(ttype)) {
							Cursor twDeliCursor = db.query(DELICACY_TABLE_NAME, null, 
									"_userID = ? and _type = ? and _tid = ?", 
									new String[]{userID, strType, tid}, null, null, null);
							while (twDeliCursor.moveToNext()) {
								twitter.delicacy = delicacyBuilder.build(twDeliCursor);
							}
							twDeliCursor.close();
						}
						// comment
						Cursor cmQuery = db.query(COMMENT_TABLE_NAME, null, 
								"_userID = ? and _type = ? and _tid = ?", 
								new String[]{userID, strType, tid}, null, null, null);
						// commentList is replaced only when comment rows exist. Otherwise it keeps
						// the value set by the builder.
						if (cmQuery != null && cmQuery.getCount() > 0) {
							ArrayList<Comment> commentList = new ArrayList<Comment>();
							while (cmQuery.moveToNext()) {
								Comment comment = commentBuilder.build(cmQuery);
								// user comment
								Cursor cmUserQuery = db.query(USER_TABLE_NAME, null, 
										"_userID = ? and _type = ? and " + 
										"_tid = ? and _cid = ?", 
										new String[]{userID, strType, tid, String.valueOf(comment.id)}, null, null, null);
								while (cmUserQuery.moveToNext()) {
									comment.user = userBuilder.build(cmUserQuery);
								}
								cmUserQuery.close();
								
								commentList.add(comment);
							}
							twitter.commentList = commentList;
						}
						cmQuery.close();
						// add twitter object
						twitterList.add(twitter);
					}
				}
				twQuery.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// The list is cleared so a failure never hands back a partly built result.
				twitterList.clear();
			} finally {
				db.endTransaction();
			}
			db.close();
			
			return twitterList;
		}
	}

	/**
	 * Writes only _likecount and _liked, and finds the row by the twitter's own userID, type and
	 * id. Those fields must already hold the cached key, as they do on objects passed through the
	 * cache methods.
	 */
	@Override
	public void updateTwitter(Twitter twitter) {
		synchronized (TWDBLOCK) {
			if (twitter == null) {
				return;
			}
			
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return;
			}

			db.beginTransaction();
			try {
				// test
				Log.i(TAG, "=============== start update twitter list ===============");
				debug(db, twitter.userID, String.valueOf(twitter.type));
				Log.i(TAG, "=============== start update twitter list ===============");
				
				String sql = "update " + TWITTER_TABLE_NAME + " set _likecount = ? , _liked = ? where " +
						"_userID = ? and _type = ? and _tid = ?";
				// execSQL returns no row count, so a twitter that is not in the cache is skipped
				// without any error.
				db.execSQL(sql, new Object[]{twitter.likecount, twitter.liked, twitter.userID, twitter.type, twitter.id});

				Log.i(TAG, "=============== finish update twitter list ===============");
				// test
				debug(db, twitter.userID, String.valueOf(twitter.type));
				Log.i(TAG, "=============== finish update twitter list ===============");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	/**
	 * Rebuilds the same graph as queryTwitterList, then logs ids and counts. It runs on the
	 * caller's connection inside the caller's open transaction, so it sees changes that are not
	 * yet committed.
	 */
	private void debug(SQLiteDatabase db, String userId, String strType) {
		ArrayList<Twitter> twitterList = new ArrayList<Twitter>();
		// twitter
		Cursor twQuery = db.query(TWITTER_TABLE_NAME, null, 
				"_userID = ? and _type = ?", 
				new String[]{userId, strType},null, null, 
				"_sysTime desc");

		Log.i(TAG, "twQuery.count：" + twQuery.getCount());
		
		if (twQuery != null && twQuery.getCount() > 0) {
			// builder
			TwitterBuilder twitterBuilder = new TwitterBuilder();
			CommentBuilder commentBuilder = new CommentBuilder();
			UserBuilder userBuilder = new UserBuilder();
			DelicacyBuilder delicacyBuilder = new DelicacyBuilder();
			
			while (twQuery.moveToNext()) {
				Twitter twitter = twitterBuilder.build(twQuery);
				String tid = String.valueOf(twitter.id);
				
				String ttype = twitter.ttype;
				// user twitter
				Cursor twUserQuery = db.query(USER_TABLE_NAME, null, 
						"_userID = ? and _type = ? and " + 
						"_tid = ? and _cid = ?", 
						new String[]{userId, strType, tid, "-1"}, null, null, null);
				while (twUserQuery.moveToNext()) {
					twitter.user = userBuilder.build(twUserQuery);
				}
				twUserQuery.close();
				// delicacy
				if (ttype != null && "D".equals(ttype)) {
					Cursor twDeliCursor = db.query(DELICACY_TABLE_NAME, null, 
							"_userID = ? and _type = ? and _tid = ?", 
							new String[]{userId, strType, tid}, null, null, null);
					while (twDeliCursor.moveToNext()) {
						twitter.delicacy = delicacyBuilder.build(twDeliCursor);
					}
					twDeliCursor.close();
				}
				// comment
				Cursor cmQuery = db.query(COMMENT_TABLE_NAME, null, 
						"_userID = ? and _type = ? and _tid = ?", 
						new String[]{userId, strType, tid}, null, null, null);
				if (cmQuery != null && cmQuery.getCount() > 0) {
					ArrayList<Comment> commentList = new ArrayList<Comment>();
					while (cmQuery.moveToNext()) {
						Comment comment = commentBuilder.build(cmQuery);
						// user comment
						Cursor cmUserQuery = db.query(USER_TABLE_NAME, null, 
								"_userID = ? and _type = ? and " + 
								"_tid = ? and _cid = ?", 
								new String[]{userId, strType, tid, String.valueOf(comment.id)}, null, null, null);
						while (cmUserQuery.moveToNext()) {
							comment.user = userBuilder.build(cmUserQuery);
						}
						cmUserQuery.close();
						
						commentList.add(comment);
					}
					twitter.commentList = commentList;
				}
				cmQuery.close();
				// add twitter object
				twitterList.add(twitter);
			}
		}
		twQuery.close();
		
		// A twitter without an author row throws at the user id log line. This catch stops the
		// logging there and keeps the exception out of the caller's transaction.
		try {
			Log.e(TAG, "=============================================================================================");
			// The user counters go up once per twitter and once per comment, without checking that
			// a user was found, so they always equal twitterSize and twitterCommentSize.
			int twitterSize = 0;
			int twitterUserSize = 0;
			int twitterDelicacySize = 0;
			int twitterCommentSize = 0;
			int twitterCommentUserSize = 0;
			for (int i = 0; i < twitterList.size(); i++) {
				Twitter twitter = twitterList.get(i);
				Log.i(TAG, "i：" + i + " twitter id：" + twitter.id + " twitter likecount：" + twitter.likecount + " twitter liked：" + twitter.liked);
				Log.i(TAG, "i：" + i + " twitter user id：" + twitter.user.id);
				String ttype = twitter.ttype;
				if (ttype != null && "D".equals(ttype)) {
					if (twitter.delicacy != null) {
						Log.i(TAG, "i：" + i + " twitter delicacy restaurantName：" + twitter.delicacy.restaurantName);
						twitterDelicacySize++;
					}
				}
				ArrayList<Comment> commentList = twitterList.get(i).commentList;
				if (commentList != null) {
					for (int j = 0; j < commentList.size(); j++) {
						Log.w(TAG, "i：" + i + " twitter comment id：" + commentList.get(j).id);
						Log.w(TAG, "i：" + i + " twitter comment user id：" + commentList.get(j).user.id);
						twitterCommentSize++;
						twitterCommentUserSize++;
					}
				}
				twitterSize++;
				twitterUserSize++;
			}
			Log.i(TAG, "twitterSize：" + twitterSize);
			Log.i(TAG, "twitterUserSize：" + twitterUserSize);
			Log.i(TAG, "twitterDelicacySize：" + twitterDelicacySize);
			Log.i(TAG, "twitterCommentSize： " + twitterCommentSize);
			Log.i(TAG, "twitterCommentUserSize：" + twitterCommentUserSize);
			Log.e(TAG, "=============================================================================================");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
