/*
 * Keeps offline-map city records in the offline_map table, where _status values 0, 1 and 2 select
 * the rows read as undownloaded, downloaded and downloading. Writes turn a city into columns
 * through cityToContentValues and reads rebuild cities through fillDate, so both must use the same
 * five column names. Each method opens its own database handle and closes it before returning.
 */
package com.quavivio.ephone.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivio.ephone.parse.OfflineMapCity;

import java.util.ArrayList;

public class OfflineMapTableManager {
	private DatabaseHelper helper;

	public OfflineMapTableManager(Context context) {
		helper = DatabaseHelper.getDatabaseHelper(context);
	}

	public OfflineMapCity getDownloadingCity()
	{
		OfflineMapCity child = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		// Only the first matching row is read; with no _status=2 row the method returns null.
		Cursor mCursor = db.query("offline_map", null,
				"_status=2", null, null, null, null);
		if (mCursor.moveToFirst()) {
			child = new OfflineMapCity();
			fillDate(mCursor, child);
		}
		mCursor.close();
		db.close();
		return child;
	}
	
	/**
	 * 保存下载中的省/县
	 * */
	public void saveDownloadingCity(OfflineMapCity city)
	{
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// 只可能有一个省/县处于下载中
			db.delete("offline_map", "_status=2", null);
			ContentValues values = cityToContentValues(city);
			db.insert("offline_map", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void saveDownloadedCity(OfflineMapCity city)
	{
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_city_id", city.getCityID());
			values.put("_city_name", city.getCityName());
			// Status is forced to 1 regardless of the city object; the update matches on _city_id,
			// so a city with no existing row is not added.
			values.put("_status", 1);
			values.put("_ratio", city.getRatio());
			values.put("_city_size", city.getSize());
			db.update("offline_map", values, "_city_id=" + city.getCityID(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public ArrayList<OfflineMapCity> getDownloadedCitys() {
		SQLiteDatabase db = null;
		ArrayList<OfflineMapCity> citys = null;
		Cursor mCursor = null;
		try {
			db = helper.getReadableDatabase();
			citys = new ArrayList<OfflineMapCity>();
			mCursor = db.query("offline_map", null, "_status=1", null, null, null, null);
				// No matches give an empty list; the result is null only if opening the database
				// throws, and a failure mid-loop returns the rows read so far.
				while (mCursor.moveToNext()) {
					OfflineMapCity child = new OfflineMapCity();
					fillDate(mCursor, child);
					citys.add(child);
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
		return citys;
	}

	public ArrayList<OfflineMapCity> getUnDownloadedCitys() {
		SQLiteDatabase db = null;
		ArrayList<OfflineMapCity> citys = null;
		Cursor mCursor = null;
		try {
			db = helper.getReadableDatabase();
			citys = new ArrayList<OfflineMapCity>();
			// Downloading rows are included with status 0, so a city in progress still appears in
			// this list.
			String where = "_status=0 or _status=2";
			mCursor = db.query("offline_map", null,
					where, null, null, null, null);
			while (mCursor.moveToNext()) {
				OfflineMapCity child = new OfflineMapCity();
				fillDate(mCursor, child);
				citys.add(child);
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
		return citys;
	}

	/**
	 * Columns are looked up by name on each call; _city_size is read as a long, the other numeric
	 * columns as ints.
	 */
	private void fillDate(Cursor mCursor, OfflineMapCity city) {
		city.setCityName(mCursor.getString(mCursor
				.getColumnIndex("_city_name")));
		city.setRatio(mCursor.getInt(mCursor
				.getColumnIndex("_ratio")));
		city.setSize(mCursor.getLong(mCursor
				.getColumnIndex("_city_size")));
		city.setCityID(mCursor.getInt(mCursor
				.getColumnIndex("_city_id")));
		city.setStatus(mCursor.getInt(mCursor
				.getColumnIndex("_status")));
	}
	
	/**
	 * 保存所有没下载的城市/省信息
	 * */
	public void saveUnDownloadedCitys(ArrayList<OfflineMapCity> citys) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// Only status-0 rows are replaced, so downloaded and downloading rows survive; list
			// entries with another status are skipped. Example: cities with statuses 0, 1, 0
			// insert two rows.
			db.delete("offline_map", "_status=0", null);
			for(OfflineMapCity city : citys) {
				ContentValues values = cityToContentValues(city);
				if (city.getStatus() == 0) {
					db.insert("offline_map", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	private ContentValues cityToContentValues(OfflineMapCity city) {
		ContentValues values = new ContentValues();
		values.put("_city_id", city.getCityID());
		values.put("_city_name", city.getCityName());
		values.put("_city_size", city.getSize());
		values.put("_status", city.getStatus());
		values.put("_ratio", city.getRatio());
		
		return values;
	}
}
