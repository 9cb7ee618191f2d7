/*
 * Draws a recorded trip on a Baidu MapView and plays it back. A polyline joins every history
 * point, item markers show the start point and each point with a non-empty type code, and a moving
 * marker is animated from point to point. TripPlayer holds the current index into histroys. Each
 * message 0 sent to mHandler performs one step: it may re-frame the map, builds a timed animation
 * to the next point and, when that animation ends, advances the index. For typed points it shows
 * the popup and waits 4 seconds before the next step. draw reads the running animation every frame
 * to place the marker, and OnTripPlayListener receives preload, end-of-trip and tap callbacks.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.TripHistory;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.util.CommonUtil;
import com.quavivio.ephone.util.ImageFetcher;
import com.quavivio.ephone.util.ImageWorker;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.widget.AsynImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TripHistoryOverlay3 extends ItemizedOverlay<OverlayItem> {

	/**
	 * Items the overlay shows, read through createItem and size. Typed points come first in
	 * history order, then the start item, then any end item added by addEnd. populate must run
	 * after each change.
	 */
	public LinkedList<TripPointOverlayItem> mGeoList = new LinkedList<TripPointOverlayItem>();
	private Drawable defaultMarker;
	private Drawable startMarker;
	private Drawable endMarker;
	private Drawable photoMicroblogMarker;
	private Drawable textMicroblogMarker;
	private Drawable foodMicroblogMarker;
	private TripPlayer player;
	private Paint mPaint;
	/**
	 * Same list object the caller passed in, so destroy empties the caller's list too.
	 */
	public List<TripHistory> histroys;
	/**
	 * Positions in histroys of points with a non-empty ttype, in ascending order because update
	 * appends them while scanning forward.
	 */
	public List<Integer> indexs;
	/**
	 * Scratch values reused by draw for each projected point.
	 */
	private Point mPoint;
	private GeoPoint mGeoPoint;
	private Drawable currentMarker;
	private Path mPath;
	private MapView mMapView;
	/**
	 * Reused each frame to receive the animation's matrix at the current time.
	 */
	private Transformation mTransformation = new Transformation();
	private Animation mAnimation;

	public Animation getAnimation() {
		return mAnimation;
	}

	public void setAnimation(Animation mAnimation) {
		this.mAnimation = mAnimation;
	}

	public TripPlayer getTripPlayer() {
		return player;
	}

	private static final String TAG = "TripHistroyOverlay";
	/**
	 * Milliseconds of animation per pixel of on-screen distance, as used in generate.
	 */
	private int SPEED = 5;
	private Context mContext;
	private View mPopView = null;

    private AsynImageView photoSrc;
	private TextView textContent;

	private OnTripPlayListener onTripPlayListener;
	private ImageFetcher fetcher;

	public TripHistoryOverlay3(List<TripHistory> histroys, Drawable marker, MapView mapView,
			Context context) {
		// The passed marker becomes the overlay's default drawable, centered on its point;
		// currentMarker shares this same object.
		super(boundCenter(marker));
		Resources res = context.getResources();
		mMapView = mapView;
		defaultMarker = marker;
		startMarker = res.getDrawable(R.drawable.trip_start);
		// Bounds must have the intrinsic size before boundBottom runs, because boundLeftBottom
		// reuses the current width and height.
		setBound(startMarker);
		endMarker = res.getDrawable(R.drawable.trip_end);
		setBound(endMarker);
		photoMicroblogMarker = res.getDrawable(R.drawable.trip_photo);
		setBound(photoMicroblogMarker);
		textMicroblogMarker = res.getDrawable(R.drawable.trip_blog);
		setBound(textMicroblogMarker);
		foodMicroblogMarker = res.getDrawable(R.drawable.trip_food);
		setBound(foodMicroblogMarker);
		currentMarker = defaultMarker;
		boundBottom();
		mContext = context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xff0099cc);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6);
		mPath = new Path();

		player = new TripPlayer();

		this.histroys = histroys;
		indexs = new ArrayList<Integer>();

		// One popup view is created and attached to the map here, hidden, and then moved and
		// reused for every typed point.
		mPopView = LayoutInflater.from(mContext).inflate(R.layout.popview,
				null);
		mMapView.addView(
				mPopView,
				new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, null,
						Gravity.TOP | Gravity.LEFT));

		mPopView.setVisibility(View.GONE);

		fetcher = new ImageFetcher(mContext);
		
        photoSrc = (AsynImageView) mPopView
                .findViewById(R.id.photoSrc);
        
		textContent = (TextView) mPopView.findViewById(R.id.textContent);

        photoSrc.setImageCache(EPhoneApp.imageCache1);
        photoSrc.setFetcher(fetcher);
        photoSrc.setLoadingBitmap(R.drawable.explore_photo_placeholder);

		update();
	}

	/**
	 * Builds the animation that carries the moving marker from one point to the next, with a
	 * length proportional to the on-screen distance. For example, if 100 m covers 40 pixels at the
	 * current zoom, the duration is 40 × 5 = 200 ms.
	 */
	private Animation generate(TripHistory from, TripHistory to) {
		Projection p = mMapView.getProjection();
		final GeoPoint mGeoPointFrom = LatLonUtil.fromWgs84ToBaidu(from.lat, from.lng);
		final Point pointFrom = p.toPixels(mGeoPointFrom, null);

		System.out.println("from x:" + pointFrom.x + " from y:" + pointFrom.y);

		final GeoPoint mGeoPointTo = LatLonUtil.fromWgs84ToBaidu(to.lat, to.lng);
		Point pointTo = p.toPixels(mGeoPointTo, null);

		System.out.println("to x:" + pointTo.x + " to y:" + pointTo.y);

		TranslateAnimationEx animation = null;
		animation = new TranslateAnimationEx(mGeoPointFrom, mGeoPointTo, mMapView);
		// metersToEquatorPixels depends on the current zoom, so the same leg plays faster when
		// zoomed out.
		long duration = (long) (p.metersToEquatorPixels(LatLonUtil.getDistance(
				from.lng, from.lat, to.lng, to.lat)) * SPEED);
		Log.d(TAG, "duration:" + duration);
		animation.setDuration(duration);
		// Keeps the final transformation after the animation ends, so the marker stays at the
		// destination until the next frame replaces it.
		animation.setFillAfter(true);

		return animation;
	}

	private void setBound(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
	}

	/**
	 * Can be called repeatedly, as draw does on every frame: boundLeftBottom rebuilds bounds from
	 * the current width and height, so the result does not drift. The start, end and type markers
	 * get their bottom-left corner on the point.
	 */
	private void boundBottom() {
		boundCenter(defaultMarker);
		boundLeftBottom(startMarker);
		boundLeftBottom(endMarker);
		boundLeftBottom(textMicroblogMarker);
		boundLeftBottom(photoMicroblogMarker);
		boundLeftBottom(foodMicroblogMarker);
	}

	/**
	 * Anchors the bubble at the point with bottom-center gravity, so it sits above the point. A
	 * tap on it is forwarded to the listener with that point.
	 */
	private void showPopup(MapView mapView, final View bubble,
			final TripHistory current) {
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(current.lat, current.lng);
		mapView.updateViewLayout(bubble, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				mGeoPoint, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		bubble.setVisibility(View.VISIBLE);

		bubble.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onTripPlayListener != null) {
					onTripPlayListener.onTap(current);
				}
			}
		});
	}

	/**
	 * Rebuilds the items from histroys. Points with an empty ttype get no item, and a start item
	 * is appended last. With an empty or null list, nothing is rebuilt, but populate still runs.
	 */
	public void update() {
		if (histroys != null && histroys.size() > 0) {

			mGeoList.clear();
			for (int i = 0; i < histroys.size(); i++) {
				addToGeoList(histroys.get(i));
				if (!CommonUtil.isEmptyString(histroys.get(i).ttype)) {
					indexs.add(i);
				}
			}

			TripHistory first = histroys.get(0);

			// A fresh TripHistory copying only the first point's coordinates, so tapping the start
			// marker reports a point without type or content.
			TripHistory start = new TripHistory();
			start.lat = first.lat;
			start.lng = first.lng;
			GeoPoint mGeoPoint = LatLonUtil
					.fromWgs84ToBaidu(start.lat, start.lng);
			TripPointOverlayItem item = new TripPointOverlayItem(mMapView,
					start, mGeoPoint, "", "");
			item.setMarker(startMarker);
			mGeoList.add(item);
		}

		populate();

		mMapView.invalidate();
	}

	/**
	 * Appends an end marker after the start item and repopulates; the map is not invalidated here.
	 */
	public void addEnd(TripHistory tp) {
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(tp.lat, tp.lng);
		TripPointOverlayItem item = new TripPointOverlayItem(mMapView, tp,
				mGeoPoint, "", "");
		item.setMarker(endMarker);
		mGeoList.add(item);

		populate();
	}

	/**
	 * Only typed points become items. A type other than P, S or D still gets an item but no marker
	 * of its own.
	 */
	private void addToGeoList(TripHistory tp) {
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(tp.lat, tp.lng);
		TripPointOverlayItem item = new TripPointOverlayItem(mMapView, tp,
				mGeoPoint, "", "");

		if (!CommonUtil.isEmptyString(tp.ttype)) {
			if ("P".equals(tp.ttype)) {
				item.setMarker(photoMicroblogMarker);
			} else if ("S".equals(tp.ttype)) {
				item.setMarker(textMicroblogMarker);
			} else if ("D".equals(tp.ttype)) {
				item.setMarker(foodMicroblogMarker);
			}
			mGeoList.add(item);
		}
	}

	private Rect lastRect = null;
	private boolean trackRedraw = false;

	/**
	 * Visible area in microdegrees, centered on the map center. For example, center longitude
	 * 116000000 with span 20000 gives left 115990000 and right 116010000. draw uses it only to
	 * detect a pan or zoom.
	 */
	Rect getMapViewRect(MapView mapView) {
		int w = mapView.getLongitudeSpan();
		int h = mapView.getLatitudeSpan();
		int cx = mapView.getMapCenter().getLongitudeE6();
		int cy = mapView.getMapCenter().getLatitudeE6();
		return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {

			if (histroys != null && histroys.size() > 0) {
				Projection mProjection = mapView.getProjection();
				final Rect viewRect = getMapViewRect(mapView);
				int firstIdx = player.first();
				TripHistory first = histroys.get(firstIdx);
				// The loop runs from index 1 because the first point is the moveTo.
				if (!viewRect.equals(lastRect) || trackRedraw) {// 判断当前页面的区域跟上一次画布果不是不一样了就重新绘图，否则就不重新画了
					mPath.reset();
					mGeoPoint = LatLonUtil.fromWgs84ToBaidu(first.lat,
							first.lng);
					mPoint = mProjection.toPixels(mGeoPoint, null);
					mPath.moveTo(mPoint.x, mPoint.y);
					for (int i = 1; i < player.total(); i++) {
						mGeoPoint = LatLonUtil.fromWgs84ToBaidu(
								histroys.get(i).lat, histroys.get(i).lng);
						mPoint = mProjection.toPixels(mGeoPoint, null);
						mPath.lineTo(mPoint.x, mPoint.y);
					}
				}
				lastRect = getMapViewRect(mapView);
				canvas.drawPath(mPath, mPaint);
				
				// Bounds are re-applied before the items are drawn, since the default marker's
				// bounds can be changed below.
				boundBottom();
				super.draw(canvas, mapView, shadow);
				if (currentMarker != null) {
					int sc = canvas.save();
					Animation anim = getAnimation();
					// While an animation is set, the marker keeps its centered bounds and the
					// animation's matrix moves it across the canvas.
					if (anim != null) {
						anim.getTransformation(
								AnimationUtils.currentAnimationTimeMillis(),
								mTransformation);
						canvas.concat(mTransformation.getMatrix());
						currentMarker.draw(canvas);
					} else if (player.current() != -1) {
						TripHistory current = histroys.get(player.current());
						mGeoPoint = LatLonUtil.fromWgs84ToBaidu(current.lat, current.lng);
						mPoint = mProjection.toPixels(mGeoPoint, null);
						int left = mPoint.x
								- currentMarker.getIntrinsicWidth() / 2 ;
						int top = mPoint.y
								- currentMarker.getIntrinsicHeight() / 2 ;

						Rect rect = currentMarker.copyBounds();
						currentMarker.setBounds(left, top, left
								+ currentMarker.getIntrinsicWidth(), top
								+ currentMarker.getIntrinsicHeight());
						currentMarker.draw(canvas);
						currentMarker.setBounds(rect);
					}
					// Undoes the animation matrix so later overlays draw untransformed.
					canvas.restoreToCount(sc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets bounds to (0, -h, w, 0) so the bottom-left corner lands on the item's point. For
	 * example, a 30×40 drawable gets bounds (0, -40, 30, 0).
	 */
	private static Drawable boundLeftBottom(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		final Rect rect = drawable.getBounds();
		drawable.setBounds(0, -rect.height(), rect.width(), 0);

		return drawable;
	}

	public Drawable getMarker() {
		return defaultMarker;
	}

	public void setMarker(Drawable mMarker) {
		this.defaultMarker = mMarker;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

	/**
	 * Message 0 is one playback step. Every step first hides the popup, then either finishes at
	 * the last index or animates toward the next one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					mPopView.setVisibility(View.GONE);
					int currentIdx = player.current();
					if (currentIdx != -1) {
						// Integer math: with 10 points, preload fires when index 6 is reached.
						if (currentIdx == player.total()* 2 / 3 && onTripPlayListener != null) {
							onTripPlayListener.onPreLoad(currentIdx, histroys.get(player.last()));
						}
						
						if (currentIdx == player.last()) {
							if (onTripPlayListener != null) {
								onTripPlayListener.onOver(currentIdx, histroys.get(player.last()));
							}
						} else {
							int nextIdx = player.next();
							if (nextIdx != -1) {
								adjustMap(histroys.get(currentIdx), histroys.get(nextIdx));
								setAnimation(generate(histroys.get(currentIdx), histroys.get(nextIdx)));

								// Legs shorter than 50 ms (under 10 pixels at SPEED 5) skip the
								// animation and advance immediately.
								if (getAnimation().getDuration() < 50) {
									player.moveToNext();
									setAnimation(null);
									// An untyped point continues at once. A typed point shows its
									// popup, and the next step is delayed 4 seconds so it can be
									// read.
									if (CommonUtil.isEmptyString(histroys.get(nextIdx).ttype)) {
										sendEmptyMessage(0);
									} else {
										movePopup(player.current(),  histroys.get(player.current()));
										sendEmptyMessageDelayed(0, 4000);
									}
									mMapView.invalidate();
								} else {

								getAnimation().setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										player.moveToNext();
										setAnimation(null);
										if (CommonUtil.isEmptyString(histroys.get(nextIdx).ttype)) {
											sendEmptyMessage(0);
										} else {
											movePopup(player.current(),  histroys.get(player.current()));
											sendEmptyMessageDelayed(0, 4000);
										}
									}
								});
								getAnimation().start();
							}
							}

							mMapView.invalidate();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Zooms to level 18 and centers near the point before filling the popup. Type S shows the text
	 * content; any other type loads the point's image at 320x240 into the image view, with a
	 * placeholder until it loads.
	 */
	private void movePopup(int nextIdx, TripHistory trip) {
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(trip.lat, trip.lng);
		mMapView.getController().setZoom(18);
		int t = mMapView.getLatitudeSpan();
		// shift the center north so the popup above the point stays in view
		mGeoPoint.setLatitudeE6(mGeoPoint.getLatitudeE6() + t / 5);
		mMapView.getController().setCenter(mGeoPoint);
		
		if ("S".equals(histroys.get(nextIdx).ttype)) {
			photoSrc.setVisibility(View.GONE);
			textContent.setVisibility(View.VISIBLE);
			textContent.setText(trip.content);
		} else {
			photoSrc.setVisibility(View.VISIBLE);
			textContent.setVisibility(View.GONE);
			photoSrc.setLoadingBitmap(R.drawable.explore_photo_placeholder);
			photoSrc.loadImage(Microblog.processURL(histroys.get(nextIdx).path, "320x240"));
		}
		showPopup(mMapView, mPopView, histroys.get(nextIdx));
	}

	/**
	 * Cursor over histroys. Accessors return -1 when the list is empty or no move is possible, and
	 * current stays between 0 and the last index.
	 */
	public class TripPlayer {

		private int current = 0;

		private TripPlayer() {
			reset();
		}

		/**
		 * sendEmptyMessage only queues the step. Playback begins from the current index.
		 */
		public void start() {
			trackRedraw = false;
			mMapView.setDoubleClickZooming(false);
			mHandler.sendEmptyMessage(0);

		}

		/**
		 * Unlike pause, stop rewinds to index 0 and re-enables the double-click zoom that start
		 * turned off.
		 */
		public void stop() {
			if (getAnimation() != null){
				getAnimation().cancel(); 
			}
			reset();
			mMapView.setDoubleClickZooming(true);
			mHandler.removeMessages(0);
		}

		/**
		 * Keeps current, so a later start resumes from the same point. Removing queued messages
		 * stops both the immediate and the delayed steps.
		 */
		public void pause() {
			if (getAnimation() != null){
				getAnimation().cancel(); 
			}
			mHandler.removeMessages(0);
		}

		public int total() {
			return histroys.size();
		}

		public int current() {
			return histroys.size() > 0 ? current : -1;
		}

		public void reset() {
			current = 0;
		}

		public int first() {
			return histroys.size() > 0 ? 0 : -1;
		}

		public int last() {
			return histroys.size() > 0 ? histroys.size() - 1 : -1;
		}

		/**
		 * For example, with 5 points and current 3, this is true; with current 4, it is false.
		 */
		public boolean hasNext() {
			return histroys.size() > current + 1;
		}

		public boolean hasPrevious() {
			return current - 1 >= 0;
		}

		public int next() {
			return hasNext() ? current + 1 : -1;
		}

		/**
		 * Jumps to the first typed index after current and shows its popup. Returns -1 and leaves
		 * current unchanged if there is none.
		 */
		public int moveToNextMicroblog() {
			for (int i = 0; i < indexs.size(); i++) {
				if (indexs.get(i) > current) {
					current = indexs.get(i);
					movePopup(current, histroys.get(current));
					return current;
				}
			}
			return -1;
		}

		/**
		 * Scans from the end to find the nearest typed index before current.
		 */
		public int moveToPreviousMicroblog() {
			for (int i = indexs.size() - 1; i >= 0; i--) {
				if (indexs.get(i) < current) {
					current = indexs.get(i);
					movePopup(current, histroys.get(current));
					return current;
				}
			}
			return -1;
		}

		public boolean hasNextMicroblog() {
			for (int i = 0; i < indexs.size(); i++) {
				if (indexs.get(i) > current) {
					return true;
				}
			}
			return false;
		}

		public boolean hasPreviousMicroblog() {
			for (int i = indexs.size() - 1; i >= 0; i--) {
				if (indexs.get(i) < current) {
					return true;
				}
			}
			return false;
		}

		/**
		 * At the last index, this reports the end of the trip to the listener instead of moving.
		 */
		public int moveToNext() {
			if (hasNext()) {
				return ++current;
			} else {
				if (onTripPlayListener != null && current() != -1) {
					onTripPlayListener.onOver(current,
							histroys.get(current));
				}
				return -1;
			}
		}

		public int previous() {
			return hasPrevious() ? current - 1 : -1;
		}

		public int moveToPrevious() {
			if (hasPrevious()) {
				return --current;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Map item that carries its TripHistory so a tap can report it. As an ImageWorkerAttachable,
	 * an image loader can replace its marker and trigger a map redraw.
	 */
	public static class TripPointOverlayItem extends OverlayItem implements
			ImageWorker.ImageWorkerAttachable {

		private TripHistory mTripPoint;
		private MapView mapView;

		public TripPointOverlayItem(MapView mapView, TripHistory tripPoint,
				GeoPoint geoPoint, String title, String snippet) {
			super(geoPoint, title, snippet);
			setTripPoint(tripPoint);
			this.mapView = mapView;
		}

		public TripHistory getTripPoint() {
			return mTripPoint;
		}

		public void setTripPoint(TripHistory mTripPoint) {
			this.mTripPoint = mTripPoint;
		}

		@Override
		public Drawable getAttachableDrawable() {
			// Asks OverlayItem for the marker for state 0, the plain state.
			return getMarker(0);
		}

		@Override
		public void setAttachableDrawable(Drawable drawable) {
			setMarker(drawable);
		}

		@Override
		public void refresh() {
			mapView.invalidate();
		}

	}

	/**
	 * Re-frames the map only when either endpoint is off-screen. It zooms to span both points and
	 * centers on their midpoint; for example, latitudes 39900000 and 39910000 give center 39905000
	 * and span 10000.
	 */
	private void adjustMap(TripHistory from, TripHistory to) {
		GeoPoint mGeoPointFrom = LatLonUtil.fromWgs84ToBaidu(from.lat, from.lng);
		GeoPoint mGeoPointTo = LatLonUtil.fromWgs84ToBaidu(to.lat, to.lng);

		MapController controller = mMapView.getController();
		if (!CommonUtil.isSeeable(mMapView, mGeoPointFrom)
				|| !CommonUtil.isSeeable(mMapView, mGeoPointTo)) {
			int centerLat = (mGeoPointFrom.getLatitudeE6() + mGeoPointTo
					.getLatitudeE6()) / 2;
			int centerLon = (mGeoPointFrom.getLongitudeE6() + mGeoPointTo
					.getLongitudeE6()) / 2;
			GeoPoint center = new GeoPoint(centerLat, centerLon);

			controller.zoomToSpan(
					Math.abs(mGeoPointFrom.getLatitudeE6()
							- mGeoPointTo.getLatitudeE6()),
					Math.abs(mGeoPointFrom.getLongitudeE6()
							- mGeoPointTo.getLongitudeE6()));
			controller.setCenter(center);
		}
	}

	/**
	 * Index i follows mGeoList order. If a listener is set, it handles every tap and the tap
	 * counts as consumed.
	 */
	@Override
	protected boolean onTap(int i) {
		TripPointOverlayItem clicked = mGeoList.get(i);
		boolean result = false;
		if (onTripPlayListener != null) {
			onTripPlayListener.onTap(clicked.getTripPoint());
			result = true;
		} else {
			result = super.onTap(i);
		}

		return result;
	}

	/**
	 * Both lists are emptied and dropped; update and draw skip work once histroys is null.
	 */
	public void destroy() {
		if (mGeoList != null) {
			mGeoList.clear();
			mGeoList = null;
		}
		if (histroys != null) {
			histroys.clear();
			histroys = null;
		}
	}

	public OnTripPlayListener getOnTripPlayOverListener() {
		return onTripPlayListener;
	}

	public void setOnTripPlayOverListener(OnTripPlayListener onTripPlayOverListener) {
		this.onTripPlayListener = onTripPlayOverListener;
	}

	/**
	 * onOver is called at the last point, onPreLoad at about two thirds of the trip, and onTap for
	 * an item or popup tap.
	 */
	public static interface OnTripPlayListener {
		public void onOver(int idx, TripHistory trip);
		
		public void onPreLoad(int idx, TripHistory trip);

		public void onTap(TripHistory trip);

	}

}
