/*
 * Converts delicacy rows to Delicacy objects and back. build copies the cursor's current row field
 * by field, and deconstruct emits the same fields under the same column names. The two stay
 * inverse only while their column lists match. Restaurant position is kept as two doubles and the
 * dish price as an integer.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.Delicacy;

public class DelicacyBuilder extends DatabaseBuilder<Delicacy> {
    /**
     * The nine names in ALL_COLUMNS are every column that build reads. The inherited _ID is not
     * listed and is never read or written here.
     */
    public interface DelicacyColumns extends BaseColumns {
        static String _USERID = "_userID";
        static String _TYPE = "_type";
        static String _TID = "_tid";
        static String _RESTAURANT_NAME = "_restaurantName";
        static String _RESTAURANT_ADDRESS = "_restaurantAddress";
        static String _RESTAURANT_LNG = "_restaurantLng";
        static String _RESTAURANT_LAT = "_restaurantLat";
        static String _DISH_NAME = "_dishName";
        static String _DISH_PRICE = "_dishPrice";

        static String[] ALL_COLUMNS = {_USERID, _TYPE, _TID, _RESTAURANT_NAME, _RESTAURANT_ADDRESS,
                _RESTAURANT_LNG, _RESTAURANT_LAT, _DISH_NAME, _DISH_PRICE};
    }

    /**
     * Each getColumnIndex result is used unchecked, so the cursor must be positioned on a row and
     * carry all nine columns.
     */
    @Override
    public Delicacy build(Cursor cursor) {
        Delicacy delicacy = new Delicacy();
        delicacy.userID = cursor.getString(cursor.getColumnIndex(DelicacyColumns._USERID));
        delicacy.type = cursor.getInt(cursor.getColumnIndex(DelicacyColumns._TYPE));
        delicacy.tid = cursor.getInt(cursor.getColumnIndex(DelicacyColumns._TID));
        delicacy.restaurantName = cursor.getString(cursor.getColumnIndex(DelicacyColumns._RESTAURANT_NAME));
        delicacy.restaurantAddress = cursor.getString(cursor.getColumnIndex(DelicacyColumns._RESTAURANT_ADDRESS));
        delicacy.restaurantLng = cursor.getDouble(cursor.getColumnIndex(DelicacyColumns._RESTAURANT_LNG));
        delicacy.restaurantLat = cursor.getDouble(cursor.getColumnIndex(DelicacyColumns._RESTAURANT_LAT));
        delicacy.dishName = cursor.getString(cursor.getColumnIndex(DelicacyColumns._DISH_NAME));
        // dishPrice is read with getInt, matching the int that deconstruct stores.
        delicacy.dishPrice = cursor.getInt(cursor.getColumnIndex(DelicacyColumns._DISH_PRICE));
        return delicacy;
    }

    /**
     * Adding a column means adding a put here as well as a read in build, or the round trip loses
     * that field.
     */
    @Override
    public ContentValues deconstruct(Delicacy delicacy) {
        ContentValues values = new ContentValues();
        values.put(DelicacyColumns._USERID, delicacy.userID);
        values.put(DelicacyColumns._TYPE, delicacy.type);
        values.put(DelicacyColumns._TID, delicacy.tid);
        values.put(DelicacyColumns._RESTAURANT_NAME, delicacy.restaurantName);
        values.put(DelicacyColumns._RESTAURANT_ADDRESS, delicacy.restaurantAddress);
        values.put(DelicacyColumns._RESTAURANT_LNG, delicacy.restaurantLng);
        values.put(DelicacyColumns._RESTAURANT_LAT, delicacy.restaurantLat);
        values.put(DelicacyColumns._DISH_NAME, delicacy.dishName);
        values.put(DelicacyColumns._DISH_PRICE, delicacy.dishPrice);
        return values;
    }
}
