/*
 * Keeps upload-image records for each user in one SQLite table in a local database file, with
 * columns for upload progress, capture and upload data, location and restaurant and dish details.
 * Each public method locks on a shared string constant, opens the database through the helper,
 * runs one insert, update, delete or query, and closes the database again. UploadImageBuilder
 * turns rows into UploadImage objects with build(cursor) and turns objects back into column values
 * with deconstruct. A schema version change rebuilds the table and carries the old rows over in
 * one transaction. The debug helpers log a user's rows, or all rows, around adds and upgrades.
 */
package com.quavivio.ephone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.ephone.bean.UploadImage;
import com.quavivio.ephone.db.util.UploadImageBuilder;

import java.util.ArrayList;

public class UploadImageDatabaseImpl extends SQLiteOpenHelper implements UploadImageDatabase {

    private static final String TAG = "UploadImageDatabaseImpl";

    private static final String UPLOAD_IMAGE_TABLE_NAME = "upload_image";
    /**
     * No column is declared unique. The methods below treat _uid plus _mediaFilePath, or _uid plus
     * _key, as the identity of a row, and addUploadImage keeps the first pair to one row by
     * deleting before it inserts. SQLite does not enforce the VARCHAR(16) length.
     */
    private static final String UPLOAD_IMAGE_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + UPLOAD_IMAGE_TABLE_NAME + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "_uid VARCHAR(16)," +
        "_imageType INTEGER," +
        "_isEnd INTEGER," +
        "_key INTEGER," +
        "_packetNum INTEGER," +
        "_srcMediaFilePath VARCHAR," +
        "_captureTime INTEGER," +
        "_mediaFilePath VARCHAR," +
        "_uploadedLength INTEGER," +
        "_fileSize INTEGER," +
        "_uploadTime INTEGER," +
        "_longitude REAL," +
        "_latitude REAL," +
        "_description VARCHAR," +
        "_isCreateDelicacy INTEGER," +
        "_restaurantName VARCHAR," +
        "_restaurantAddress VARCHAR," +
        "_restaurantLng REAL," +
        "_restaurantLat REAL," +
        "_dishName VARCHAR," +
        "_dishPrice INTEGER" +
        ");";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * file, and that rebuilds the table from UPLOAD_IMAGE_TABLE_CREATE.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * A string literal is interned, so any code that synchronizes on the same literal shares this
     * lock with every method here.
     */
    private final static String UIDBLOCK = "UIDBLOCK";

    /**
     * Passing a null cursor factory makes SQLiteOpenHelper use its default cursors.
     */
    public UploadImageDatabaseImpl(Context context) {
        super(context, "ephone_upload.db", null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. upgradeUploadImage
     * also calls it to recreate the dropped table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "ephone_upload.db onCreate()");
        Log.d(TAG, UPLOAD_IMAGE_TABLE_CREATE);
        db.execSQL(UPLOAD_IMAGE_TABLE_CREATE);
    }

    /**
     * The old and new version numbers are ignored, so every version step takes the same full
     * rebuild path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "ephone_upload.db onUpgrade()");
        upgradeUploadImage(db);
    }

    /**
     * All rows are read into memory before the table is dropped, because the drop discards them.
     * They are written back through deconstruct in the new schema, in _id order.
     */
    private void upgradeUploadImage(SQLiteDatabase db) {
        synchronized (UIDBLOCK) {
            // The drop, the recreate and the reinserts commit together. If anything throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back to the old table, and
            // the exception is only printed, so the method still returns normally.
            db.beginTransaction();
            try {
                Log.i(TAG, "=============== start upgrade uploadImage ===============");
                Log.i(TAG, "=============== old uploadImage data ===============");
                debugAll(db);
                Log.i(TAG, "=============== old uploadImage data ===============");
                Log.i(TAG, "=============== start upgrade uploadImage ===============");

                ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();

                UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
                // Null columns and selection select every column of every row, and ascending _id
                // keeps the insertion order.
                Cursor cursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, null, null, null, null, "_id asc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        UploadImage uploadImage = uploadImageBuilder.build(cursor);
                        uploadImageList.add(uploadImage);
                    }
                }
                cursor.close();

                //========== 升级表 ==========
                db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_IMAGE_TABLE_NAME);
                // This recreates the table with the current column list. Columns that no longer
                // exist are not carried over.
                onCreate(db);

