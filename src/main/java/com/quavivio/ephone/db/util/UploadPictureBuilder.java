/*
 * Maps UploadPicture beans to and from database rows: deconstruct copies each bean field into
 * ContentValues keyed by the names in UploadPictureColumns, and build reads a Cursor row back into
 * a new bean. Both directions share that one set of column names, so a new field has to be added
 * to the interface, ALL_COLUMNS, deconstruct and build together or it will silently not
 * round-trip. build tolerates cursors that carry only some of the columns, which lets callers
 * query with narrower projections.
 */
package com.quavivio.ephone.db.util;

import static com.quavivio.ephone.db.util.UploadPictureBuilder.UploadPictureColumns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.ephone.bean.UploadPicture;

public class UploadPictureBuilder extends DatabaseBuilder<UploadPicture> {

	/**
	 * Inherits _ID and _COUNT from BaseColumns; the remaining constants are the column names used
	 * as ContentValues keys and cursor lookups.
	 */
	public interface UploadPictureColumns extends BaseColumns {
		static String _UID = "_uid";
		static String _SRC_MEDIA_FILE_PATH = "_srcMediaFilePath";
		static String _CAPTURE_TIME = "_captureTime";
		static String _MEDIA_FILE_PATH = "_mediaFilePath";
		static String _MEDIA_FILE_NAME = "_mediaFileName";
		static String _UPLOADED_LENGTH = "_uploadedLength";
		static String _FILE_SIZE = "_fileSize";
		static String _XOR = "_xor";
		static String _MAP_TYPE = "_mapType";
		static String _LOCATE_TYPE = "_locateType";
		static String _LONGITUDE = "_longitude";
		static String _LATITUDE = "_latitude";
		static String _CIS = "_cis";
		static String _PHOTO_TYPE = "_photoType";
		static String _PHOTO_TEXT = "_photoText";
		static String _SOURCE = "_source";
		static String _QID = "_qid";
		static String _WB_TYPE = "_wbType";

		/**
		 * Starts with _ID and then lists the eighteen named columns in declaration order, so it
		 * can serve as a full query projection.
		 */
		String[] ALL_COLUMNS = { _ID, _UID, _SRC_MEDIA_FILE_PATH,
				_CAPTURE_TIME, _MEDIA_FILE_PATH, _MEDIA_FILE_NAME,
				_UPLOADED_LENGTH, _FILE_SIZE, _XOR, _MAP_TYPE, _LOCATE_TYPE,
				_LONGITUDE, _LATITUDE, _CIS, _PHOTO_TYPE, _PHOTO_TEXT, _SOURCE, _QID, _WB_TYPE };
	}

	/**
	 * _ID is never put, so the row id is not taken from the bean when these values are inserted or
	 * used in an update.
	 */
	@Override
	public ContentValues deconstruct(UploadPicture object) {
		ContentValues values = new ContentValues();
		values.put(_UID, object.uid);
		values.put(_SRC_MEDIA_FILE_PATH, object.srcMediaFilePath);
		values.put(_CAPTURE_TIME, object.captureTime);
		values.put(_MEDIA_FILE_PATH, object.mediaFilePath);
		values.put(_MEDIA_FILE_NAME, object.mediaFileName);
		values.put(_UPLOADED_LENGTH, object.uploadedLength);
		values.put(_FILE_SIZE, object.fileSize);
		values.put(_XOR, object.xor);
		values.put(_MAP_TYPE, object.mapType);
		values.put(_LOCATE_TYPE, object.locateType);
		values.put(_LONGITUDE, object.longitude);
		values.put(_LATITUDE, object.latitude);
		values.put(_CIS, object.cis);
		values.put(_PHOTO_TYPE, object.photoType);
		values.put(_PHOTO_TEXT, object.photoText);
		values.put(_SOURCE, object.source);
		values.put(_QID, object.qid);
		values.put(_WB_TYPE, object.wbType);
		return values;
	}

	/**
	 * Returns a fresh bean per call and reads only the cursor's current row; the caller must have
	 * positioned the cursor first.
	 */
	@Override
	public UploadPicture build(Cursor cursor) {
		UploadPicture object = new UploadPicture();
		int columnIndex;

		// getColumnIndex returns -1 for a column absent from the projection, and the field is then
		// left as new UploadPicture() set it; for example, a query projecting only _uid and
		// _fileSize fills just those two fields.
		columnIndex = cursor.getColumnIndex(_UID);
		if (columnIndex != -1) {
			object.uid = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_SRC_MEDIA_FILE_PATH);
		if (columnIndex != -1) {
			object.srcMediaFilePath = cursor.getString(columnIndex);
		}

		// Read as a long, unlike the int counters below, so a time value above the int range
		// survives.
		columnIndex = cursor.getColumnIndex(_CAPTURE_TIME);
		if (columnIndex != -1) {
			object.captureTime = cursor.getLong(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_MEDIA_FILE_PATH);
		if (columnIndex != -1) {
			object.mediaFilePath = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_MEDIA_FILE_NAME);
		if (columnIndex != -1) {
			object.mediaFileName = cursor.getString(columnIndex);
		}
		columnIndex = cursor.getColumnIndex(_UPLOADED_LENGTH);
		if (columnIndex != -1) {
			object.uploadedLength = cursor.getInt(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_FILE_SIZE);
		if (columnIndex != -1) {
			object.fileSize = cursor.getInt(columnIndex);
		}
		columnIndex = cursor.getColumnIndex(_XOR);
		if (columnIndex != -1) {
			object.xor = cursor.getInt(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_MAP_TYPE);
		if (columnIndex != -1) {
			object.mapType = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(_LOCATE_TYPE);
		if (columnIndex != -1) {
			object.locateType = cursor.getInt(columnIndex);
		}

		// Coordinates are read as doubles, keeping their fractional part.
		columnIndex = cursor.getColumnIndex(_LONGITUDE);
		if (columnIndex != -1) {
			object.longitude = cursor.getDouble(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_LATITUDE);
		if (columnIndex != -1) {
			object.latitude = cursor.getDouble(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_CIS);
		if (columnIndex != -1) {
			object.cis = cursor.getString(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_PHOTO_TYPE);
		if (columnIndex != -1) {
			object.photoType = cursor.getInt(columnIndex);
		}
		columnIndex = cursor.getColumnIndex(_PHOTO_TEXT);
		if (columnIndex != -1) {
			object.photoText = cursor.getString(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_SOURCE);
		if (columnIndex != -1) {
			object.source = cursor.getInt(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_QID);
		if (columnIndex != -1) {
			object.qid = cursor.getInt(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(_WB_TYPE);
		if (columnIndex != -1) {
			object.wbType = cursor.getString(columnIndex);
		}
		return object;
	}

}
