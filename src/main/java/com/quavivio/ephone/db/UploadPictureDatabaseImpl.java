/*
 * Persists pending picture uploads in one SQLite table, one row per picture, identified in
 * practice by the pair of _uid and _mediaFilePath. addUploadPicture keeps that pair unique by
 * deleting matching rows before it inserts. UploadPictureBuilder converts in both directions:
 * build turns the cursor's current row into an UploadPicture, and deconstruct turns one back into
 * column values. Each public operation locks the shared UPDBLOCK monitor, opens the database, does
 * its work in a transaction and closes the database in finally, so calls from different threads
 * run one at a time and no handle is kept between calls. Exceptions are printed and swallowed,
 * never reported to the caller.
 */
package com.quavivio.ephone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.bean.UploadPicture;
import com.quavivio.ephone.db.util.UploadPictureBuilder;

import java.util.ArrayList;
import java.util.List;

public class UploadPictureDatabaseImpl extends SQLiteOpenHelper implements UploadPictureDatabase {

    /**
     * Being an interned string constant, this is the same object for every instance, so two
     * helpers over the same file still serialize their work.
     */
    private static final String UPDBLOCK = "UPDBLOCK"; // uploadPicturedb synchronize block

    /**
     * A change here makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds the
     * table from the statement below and carries the existing rows across.
     */
    private static final int DATABASE_VERSION = 2; // 数据库版本

    private static final String UPLOAD_PICTURE_TABLE_NAME = "upload_picture"; // 表名
    /**
     * Only _id is constrained; the schema does not make (_uid, _mediaFilePath) unique, so
     * addUploadPicture enforces that itself.
     */
    private static final String UPLOAD_PICTURE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + UPLOAD_PICTURE_TABLE_NAME + " (" +
                                                              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                              "_uid VARCHAR(16)," +
                                                              "_srcMediaFilePath VARCHAR," +
                                                              "_captureTime INTEGER," +
                                                              "_mediaFilePath VARCHAR," +
                                                              "_mediaFileName VARCHAR," +
                                                              "_uploadedLength INTEGER," +
                                                              "_fileSize INTEGER," +
                                                              "_xor INTEGER," +
                                                              "_mapType VARCHAR," +
                                                              "_locateType INTEGER," +
                                                              "_longitude REAL," +
                                                              "_latitude REAL," +
                                                              "_cis VARCHAR," +
                                                              "_photoType INTEGER," +
                                                              "_photoText VARCHAR," +
                                                              "_source INTEGER," +
                                                              "_qid INTEGER," +
                                                              "_wbType VARCHAR" +
                                                              ");"; // 数据库创建语句

    private static final String TAG = UploadPictureDatabaseImpl.class.getSimpleName();

