/*
 * Accumulates a track of path points, converting each from WGS84 to Baidu coordinates, and keeps
 * two forms of it: a Path in screen pixels for drawing and a bounding box in microdegrees. add and
 * addAll extend both using the projection at call time, while calculatePath rebuilds them from the
 * stored points under the current projection and records the visible map span. The Path holds
 * pixels, so it is stale after a pan or zoom until calculatePath runs.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.parse.IPathPoint;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class TripTrack {
    /**
     * Bounds are in microdegrees; add and calculatePath store the smallest latitude here and the
     * largest in bottom, so getBound yields a Rect with top <= bottom.
     */
    private int top;	// 北纬为正（单位：百万分之一）
	
	private int bottom;	// 南纬为负（同 top）
	
	private int left;	// 西经为负（同 top）
	
	private int right;	// 东经为正（同 top）
	
	private MapView mapView;
	private List<IPathPoint> subTrack;
	private Path mPath;
	private Rect mRect;
	private Rect mapRect;
	private Projection mProjection;
	
	public int getTripTrackSize(){
	    return subTrack.size();
	}
	
	public IPathPoint getPathPoint(int index){
	    return subTrack.get(index);
	}
	
	public TripTrack(MapView mapView) {
		this.mapView = mapView;
		subTrack= new ArrayList<IPathPoint>();
		mPath= new Path();
		mRect = new Rect();
		mapRect = new Rect();
		mProjection = mapView.getProjection();
	}
	
	/**
	 * Builds the visible area as center plus or minus half the span; e.g. center longitude
	 * 116000000 with span 20000 gives left 115990000 and right 116010000.
	 */
	private Rect getMapViewRect(MapView mapView){
		int w = mapView.getLongitudeSpan();
	    int h = mapView.getLatitudeSpan();
	    int cx = mapView.getMapCenter().getLongitudeE6();
	    int cy = mapView.getMapCenter().getLatitudeE6();
	    return new Rect(cx-w/2,cy-h/2,cx+w/2,cy+h/2);
	}
	
	public boolean add(IPathPoint iPathPoint){
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(iPathPoint.getLat(), iPathPoint.getLng());
		Point mPoint = mapView.getProjection().toPixels(mGeoPoint, null);
		// The first point starts a new subpath and seeds all four bounds; each later point draws a
		// segment from the previous one and only widens the bounds.
		if(subTrack.size()==0){
			mPath.reset();
			mPath.moveTo(mPoint.x, mPoint.y);
			top = mGeoPoint.getLatitudeE6();
			bottom = mGeoPoint.getLatitudeE6();
			left = mGeoPoint.getLongitudeE6();
			right = mGeoPoint.getLongitudeE6();
		}else{
			if(mGeoPoint.getLongitudeE6()>right)
				right = mGeoPoint.getLongitudeE6();
			if(mGeoPoint.getLongitudeE6()<left)
				left = mGeoPoint.getLongitudeE6();
			if(mGeoPoint.getLatitudeE6() > bottom)
				bottom = mGeoPoint.getLatitudeE6();
			if(mGeoPoint.getLatitudeE6()<top)
				top = mGeoPoint.getLatitudeE6();
			mPath.lineTo(mPoint.x, mPoint.y);
		}
		return subTrack.add(iPathPoint);
	}
	
	/**
	 * Returns false only for a null list; an empty list still returns true.
	 */
	public boolean addAll(ArrayList<IPathPoint> arrayList){
		if(arrayList!=null){
			for(IPathPoint iPathPoint: arrayList){
				add(iPathPoint);
			}
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Reuses one Rect, so a caller holding an earlier result sees it change on the next call.
	 */
	public Rect getBound(){
		mRect.set(left, top, right, bottom);
		return mRect;
	}
	
	/**
	 * Empty until calculatePath has run.
	 */
	public Rect getMapBound(){
		return mapRect;
	}
	
	public Path getPath(){
		return mPath;
	}

	/**
	 * 根据当前投影重新计算轨迹路径和边界
	 */
	public Path calculatePath(){
		mPath.reset();
		
		Projection mProjection = mapView.getProjection();
		
		for(int i=0;i<subTrack.size();i++){
			//得到轨迹点
			GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(subTrack.get(i).getLat(), subTrack.get(i).getLng());
			Point mPoint = mProjection.toPixels(mGeoPoint, null);
			if(i==0){
				// 起点
				mPath.moveTo(mPoint.x, mPoint.y);
				top = mGeoPoint.getLatitudeE6();
				bottom = mGeoPoint.getLatitudeE6();
				left = mGeoPoint.getLongitudeE6();
				right = mGeoPoint.getLongitudeE6();
			}
			else{
				// 中间点和终点
				mPath.lineTo(mPoint.x, mPoint.y);
				// 计算上下左右点位置
				if(mGeoPoint.getLongitudeE6()>right)
					right = mGeoPoint.getLongitudeE6();
				if(mGeoPoint.getLongitudeE6()<left)
					left = mGeoPoint.getLongitudeE6();
				if(mGeoPoint.getLatitudeE6() > bottom)
					bottom = mGeoPoint.getLatitudeE6();
				if(mGeoPoint.getLatitudeE6()<top)
					top = mGeoPoint.getLatitudeE6();
			}
		}
		
		mapRect = getMapViewRect(mapView);
		
		return mPath;
	}

}
