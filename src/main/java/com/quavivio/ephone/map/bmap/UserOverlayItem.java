/*
 * Marker item that carries the list of users at its point.
 */
package com.quavivio.ephone.map.bmap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.ephone.parse.User;

import java.util.List;

/*
 * OverlayItem是一个overlay的显示项
 */
public class UserOverlayItem extends OverlayItem {
	private List<User> users;
	
	public UserOverlayItem(List<User> users, GeoPoint point, String title, String snippet){
		super(point, title, snippet);
		this.setUsers(users);
	}
    public void updateGeoPoint(GeoPoint geoPoint){
        // Moves the item in place by copying coordinates into the inherited point; the given
        // GeoPoint itself is not kept.
        this.mPoint.setLatitudeE6(geoPoint.getLatitudeE6());
        this.mPoint.setLongitudeE6(geoPoint.getLongitudeE6());
    }
	public List<User> getUsers() {
		return users;
	}
	public void setUsers(List<User> users) {
		this.users = users;
	}

}
