/*
 * Shows user markers and one shared popup with the tapped user's address and location time. Items
 * live in a list that the base class reads through size and createItem after each populate;
 * tapping a marker moves the popup onto it, tapping the map hides it.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserLocationItemizedOverlay extends ItemizedOverlay<UserLocationOverlayItem> {
    
    private ArrayList<UserLocationOverlayItem> mOverlays = new ArrayList<UserLocationOverlayItem>();
    
    private MapView mapView;
    
    private TextView userAddressTv;
    private TextView userLocationTimeTv;
    private View userLocationPopView;

    public UserLocationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        this.mapView = mapView;
        // The popup must already be a child of mapView, since it is looked up there and later
        // repositioned with updateViewLayout.
        userLocationPopView = mapView.findViewById(R.id.user_location_pop_view);
        userAddressTv = (TextView) userLocationPopView.findViewById(R.id.userAddressTv);
        userLocationTimeTv = (TextView) userLocationPopView.findViewById(R.id.userLocationTimeTv);
    }

    public void addOverlay(UserLocationOverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected UserLocationOverlayItem createItem(int i) {
        return mOverlays.get(i);
        
    }

    @Override
    public int size() {
        return mOverlays.size();
    }
    
    /**
     * 点击标记时在其上方显示定位信息弹窗
     */
    @Override
    protected boolean onTap(int index) {
        UserLocationOverlayItem uloi = getItem(index);
    	this.setFocus(uloi);
        User user = uloi.getUser();


        // The tag records which item the popup belongs to.
        userLocationPopView.setTag(Integer.valueOf(index));
        MapView.LayoutParams geoLP = new MapView.LayoutParams(
            MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
            uloi.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);

        mapView.updateViewLayout(userLocationPopView, geoLP);

        // Fields are only set when present, so a user with no address or a zero time leaves the
        // text from the previous tap in place.
        if (user.address != null) {
            userAddressTv.setText(user.address);
        }
        if (user.location_time > 0) {
            // location_time is read as milliseconds since the epoch by Date.
            userLocationTimeTv.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(user.location_time)));
        }
        userLocationPopView.setVisibility(View.VISIBLE);
        
        return true;
    }
    
    /**
     * 点击地图时隐藏定位信息弹窗
     */
    @Override
    public boolean onTap(GeoPoint pt, MapView mapView){
    	// The popup is hidden before delegating, so if the base call dispatches to onTap(int) for
    	// a hit marker it is shown again there.
    	userLocationPopView.setVisibility(View.GONE);
        return super.onTap(pt, mapView);
    }

}