    public UploadPictureDatabaseImpl(Context context) {
        super(context, "ephone_upload_picture.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "ephone_upload_picture.db onCreate()");
        Log.d(TAG, UPLOAD_PICTURE_TABLE_CREATE);
        db.execSQL(UPLOAD_PICTURE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "ephone_upload_picture.db onUpgrade()");
        synchronized (UPDBLOCK) {
            // The copy, drop, recreate and reinsert share this transaction. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction undoes the drop, so the old
            // table and its rows remain.
            db.beginTransaction();
            try {
                Log.i(TAG, "=============== start upgrade upload picture ===============");
                Log.i(TAG, "=============== old upload picture data ===============");
                debug(db, null);
                Log.i(TAG, "=============== old upload picture data ===============");
                Log.i(TAG, "=============== start upgrade upload picture ===============");

                List<UploadPicture> tmpUploadPictureList = new ArrayList<UploadPicture>();
                UploadPictureBuilder tmpUploadPictureBuilder = new UploadPictureBuilder();
                // All rows are loaded into memory in _id order before the drop below, because the
                // drop would otherwise lose them.
                Cursor tmpUploadPictureCursor = db.query(UPLOAD_PICTURE_TABLE_NAME, null, null, null, null, null, "_id asc");
                if (tmpUploadPictureCursor != null) {
                    while (tmpUploadPictureCursor.moveToNext()) {
                        tmpUploadPictureList.add(tmpUploadPictureBuilder.build(tmpUploadPictureCursor));
                    }
                    tmpUploadPictureCursor.close();
                }
                // Recreating applies the current CREATE statement, so the rows reinserted below
                // get only what deconstruct supplies, and any column it leaves out is null in the
                // new rows.
                db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_PICTURE_TABLE_NAME);
                onCreate(db);
                for (UploadPicture uploadPicture : tmpUploadPictureList) {
                    ContentValues cv = new ContentValues();
                    // insert signals failure by returning -1 rather than throwing, so a row that
                    // cannot be inserted is skipped and the upgrade still commits.
                    cv.putAll(new UploadPictureBuilder().deconstruct(uploadPicture));
                    db.insert(UPLOAD_PICTURE_TABLE_NAME, null, cv);
                }

                Log.i(TAG, "=============== finish upgrade upload picture ===============");
                Log.i(TAG, "=============== new upload picture data ===============");
                debug(db, null);
                Log.i(TAG, "=============== new upload picture data ===============");
                Log.i(TAG, "=============== finish upgrade upload picture ===============");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces any stored row with the same uid and mediaFilePath by this picture. A null picture,
     * a null database or any exception leaves the table as it was, and the caller is not told.
     */
    @Override
    public void addUploadPicture(UploadPicture uploadPicture) {
        synchronized (UPDBLOCK) {
            if (uploadPicture != null) {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    // This may create or upgrade the file first, running onCreate or onUpgrade,
                    // and it reopens the database after an earlier call's close in finally.
                    sqLiteDatabase = this.getWritableDatabase();
                    if (sqLiteDatabase == null) {
                        return;
                    }
                    sqLiteDatabase.beginTransaction();
                    Log.i(TAG, "=============== start add uploadPicture ===============");
                    debug(sqLiteDatabase, uploadPicture.uid);
                    Log.i(TAG, "=============== start add uploadPicture ===============");

                    String uid = uploadPicture.uid;
                    String mediaFilePath = uploadPicture.mediaFilePath;
                    // The query only tests for a match: the first iteration's delete removes every
                    // matching row, so later iterations delete nothing. For example, two stored
                    // rows for (u1, /a.jpg) give two iterations, and the first removes both. A
                    // null uid or path makes binding throw, which the catch absorbs with nothing
                    // written.
                    Cursor cursor = sqLiteDatabase.rawQuery("select * from " + UPLOAD_PICTURE_TABLE_NAME + " where _uid = ? and _mediaFilePath = ?", new String[]{uid, mediaFilePath});
                    while (cursor.moveToNext()) {
                        sqLiteDatabase.delete(UPLOAD_PICTURE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?", new String[]{uid, mediaFilePath});
                    }
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.putAll(new UploadPictureBuilder().deconstruct(uploadPicture));
                    sqLiteDatabase.insert(UPLOAD_PICTURE_TABLE_NAME, null, values);

                    Log.i(TAG, "=============== finish add uploadPicture ===============");
                    debug(sqLiteDatabase, uploadPicture.uid);
                    Log.i(TAG, "=============== finish add uploadPicture ===============");
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise everything since beginTransaction is undone, including the delete
                    // above.
                    if (sqLiteDatabase != null) {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
            }
        }
    }

    /**
     * Points the row matching the picture's current uid and mediaFilePath at a new path and name.
     * The match uses the values still held in uploadPicture, which this method does not change, so
     * later lookups of the row must pass the new path. If no row matches, nothing changes and no
     * error is raised.
     */
    @Override
    public void updateUploadPictureMediaFile(UploadPicture uploadPicture, String mediaFilePath, String mediaFileName) {
        synchronized (UPDBLOCK) {
            if (uploadPicture != null) {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = this.getWritableDatabase();
                    if (sqLiteDatabase == null) {
                        return;
                    }
                    sqLiteDatabase.beginTransaction();
                    sqLiteDatabase.execSQL("update " + UPLOAD_PICTURE_TABLE_NAME + " set _mediaFilePath = ?, _mediaFileName = ? where _uid = ? and _mediaFilePath = ?", new Object[]{mediaFilePath, mediaFileName, uploadPicture.uid, uploadPicture.mediaFilePath});
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (sqLiteDatabase != null) {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
            }
        }
    }

    /**
     * Saves only upload progress: _uploadedLength goes to the row matching the picture's uid and
     * mediaFilePath. Other fields changed on the object are not persisted here.
     */
    @Override
    public void updateUploadPictureData(UploadPicture uploadPicture) {
        synchronized (UPDBLOCK) {
            if (uploadPicture != null) {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = this.getWritableDatabase();
                    if (sqLiteDatabase == null) {
                        return;
                    }
                    sqLiteDatabase.beginTransaction();
                    sqLiteDatabase.execSQL("update " + UPLOAD_PICTURE_TABLE_NAME + " set _uploadedLength = ? where _uid = ? and _mediaFilePath = ?", new Object[]{uploadPicture.uploadedLength, uploadPicture.uid, uploadPicture.mediaFilePath});
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (sqLiteDatabase != null) {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
            }
        }
    }

    /**
     * Matches on uid and mediaFilePath only; the picture's other fields play no part.
     */
    @Override
    public void deleteUploadPicture(UploadPicture uploadPicture) {
        synchronized (UPDBLOCK) {
            if (uploadPicture != null) {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = this.getWritableDatabase();
                    if (sqLiteDatabase == null) {
                        return;
                    }
                    sqLiteDatabase.beginTransaction();
                    sqLiteDatabase.delete(UPLOAD_PICTURE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?", new String[]{uploadPicture.uid, uploadPicture.mediaFilePath});
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (sqLiteDatabase != null) {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the pictures stored for uid in _id order, which is the order they were inserted. The
     * result is null when uid is null, the database is null, or an exception occurs before the
     * list is created. An exception while reading rows returns the rows built so far, and a uid
     * with no rows gives an empty list.
     */
    @Override
    public ArrayList<UploadPicture> queryUploadPictures(String uid) {
        ArrayList<UploadPicture> tmpList = null;
        synchronized (UPDBLOCK) {
            if (uid != null) {
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = this.getReadableDatabase();
                    if (sqLiteDatabase == null) {
                        return tmpList;
                    }
                    sqLiteDatabase.beginTransaction();
                    Cursor tmpCursor = sqLiteDatabase.query(UPLOAD_PICTURE_TABLE_NAME, null, "_uid = ?", new String[]{uid}, null, null, "_id asc");
                    if (tmpCursor != null) {
                        tmpList = new ArrayList<UploadPicture>();
                        UploadPictureBuilder builder = new UploadPictureBuilder();
                        while (tmpCursor.moveToNext()) {
                            tmpList.add(builder.build(tmpCursor));
                        }
                        tmpCursor.close();
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (sqLiteDatabase != null) {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
            }
        }
        return tmpList;
    }


    /**
     * Loads the rows for uid, or every row when uid is null, and logs each one's toString between
     * separator lines. It reads through the caller's open database inside the caller's
     * transaction, so the dump taken after a change shows that change before it is committed.
     */
    private void debug(SQLiteDatabase sqLiteDatabase, String uid) {
        List<UploadPicture> list = new ArrayList<UploadPicture>();
        UploadPictureBuilder builder = new UploadPictureBuilder();
        Cursor cursor = null;
        if (uid != null) {
            cursor = sqLiteDatabase.query(UPLOAD_PICTURE_TABLE_NAME, null, "_uid = ?", new String[]{uid}, null, null, "_id asc");
        } else {
            cursor = sqLiteDatabase.query(UPLOAD_PICTURE_TABLE_NAME, null, null, null, null, null, "_id asc");
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(builder.build(cursor));
            }
            cursor.close();
        }
        Log.w(TAG, "=============================================================================================");
        for (UploadPicture uploadPicture : list) {
            Log.d(TAG, uploadPicture.toString());
        }
        Log.w(TAG, "=============================================================================================");
    }

}
