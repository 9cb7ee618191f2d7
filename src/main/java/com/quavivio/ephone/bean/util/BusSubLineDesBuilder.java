/*
 * Maps a JSON description of a bus sub-line onto a new BusSubLineDes, one guarded read per key, so
 * a null or absent key simply leaves its field unset. Key names match the field names one for one,
 * and the value types are fixed by the getter used.
 */
package com.quavivio.ephone.bean.util;

import com.quavivio.ephone.bean.BusSubLineDes;

import org.json.JSONException;
import org.json.JSONObject;

public class BusSubLineDesBuilder extends JSONBuilder<BusSubLineDes> {

	@Override
	public BusSubLineDes build(JSONObject json) throws JSONException {
		BusSubLineDes dessubline = new BusSubLineDes();
		if (!json.isNull("city_code")) {
			dessubline.city_code = json.getString("city_code");
		}
		if (!json.isNull("bus_company")) {
			dessubline.bus_company = json.getString("bus_company");
		}
		if (!json.isNull("master_id")) {
			// master_id, sublineid and direction are read with getInt; a value that cannot be read
			// as a number throws JSONException and the partly filled object is discarded.
			dessubline.master_id = json.getInt("master_id");
		}
		if (!json.isNull("sublineid")) {
			dessubline.sublineid = json.getInt("sublineid");
		}
		if (!json.isNull("line_name")) {
			dessubline.line_name = json.getString("line_name");
		}
		if (!json.isNull("begin_time")) {
			// begin_time and end_time stay as the raw strings; no time parsing happens here.
			dessubline.begin_time = json.getString("begin_time");
		}
		if (!json.isNull("end_time")) {
			dessubline.end_time = json.getString("end_time");
		}
		if (!json.isNull("direction")) {
			dessubline.direction = json.getInt("direction");
		}
		if (!json.isNull("start_station")) {
			dessubline.start_station = json.getString("start_station");
		}
		if (!json.isNull("end_station")) {
			dessubline.end_station = json.getString("end_station");
		}
		if (!json.isNull("price")) {
			// price is the only floating-point value in this object, read with getDouble.
			dessubline.price = json.getDouble("price");
		}
		if (!json.isNull("description")) {
			dessubline.description = json.getString("description");
		}
		if (!json.isNull("remark")) {
			dessubline.remark = json.getString("remark");
		}
		return dessubline;		
	}

}
