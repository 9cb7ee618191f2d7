/*
 * Converts UploadImage objects to database rows and back. Unlike the other builders here, build
 * tolerates a partial projection. It looks up each column and reads it only when the index is not
 * -1, leaving absent fields at whatever a new UploadImage holds. deconstruct writes every data
 * column, turning uploadTime into epoch milliseconds and the delicacy flag into 1 or 0. build
 * reverses both conversions.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.UploadImage;

import java.util.Date;

public class UploadImageBuilder extends DatabaseBuilder<UploadImage> {

    /**
     * ALL_COLUMNS starts with the inherited _ID and then lists the twenty-one data columns. build
     * never reads _ID and deconstruct never writes it.
     */
    public interface UploadImageColumns extends BaseColumns {
        static String _UID = "_uid";
        static String _IMAGE_TYPE = "_imageType";
        static String _IS_END = "_isEnd";
        static String _KEY = "_key";
        static String _PACKET_NUM = "_packetNum";
        static String _SRC_MEDIA_FILE_PATH = "_srcMediaFilePath";
        static String _CAPTURE_TIME = "_captureTime";
        static String _MEDIA_FILE_PATH = "_mediaFilePath";
        static String _UPLOADED_LENGTH = "_uploadedLength";
        static String _FILE_SIZE = "_fileSize";
        static String _UPLOAD_TIME = "_uploadTime";
        static String _LONGITUDE = "_longitude";
        static String _LATITUDE = "_latitude";
        static String _DESCRIPTION = "_description";
        static String _IS_CREATE_DELICACY = "_isCreateDelicacy";
        static String _RESTAURANT_NAME = "_restaurantName";
        static String _RESTAURANT_ADDRESS = "_restaurantAddress";
        static String _RESTAURANT_LNG = "_restaurantLng";
        static String _RESTAURANT_LAT = "_restaurantLat";
        static String _DISH_NAME = "_dishName";
        static String _DISH_PRICE = "_dishPrice";

        /**
         * The trailing comma after the last name is allowed in Java array initializers and adds no
         * element.
         */
        static String[]ALL_COLUMNS = {
            _ID,
            _UID,
            _IMAGE_TYPE,
            _IS_END,
            _KEY,
            _PACKET_NUM,
            _SRC_MEDIA_FILE_PATH,
            _CAPTURE_TIME,
            _MEDIA_FILE_PATH,
            _UPLOADED_LENGTH,
            _FILE_SIZE,
            _UPLOAD_TIME,
            _LONGITUDE,
            _LATITUDE,
            _DESCRIPTION,
            _IS_CREATE_DELICACY,
            _RESTAURANT_NAME,
            _RESTAURANT_ADDRESS,
            _RESTAURANT_LNG,
            _RESTAURANT_LAT,
            _DISH_NAME,
            _DISH_PRICE,
        };
    }

    /**
     * The cursor must already sit on a row. The lookups below guard only against absent columns,
     * not against a cursor with no current row.
     */
    @Override
    public UploadImage build(Cursor cursor){
        UploadImage image = new UploadImage();
        // getColumnIndex returns -1 when the name is not in the cursor, and each block reuses
        // columnIndex and skips the read in that case. For example, a cursor queried only for _UID
        // and _KEY fills just uid and key.
        int columnIndex = cursor.getColumnIndex(UploadImageColumns._UID);
        if (columnIndex != -1) {
            image.uid = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._IMAGE_TYPE);
        if (columnIndex != -1) {
            // imageType is read as a plain int, and this code gives its values no meaning.
            image.imageType = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._IS_END);
        if (columnIndex != -1) {
            // isEnd stays an integer in both directions, unlike isCreateDelicacy, which becomes a
            // boolean.
            image.isEnd = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._KEY);
        if (columnIndex != -1) {
            // key is read as a long, matching the long that deconstruct stores.
            image.key = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._PACKET_NUM);
        if (columnIndex != -1) {
            image.packetNum = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._SRC_MEDIA_FILE_PATH);
        if (columnIndex != -1) {
            image.srcMediaFilePath = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._CAPTURE_TIME);
        if (columnIndex != -1) {
            image.captureTime = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._MEDIA_FILE_PATH);
        if (columnIndex != -1) {
            image.mediaFilePath = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._UPLOADED_LENGTH);
        if (columnIndex != -1) {
            // uploadedLength and fileSize are ints here and in deconstruct, so each holds values
            // up to Integer.MAX_VALUE.
            image.uploadedLength = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._FILE_SIZE);
        if (columnIndex != -1) {
            image.fileSize = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._UPLOAD_TIME);
        if (columnIndex != -1) {
            // The stored value is milliseconds since the epoch. A stored 1000 becomes new
            // Date(1000), the same instant that deconstruct turned into 1000 with getTime.
            image.uploadTime = new Date(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._LONGITUDE);
        if (columnIndex != -1) {
            // longitude and latitude are separate fields from restaurantLng and restaurantLat,
            // which are read further down.
            image.longitude = cursor.getDouble(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._LATITUDE);
        if (columnIndex != -1) {
            image.latitude = cursor.getDouble(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._DESCRIPTION);
        if (columnIndex != -1) {
            image.description = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._IS_CREATE_DELICACY);
        if (columnIndex != -1) {
            // Any positive stored value reads as true, and 0 reads as false.
            image.isCreateDelicacy = cursor.getInt(columnIndex) > 0;
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._RESTAURANT_NAME);
        if (columnIndex != -1) {
            image.restaurantName = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._RESTAURANT_ADDRESS);
        if (columnIndex != -1) {
            image.restaurantAddress = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._RESTAURANT_LNG);
        if (columnIndex != -1) {
            image.restaurantLng = cursor.getDouble(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._RESTAURANT_LAT);
        if (columnIndex != -1) {
            image.restaurantLat = cursor.getDouble(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._DISH_NAME);
        if (columnIndex != -1) {
            image.dishName = cursor.getString(cursor.getColumnIndex(UploadImageColumns._DISH_NAME));
        }
        columnIndex = cursor.getColumnIndex(UploadImageColumns._DISH_PRICE);
        if (columnIndex != -1) {
            image.dishPrice = cursor.getInt(cursor.getColumnIndex(UploadImageColumns._DISH_PRICE));
        }
        return image;
    }

    /**
     * Fills all twenty-one data columns on every call. uploadTime must be set, because its getTime
     * value is what gets stored, and null strings are put as null.
     */
    @Override
    public ContentValues deconstruct(UploadImage uploadImage) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(UploadImageColumns._UID, uploadImage.uid);
        contentValues.put(UploadImageColumns._IMAGE_TYPE, uploadImage.imageType);
        // isEnd is written as its integer value, with no boolean conversion.
        contentValues.put(UploadImageColumns._IS_END, uploadImage.isEnd);
        contentValues.put(UploadImageColumns._KEY, uploadImage.key);
        contentValues.put(UploadImageColumns._PACKET_NUM, uploadImage.packetNum);
        contentValues.put(UploadImageColumns._SRC_MEDIA_FILE_PATH, uploadImage.srcMediaFilePath);
        contentValues.put(UploadImageColumns._CAPTURE_TIME, uploadImage.captureTime);
        contentValues.put(UploadImageColumns._MEDIA_FILE_PATH, uploadImage.mediaFilePath);
        contentValues.put(UploadImageColumns._UPLOADED_LENGTH, uploadImage.uploadedLength);
        contentValues.put(UploadImageColumns._FILE_SIZE, uploadImage.fileSize);
        // Dates are stored as epoch milliseconds so that build can rebuild them with new
        // Date(long).
        contentValues.put(UploadImageColumns._UPLOAD_TIME, uploadImage.uploadTime.getTime());
        contentValues.put(UploadImageColumns._LONGITUDE, uploadImage.longitude);
        contentValues.put(UploadImageColumns._LATITUDE, uploadImage.latitude);
        contentValues.put(UploadImageColumns._DESCRIPTION, uploadImage.description);
        // The boolean goes in as 1 or 0 so that the greater-than-zero test in build restores it.
        contentValues.put(UploadImageColumns._IS_CREATE_DELICACY, uploadImage.isCreateDelicacy ? 1 : 0);
        contentValues.put(UploadImageColumns._RESTAURANT_NAME, uploadImage.restaurantName);
        contentValues.put(UploadImageColumns._RESTAURANT_ADDRESS, uploadImage.restaurantAddress);
        // Restaurant coordinates are stored as doubles to match the getDouble reads in build.
        contentValues.put(UploadImageColumns._RESTAURANT_LNG, uploadImage.restaurantLng);
        contentValues.put(UploadImageColumns._RESTAURANT_LAT, uploadImage.restaurantLat);
        contentValues.put(UploadImageColumns._DISH_NAME, uploadImage.dishName);
        // dishPrice is put as an int, the same type that build reads it back with.
        contentValues.put(UploadImageColumns._DISH_PRICE, uploadImage.dishPrice);
        return contentValues;
    }
}
