/*
 * Animates a view between two geographic points given in map coordinates. On each frame, both
 * points are projected to screen pixels with the map's current projection, so panning or zooming
 * during the animation is taken into account. The position is interpolated linearly. For example,
 * x from 100 to 300 at time 0.25 gives 150.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;

public final class TranslateAnimationEx extends Animation {
 private GeoPoint mToValue, mFromValue;
 private MapView mMapView;

 public TranslateAnimationEx(GeoPoint fromValue, GeoPoint toValue, MapView mapView) {
   super();
   this.mFromValue=fromValue;
   this.mToValue=toValue;
   this.mMapView=mapView;
 }

 @Override
  protected void applyTransformation(float interpolatedTime,
     Transformation t) {
   Projection projection= mMapView.getProjection();
   Point fromPoint,toPoint;
   fromPoint=projection.toPixels(mFromValue, null);
   toPoint=projection.toPixels(mToValue, null);
   int x=fromPoint.x;
   int y=fromPoint.y;
   if(fromPoint.x!=toPoint.x){
   x=(int)(fromPoint.x+(toPoint.x-fromPoint.x)*interpolatedTime);
   }
  if(fromPoint.y!=toPoint.y){
   y=(int)(fromPoint.y+(toPoint.y-fromPoint.y)*interpolatedTime);
  }
   Matrix matrix = t.getMatrix();
   // This sets an absolute pixel position from the origin, not an offset from the view's own
   // layout position.
   matrix.setTranslate(x, y);
   // Repaints the map so the moved view shows on this frame.
   mMapView.invalidate();
 }
}
