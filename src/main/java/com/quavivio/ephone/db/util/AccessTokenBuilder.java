/*
 * Converts stored access-token rows to AccessToken objects and back. build copies the cursor's
 * current row into a new object field by field. deconstruct produces the matching ContentValues
 * under the same column names. The share flag is stored as the integer 1 or 0, and expiresIn is
 * stored as a long.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.AccessToken;

public class AccessTokenBuilder extends DatabaseBuilder<AccessToken> {
    /**
     * These column names are shared by build and deconstruct. ALL_COLUMNS lists the six data
     * columns and does not include the inherited _ID.
     */
    public interface AccessTokenColumns extends BaseColumns {
        static String _USERID = "_userID";
        static String _TYPE = "_type";
        static String _IS_SHARE = "_isShare";
        static String _ACCESS_TOKEN = "_accessToken";
        static String _OPEN_ID = "_openId";
        static String _EXPIRES_IN = "_expiresIn";

        static String[] ALL_COLUMNS = {_USERID, _TYPE, _IS_SHARE, _ACCESS_TOKEN, _OPEN_ID, _EXPIRES_IN};
    }

    /**
     * Reads the row the cursor already points at. Every column must be present in the cursor,
     * because getColumnIndex gives -1 for a missing name and that index is used unchecked.
     */
    @Override
    public AccessToken build(Cursor cursor) {
        AccessToken accessToken = new AccessToken();
        accessToken.userID = cursor.getString(cursor.getColumnIndex(AccessTokenColumns._USERID));
        accessToken.type = cursor.getString(cursor.getColumnIndex(AccessTokenColumns._TYPE));
        accessToken.isShare = (cursor.getInt(cursor.getColumnIndex(AccessTokenColumns._IS_SHARE)) > 0);
        accessToken.accessToken = cursor.getString(cursor.getColumnIndex(AccessTokenColumns._ACCESS_TOKEN));
        accessToken.openId = cursor.getString(cursor.getColumnIndex(AccessTokenColumns._OPEN_ID));
        accessToken.expiresIn = cursor.getLong(cursor.getColumnIndex(AccessTokenColumns._EXPIRES_IN));
        return accessToken;
    }

    @Override
    public ContentValues deconstruct(AccessToken accessToken) {
        ContentValues values = new ContentValues();
        values.put(AccessTokenColumns._USERID, accessToken.userID);
        values.put(AccessTokenColumns._TYPE, accessToken.type);
        values.put(AccessTokenColumns._IS_SHARE, accessToken.isShare ? 1 : 0);
        values.put(AccessTokenColumns._ACCESS_TOKEN, accessToken.accessToken);
        values.put(AccessTokenColumns._OPEN_ID, accessToken.openId);
        values.put(AccessTokenColumns._EXPIRES_IN, accessToken.expiresIn);
        return values;
    }
}
