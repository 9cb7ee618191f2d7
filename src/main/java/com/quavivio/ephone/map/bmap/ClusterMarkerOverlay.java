/*
 * Shows each user as a map marker on a Baidu itemized overlay, placed at the point returned by
 * LatLonUtil.fromWgs84ToBaidu for the user's latitude and longitude. Items are rebuilt only after
 * the map view's first global layout, which also sizes a grid of ClusterItem cells to the view in
 * GRID_WIDTH-pixel squares; setUsers before then only stores the list, and the layout callback
 * does the rebuild. Tapping an item whose user list has one entry opens UserTwitterActivity, and a
 * longer list zooms the map in. destroy clears the items, the users and the grid cells.
 */
package com.quavivio.ephone.map.bmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.UserTwitterActivity;
import com.quavivio.ephone.map.ClusteringMapUtil;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class ClusterMarkerOverlay extends ItemizedOverlay<UserOverlayItem> {
	public static final String TAG = "ClusterMarkerOverlay";
	/**
	 * Static, and reassigned by every constructor, so all instances share the width set by the
	 * most recently constructed overlay.
	 */
	private static double GRID_WIDTH = 160;
	private List<UserOverlayItem> mGeoList = new ArrayList<UserOverlayItem>();
	private Drawable mMarker;
	private Context mContext;
	private final List<User> users = new ArrayList<User>();
	private MapView mMapView;
	/**
	 * 一个网格聚合系统槽，缓存数据对象，可回收清空
	 */
	public static class ClusterItem {
		/**
		 * recyle empties values but keeps the same list object, so a cell can be refilled without
		 * a new allocation.
		 */
		private boolean isRecyle = true;
		public List<User> values = new ArrayList<User>();

		public ClusterItem() {
			isRecyle = true;
		}

		public boolean isRecyle() {
			return isRecyle;
		}

		public void recyle() {
			if (values != null) {
				values.clear();
			}
			isRecyle = true;
		}
	}

	/**
	 * 地图网格矩阵数组
	 * int x = (int) ( point.x / GRID_WIDTH );
	 * int y = (int) ( point.y / GRID_WIDTH );
	 */
	private int column = 0;
	/**
	 * Row and column stay 0 until the layout callback runs, so recyle loops over nothing before
	 * then.
	 */
	private int row = 0;
	private int mapWidth = 0;
	private int mapHeight = 0;
	private ClusterItem[][] grids;

	public ClusterMarkerOverlay(Drawable marker, MapView mapView, Context context) {
		super(boundCenterBottom(marker));
		GRID_WIDTH = ClusteringMapUtil.getInstance().getGridWidth(context);
		mMarker = marker;
		mMapView = mapView;
		ViewTreeObserver vto = mapView.getViewTreeObserver();
		if (vto.isAlive()) {
			// The listener removes itself, so the grid is sized once. GRID_WIDTH is a double, so
			// the division is not truncated: with a 500x800 view and a width of 160, ceil(3.125)
			// gives 4 columns and ceil(5.0) gives 5 rows, and grids is indexed [row][column].
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					isMapLayoutFinish = true;
					mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mapWidth = mMapView.getWidth();
					column = (int) Math.ceil(mapWidth / GRID_WIDTH);
					mapHeight = mMapView.getHeight();
					row = (int) Math.ceil(mapHeight / GRID_WIDTH);
					grids = new ClusterItem[row][column];
					Log.d(TAG, "row:" + row + " column:" + column);
					notifyDatasetChanged();
				}
			});
		}
		mContext = context;
		// Populating here, while mGeoList is still empty, gives the base overlay a size of 0.
		populate();
	}

	/**
	 * Set by the layout callback; until then notifyDatasetChanged does nothing.
	 */
	private boolean isMapLayoutFinish = false;

	@Override
	protected UserOverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * A null argument is ignored. The elements are copied into the internal list, so later changes
	 * to the caller's list have no effect.
	 */
	public void setUsers(List<User> users) {
		if (users != null) {
			this.users.clear();
			this.users.addAll(users);
			notifyDatasetChanged();
		}
	}

	/**
	 * Each item carries a one-element user list. populate must follow every change to mGeoList so
	 * the base overlay reads size and createItem again.
	 */
	public void notifyDatasetChanged() {
		try {
			if(isMapLayoutFinish) {
				mGeoList.clear();
				recyle();
				for (User user : users) {
					List<User> list = new ArrayList<User>(1);
					list.add(user);
					GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(user.latitude, user.longitude);
					UserOverlayItem item = new UserOverlayItem(list, mGeoPoint, "", "");
					item.setMarker(mMarker);
					mGeoList.add(item);
				}
				populate();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 根据地图的实时视图坐标与经纬度的换算
	 * 进行地图数据的网格聚合算法计算，加入网格槽缓存起来
	 *
	 * @param mapView
	 * @param user
	 */
	private void putToSuitableArea(MapView mapView, final User user) {
		Projection mProjection = mapView.getProjection();

		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(user.latitude,
				user.longitude);
		Point point = mProjection.toPixels(mGeoPoint, null);

		if (point.x < mapWidth && point.x > 0) {
			if (point.y > 0 && point.y < mapHeight) {
				// 控制范围内的数据进行抽析运算
				int x = (int) (point.x / GRID_WIDTH);
				int y = (int) (point.y / GRID_WIDTH);
				if (grids[y][x] == null) {
					grids[y][x] = new ClusterItem();
				}
				grids[y][x].values.add(user);
			}
		}
	}

	@Override
	public int size() {
		return mGeoList == null ? 0 : mGeoList.size();
	}
	
	public void recyle() {
		try {
			for (int i = 0; i < row; i++) {
				for (int j = 0; j < column; j++) {
					if (grids[i][j] != null) {
						grids[i][j].recyle();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			for (int i = 0; i < mGeoList.size(); i++) {
				// boundCenterBottom sets each marker's bounds so the marker's bottom centre sits
				// on the item's point.
				ClusterMarkerOverlay.boundCenterBottom(mGeoList.get(i).getMarker(0));
			}

			Paint pt = new Paint();
			pt.setColor(Color.RED);
			super.draw(canvas, mapView, shadow);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean onTap(int i) {
		boolean result = false;
		try {
			if (mGeoList.get(i).getUsers().size() == 1) {
				Intent intent = new Intent(mContext, UserTwitterActivity.class);
				intent.putExtra("com.quavivio.ephone.USER_TWITTER",
						User.toBeanUser(mGeoList.get(i).getUsers().get(0)));
				((Activity) mContext).startActivity(intent);
				super.setFocus(mGeoList.get(i));
				result = true;
			} else if (mGeoList.get(i).getUsers().size() > 1) {
				// A multi-user item is handled by zooming in one level instead of opening a
				// profile.
				mMapView.getController().zoomIn();
				super.setFocus(mGeoList.get(i));
				result = true;
			} else {
				result = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public void destroy() {
        if(mGeoList != null) {
            mGeoList.clear();
        }
        if(users != null) {
            users.clear();
        }
        recyle();
        grids = null;
    }
}