                //============= 导数据并修复字段 =============
                for (UploadImage uploadImage : uploadImageList) {
                    // Each row gets its own ContentValues, so values from one row never leak into
                    // the next insert.
                    ContentValues uploadImageCV = new ContentValues();
                    uploadImageCV.putAll(new UploadImageBuilder().deconstruct(uploadImage));
                    db.insert(UPLOAD_IMAGE_TABLE_NAME, null, uploadImageCV);
                }

                Log.i(TAG, "=============== finish upgrade uploadImage ===============");
                Log.i(TAG, "=============== new uploadImage data ===============");
                debugAll(db);
                Log.i(TAG, "=============== new uploadImage data ===============");
                Log.i(TAG, "=============== finish upgrade uploadImage ===============");

                // This must be the last statement in the try, so a failure at any earlier step
                // leaves the transaction unmarked and it rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * This works as an upsert on (uid, mediaFilePath). For example, adding uid "u1" with path
     * "/a.jpg" twice leaves a single row holding the second object's values. A null argument does
     * nothing.
     */
    @Override
    public void addUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if(uploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {

                    Log.i(TAG, "=============== start add uploadImage ===============");
                    debug(db, uploadImage.uid);
                    Log.i(TAG, "=============== start add uploadImage ===============");

                    ContentValues uploadImageCV = new ContentValues();
                    uploadImageCV.putAll(new UploadImageBuilder().deconstruct(uploadImage));

                    // The query and the delete share the same argument array, so the delete
                    // removes exactly the rows the query matched.
                    String[] selectionArgs = {uploadImage.uid, uploadImage.mediaFilePath};
                    Cursor cursor = db.rawQuery("select * from " + UPLOAD_IMAGE_TABLE_NAME + " where _uid = ? and _mediaFilePath = ?", selectionArgs);
                    while (cursor.moveToNext()) {
                        db.delete(UPLOAD_IMAGE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?", selectionArgs);
                    }
                    cursor.close();
                    db.insert(UPLOAD_IMAGE_TABLE_NAME, null, uploadImageCV);

                    Log.i(TAG, "=============== finish add uploadImage ===============");
                    debug(db, uploadImage.uid);
                    Log.i(TAG, "=============== finish add uploadImage ===============");

                    // The database is closed after each call. The next call reopens it through
                    // getWritableDatabase.
                    db.close();
                }
            }
        }
    }

    /**
     * Only _mediaFilePath changes. The row is found by uid and the old path, and if no row
     * matches, nothing changes.
     */
    @Override
    public void updateUploadImageMediaFilePath(UploadImage oldUploadImage, String newMediaFilePath) {
        synchronized (UIDBLOCK) {
            if(oldUploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {
                    db.execSQL("update " + UPLOAD_IMAGE_TABLE_NAME + " set _mediaFilePath = ? where _uid = ? and _mediaFilePath = ?", new Object[]{newMediaFilePath, oldUploadImage.uid, oldUploadImage.mediaFilePath});
                    db.close();
                }
            }
        }
    }

    /**
     * Only the _key column is written. The row is found by uid and mediaFilePath, so this assigns
     * a key to a row that addUploadImage stored earlier.
     */
    @Override
    public void updateUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if(uploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {
                    db.execSQL("update " + UPLOAD_IMAGE_TABLE_NAME + " set _key = ? where _uid = ? and _mediaFilePath = ?", new Object[]{uploadImage.key, uploadImage.uid, uploadImage.mediaFilePath});
                    db.close();
                }
            }
        }
    }

    /**
     * Unlike the methods above, this matches on uid and _key, so the object's key must already be
     * stored.
     */
    @Override
    public void updateUploadImageCreateDelicacy(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if(uploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {
                    db.execSQL("update " + UPLOAD_IMAGE_TABLE_NAME + " set _isCreateDelicacy = ? where _uid = ? and _key = ?", new Object[]{uploadImage.isCreateDelicacy, uploadImage.uid, uploadImage.key});
                    db.close();
                }
            }
        }
    }

    /**
     * This writes the three progress columns (_isEnd, _packetNum, _uploadedLength) of the row
     * matched by uid and key. Every other column keeps its value.
     */
    @Override
    public void updateUploadImageData(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if(uploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {
                    db.execSQL("update " + UPLOAD_IMAGE_TABLE_NAME + " set _isEnd = ? , _packetNum = ? , _uploadedLength = ? where _uid = ? and _key = ?", new Object[]{uploadImage.isEnd, uploadImage.packetNum, uploadImage.uploadedLength, uploadImage.uid, uploadImage.key});
                    db.close();
                }
            }
        }
    }

    /**
     * Deletes every row with this uid and mediaFilePath. A null argument does nothing.
     */
    @Override
    public void deleteUploadImage(UploadImage uploadImage) {
        synchronized (UIDBLOCK) {
            if(uploadImage != null) {
                SQLiteDatabase db = getWritableDatabase();
                if (db != null) {
                    db.delete(UPLOAD_IMAGE_TABLE_NAME, "_uid = ? and _mediaFilePath = ?", new String[] {uploadImage.uid, uploadImage.mediaFilePath});
                    db.close();
                }
            }
        }
    }

    /**
     * Returns null when userID is null or empty or no database is obtained. Otherwise it returns
     * an array, possibly empty, in _id order.
     */
    @Override
    public UploadImage[] queryUploadImages(String userID, int isEnd) {
        synchronized (UIDBLOCK) {
            UploadImage[] uploadImageList = null;
            if(userID != null && !userID.equals("")) {
                SQLiteDatabase db = getReadableDatabase();
                if (db != null) {
                    Cursor cursor = null;
                    // isEnd == -1 selects all images of the user regardless of upload state
                    if(isEnd == -1) {
                        cursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ?", new String[]{userID}, null, null, "_id asc");
                    } else {
                        // isEnd is passed as text. SQLite converts it to a number when comparing
                        // it with the INTEGER column, so for example 1 matches rows stored with
                        // _isEnd 1.
                        cursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ? and _isEnd = ?", new String[]{userID, String.valueOf(isEnd)}, null, null, "_id asc");
                    }
                    if (cursor != null) {
                        // The array is sized from the cursor's row count, so each row fills
                        // exactly one slot.
                        uploadImageList = new UploadImage[cursor.getCount()];
                        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
                        int i = 0;
                        while (cursor.moveToNext()) {
                            UploadImage uploadImage = uploadImageBuilder.build(cursor);
                            uploadImageList[i++] = uploadImage;
                        }
                    }
                    cursor.close();
                    db.close();
                }
            }
            return uploadImageList;
        }
    }

    /**
     * Logs the rows of one user, in _id order, between separator lines. It logs nothing for a null
     * or empty uid, and it leaves the database open for the caller.
     */
    private void debug(SQLiteDatabase db, String uid) {
        ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();
        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
        if(uid != null && !uid.equals("")) {
            Cursor cursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, "_uid = ?", new String[]{uid}, null, null, "_id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UploadImage uploadImage = uploadImageBuilder.build(cursor);
                    uploadImageList.add(uploadImage);
                }
            }
            cursor.close();

            Log.e(TAG, "=============================================================================================");
            for (UploadImage uploadImage : uploadImageList) {
                Log.d(TAG, uploadImage.toString());
            }
            Log.e(TAG, "=============================================================================================");
        }
    }

    /**
     * Like debug, but it logs every row of the table. The upgrade calls it on its own transaction
     * handle, before and after the rebuild.
     */
    private void debugAll(SQLiteDatabase db) {
        ArrayList<UploadImage> uploadImageList = new ArrayList<UploadImage>();
        UploadImageBuilder uploadImageBuilder = new UploadImageBuilder();
        Cursor cursor = db.query(UPLOAD_IMAGE_TABLE_NAME, null, null, null, null, null, "_id asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UploadImage uploadImage = uploadImageBuilder.build(cursor);
                uploadImageList.add(uploadImage);
            }
        }
        cursor.close();

        Log.e(TAG, "=============================================================================================");
        for (UploadImage uploadImage : uploadImageList) {
            Log.d(TAG, uploadImage.toString());
        }
        Log.e(TAG, "=============================================================================================");
    }

}
