/*
 * A MapView that reports zoom changes: after each draw pass it compares the current zoom level
 * with the last level seen and, when they differ, records the new level and passes it to the
 * registered OnMapZoomListener.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.baidu.mapapi.MapView;
import com.quavivio.ephone.map.OnMapZoomListener;

public class ClusteringBMapView extends MapView {
    private OnMapZoomListener onMapZoomListener;
    /**
     * Starts at -1, so the first draw always reports the current level.
     */
    private int oldZoomLevel = -1;

    public ClusteringBMapView(Context context) {
        super(context);
    }

    public ClusteringBMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClusteringBMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The zoom check runs after the children have been drawn, so it sees the level used for
        // this frame.
        super.dispatchDraw(canvas);
        try {
            if(getZoomLevel() != oldZoomLevel) {
                oldZoomLevel = getZoomLevel();
                if(onMapZoomListener != null) {
                    onMapZoomListener.onZoomLevelChanged(oldZoomLevel);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnMapZoomListener(OnMapZoomListener onMapZoomListener) {
        this.onMapZoomListener = onMapZoomListener;
    }
}
