/*
 * Contract pairing a cursor-row reader with its inverse ContentValues writer for type T.
 */
package com.quavivio.ephone.db.util;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DatabaseBuilder<T> {
    public abstract T build(Cursor cursor);

    public abstract ContentValues deconstruct(T value);
}
