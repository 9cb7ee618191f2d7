/*
 * Draws a travelled route on the map as a chain of short segments. add splits incoming points into
 * TripTrack chunks of at most SIZE points, and each new chunk starts with the last point of the
 * previous one so the line stays joined. On each draw, drawPath compares the visible E6 rectangle
 * with the one from the last frame and only strokes the tracks whose bounds meet it. Tracks are
 * rebuilt with calculatePath, except when the map has not moved and the track's getMapBound still
 * matches the view, in which case getPath is drawn.
 */
package com.quavivio.ephone.map.bmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.ephone.parse.IPathPoint;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay extends Overlay {
	private MapView mMapView;
	/**
	 * Visible E6 rectangle from the previous drawPath call; null until the first draw, so the
	 * first frame always recomputes.
	 */
	private Rect lastViewRect;

	/**
	 * Ordered route chunks; only the one at currentSubTrackIdx receives new points.
	 */
	private List<TripTrack> subTracks;

    public Rect getLastViewRect() {
		return lastViewRect;
	}

	public void setLastViewRect(Rect lastViewRect) {
		this.lastViewRect = lastViewRect;
	}

	public List<TripTrack> getSubTracks() {
		return subTracks;
	}

	public void setSubTracks(List<TripTrack> subTracks) {
		this.subTracks = subTracks;
	}

	// 记录当前绘制的数组索引
	private int currentSubTrackIdx = 0;

	public int getCurrentSubTrackIdx() {
		return currentSubTrackIdx;
	}

	public void setCurrentSubTrackIdx(int currentSubTrackIdx) {
		this.currentSubTrackIdx = currentSubTrackIdx;
	}

	// fixme 这个数值需要多方面考虑，一个是需要考虑速度，另外一个是性能
	private static final int SIZE = 20;
	private Paint mPaint;


	/**
	 * Starts with one empty track so that add always finds a track at index 0.
	 */
	public PathOverlay(MapView mapView) {
		super();
		mMapView = mapView;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xFF0099CC);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6);

		subTracks = new ArrayList<TripTrack>();
		subTracks.add(new TripTrack(mMapView));
	}

	/**
	 * A full track is left as is, and the new point opens the next track. For example, with SIZE
	 * 20, the 21st point creates track 1 holding point 20 and point 21.
	 */
	public void add(IPathPoint point) {
		TripTrack track = subTracks.get(currentSubTrackIdx);
		int size = track.getTripTrackSize();

		if (size < SIZE) {
			track.add(point);
		} else {
			subTracks.add(new TripTrack(mMapView));
			currentSubTrackIdx++;
			int count = track.getTripTrackSize();

			// 接线上一段路程最后一个点
			if (count > 1) {
				// The copied end point joins the new chunk to the previous one, so no gap is drawn
				// between them.
				subTracks.get(currentSubTrackIdx).add(
						track.getPathPoint(count - 1));
			}
			subTracks.get(currentSubTrackIdx).add(point);
		}
	}

	public void addAll(List<IPathPoint> points) {
		for (IPathPoint point : points) {
			add(point);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (subTracks != null && subTracks.size() > 0) {
			drawPath(canvas);
		}
	}

	/**
	 * Returns the visible map area in E6 coordinates.
	 */
	public Rect getMapViewRect() {
		int w = mMapView.getLongitudeSpan();
		int h = mMapView.getLatitudeSpan();
		int x = mMapView.getMapCenter().getLongitudeE6();
		int y = mMapView.getMapCenter().getLatitudeE6();
		// Center longitude 116000000 with span 2000000 gives left 115000000 and right 117000000;
		// latitude works the same way for top and bottom.
		Rect rect = new Rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
		return rect;
	}
	
	/**
	 * After this, subTracks is null, and draw skips drawing because of its null check.
	 */
	public void destroy() {
		if (subTracks != null) {
			subTracks.clear();
			subTracks = null;
		}
	}

	/**
	 * Tracks whose bounds miss the view are not stroked at all.
	 */
	private void drawPath(Canvas canvas) {
		Rect mapRect = getMapViewRect();
		// 如果是地图移动了，那么屏幕上看到的画面肯定也需要重新来过
		if (!mapRect.equals(lastViewRect)) {
			for (TripTrack track : subTracks) {
				// 在范围内的线段进行计算
				if (Rect.intersects(mapRect, track.getBound())) {
					Path path = track.calculatePath();
					canvas.drawPath(path, mPaint);
				}
			}
		} else {
			// 如果地图没有位移，那么利用缓存即可
			for (TripTrack track : subTracks) {
				if (Rect.intersects(mapRect, track.getBound())) {
					// The view is unchanged and equals the rectangle the track last used, so its
					// stored path is still valid for these screen positions.
					if (mapRect.equals(track.getMapBound())) {
						Path path = track.getPath();
						canvas.drawPath(path, mPaint);
					} else {
						Path path = track.calculatePath();
						canvas.drawPath(path, mPaint);
					}
				}
			}
		}

		// The view is saved after drawing, so the next frame can tell whether the map moved.
		lastViewRect = getMapViewRect();
	}
}
