/*
 * Keeps a copy of the latest user list and turns each user flagged to show on the map into one
 * marker item, merging a shared photo into the marker image with an online or offline variant. The
 * item list feeds the base class through size and createItem after populate; draw re-anchors every
 * marker before the base draw, and destroy empties both lists.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.quavivio.ephone.R;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.ImageUtil;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class UserOverlay extends ItemizedOverlay<UserOverlayItem> {
	
	private List<User> users = new ArrayList<User>();
	private List<UserOverlayItem> mGeoList = new ArrayList<UserOverlayItem>();
	private Drawable marker;
	private Context mContext;
	
	public UserOverlay(Drawable defaultMarker, Context context) {
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        mContext = context;
        marker = defaultMarker;
	}
	
	public void update(List<User> users){
		//更新用户位置标记
		if(users==null||users.size()<=0)
			return;
		
		this.users.clear();
		this.users.addAll(users);
        mGeoList.clear();
		for(int i=0;i<this.users.size();i++){
			User userItem = this.users.get(i);
			if(userItem.isShowOnMap){
				// Degrees are scaled to microdegrees and truncated; e.g. latitude 39.9 becomes
				// 39900000, then converted from WGS84 to Baidu coordinates.
				GeoPoint geo = new GeoPoint((int)(userItem.latitude*1E6), (int)(userItem.longitude*1E6));
	        	geo = LatLonUtil.fromWgs84ToBaidu(geo);
				ArrayList<User> list = new ArrayList<User>(1);
				list.add(userItem);
				// Title is always "1" since each item holds one user; the snippet is the user's
				// index in the full list, hidden users included.
				String title = String.valueOf(list.size());
				String snippet = String.valueOf(i);
				UserOverlayItem item = new UserOverlayItem(list, geo, title, snippet);
				if(userItem.online){
					Drawable photo = mContext.getResources().getDrawable(R.drawable.photo);
					Bitmap markerBitmap = ImageUtil.mergeMarkerAndHead(mContext.getResources(), this.marker, photo, false);
					Drawable draw = new BitmapDrawable(mContext.getResources(), markerBitmap);
					item.setMarker(draw);
				}else{
					Drawable photo = mContext.getResources().getDrawable(R.drawable.photo);
					// Offline users get the merge flag true and their drawable's state set through
					// setState(draw, 0).
					Bitmap markerBitmap = ImageUtil.mergeMarkerAndHead(mContext.getResources(), this.marker, photo, true);
					Drawable draw = new BitmapDrawable(mContext.getResources(), markerBitmap);
					item.setMarker(draw);
					UserOverlayItem.setState(draw, 0);
				}
				mGeoList.add(item);
			}
		}
		populate();
	}
	
	public void destroy(){
		if(users!=null) users.clear();
		if(mGeoList!=null) mGeoList.clear();
		System.gc();
	}
	
	
	@Override
	public void draw(Canvas canvas, MapView mapView,boolean shadow){
		// After destroy, or before the first non-empty update, nothing is drawn.
		if (users==null||users.size()==0) {
			return;
		}
		for(int i=0;i<mGeoList.size();i++){
			boundCenterBottom(mGeoList.get(i).getMarker(0));
		}
		
		super.draw(canvas, mapView, shadow);
	};

	@Override
	protected UserOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}
	
	@Override
	public int size() {
		return mGeoList.size();
	}
	
	@Override
	public boolean onTap(GeoPoint pt, MapView mapView){
		boolean taped = false;
		try{
			// Any exception from the base tap handling is swallowed and reported as not tapped.
			taped = super.onTap(pt, mapView);
		}catch(Exception e){
		}
		return taped;
	}
}
