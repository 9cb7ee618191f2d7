/*
 * Draws a recorded trip on a Baidu map and plays it back as a marker moving from point to point.
 * Points passed to addAll are appended to the shared history list and fed to the path overlay.
 * Points with a non-empty ttype also become tappable overlay items, and their positions in the
 * history list are kept in indexs. Each frame, draw paints the path, the items, the start and
 * optional end markers, and finally the current marker. The nested TripPlayer steps through the
 * history with handler messages, building one translate animation per segment, recentering the map
 * and pausing on typed points to show a popup, and reports preload, end and tap events to an
 * OnTripPlayListener.
 */
package com.quavivio.ephone.map.bmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.List;

public class TripHistoryOverlay4 extends ItemizedOverlay<OverlayItem> {
    private static final String TAG = "TripHistroyOverlay";
    /**
     * One drawable per marker type is shared by every item of that type, so its bounds decide
     * where all of them are drawn relative to their points.
     */
    private Drawable defaultMarker, startMarker, endMarker, currentMarker, photoMicroblogMarker,
            textMicroblogMarker, foodMicroblogMarker;
    private Paint mPaint;
    /**
     * Holds overlay items for typed points only, in the order they were added.
     */
    private List<TripPointOverlayItem> mGeoList;
    private GeoPoint mGeoPoint;
    private Point mPoint;
    private MapView mMapView;
    private PathOverlay mPathOverlay;
    private Context mContext;
    /**
     * Holds the positions in histroys of typed points in ascending order; the microblog jump
     * methods depend on that order.
     */
    private List<Integer> indexs;
    private TripPlayer player;
    /**
     * Stored as passed in, so addAll and destroy also change the caller's list.
     */
    private List<TripHistory> histroys;
    /**
     * Non-null while a segment is playing; draw then places the current marker through this
     * animation's transformation instead of at the player's index.
     */
    private Animation mAnimation;
    private OnTripPlayListener onTripPlayListener;
    private View mPopView = null;
    private TextView textContent;
    private AsynImageView photoSrc;
    private ImageFetcher fetcher;
    /**
     * Reused on every frame to receive the animation's matrix.
     */
    private Transformation mTransformation = new Transformation();
    private static final int MAX_SIZE = 50;
    /**
     * Milliseconds of animation per pixel of segment length at the current zoom.
     */
    private int SPEED = 5;
    /**
     * Only showEndMark sets this, and nothing in this class clears it.
     */
    private boolean showEndMarker = false;

    /**
     * super centers the default marker on its point. The other markers are first sized to their
     * intrinsic dimensions, because boundLeftBottom keeps only the current width and height. The
     * popup is added to the map hidden and with no geo position until showPopup places it.
     * populate runs here with an empty item list; items appear only through addAll.
     */
    public TripHistoryOverlay4(List<TripHistory> histroys, Drawable marker, MapView mapView,
            Context context) {
        super(boundCenter(marker));
        Resources res = context.getResources();

        mMapView = mapView;
        defaultMarker = marker;

        startMarker = res.getDrawable(R.drawable.trip_start);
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

        mPathOverlay = new PathOverlay(mapView);
        mContext = context;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFF0099CC);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);

        player = new TripPlayer();
        indexs = new ArrayList<Integer>();
        mGeoList = new ArrayList<TripPointOverlayItem>();

        this.histroys = histroys;

        mPopView =
                LayoutInflater.from(mContext).inflate(R.layout.popview, null);
        mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, null, Gravity.TOP | Gravity.LEFT));
        mPopView.setVisibility(View.GONE);

        fetcher = new ImageFetcher(mContext);

        photoSrc = (AsynImageView) mPopView.findViewById(R.id.photoSrc);
        textContent = (TextView) mPopView.findViewById(R.id.textContent);

        photoSrc.setImageCache(EPhoneApp.imageCache1);
        photoSrc.setFetcher(fetcher);
        photoSrc.setLoadingBitmap(R.drawable.explore_photo_placeholder);

        populate();
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public void setAnimation(Animation mAnimation) {
        this.mAnimation = mAnimation;
    }

    public TripPlayer getTripPlayer() {
        return player;
    }

    /**
     * Builds the animation for one segment between two WGS84 points, converted to Baidu
     * coordinates. The duration is the segment's distance converted to equator pixels at the
     * current zoom, times SPEED. A segment spanning 20 pixels lasts 100 ms, and one spanning 4
     * pixels lasts 20 ms, which the player treats as too short to animate. fillAfter holds the end
     * position until the player clears the animation.
     */
    private Animation generate(TripHistory from, TripHistory to) {
        Projection p = mMapView.getProjection();

        GeoPoint mGeoPointFrom = LatLonUtil.fromWgs84ToBaidu(from.lat, from.lng);
        Point pointFrom = p.toPixels(mGeoPointFrom, null);
        System.out.println("from x:" + pointFrom.x + " from y:" + pointFrom.y);

        GeoPoint mGeoPointTo = LatLonUtil.fromWgs84ToBaidu(to.lat, to.lng);
        Point pointTo = p.toPixels(mGeoPointTo, null);
        System.out.println("to x:" + pointTo.x + " to y:" + pointTo.y);

        TranslateAnimationEx animation =
                new TranslateAnimationEx(mGeoPointFrom, mGeoPointTo, mMapView);

        long duration =
                (long) (p.metersToEquatorPixels(LatLonUtil.getDistance(from.lng, from.lat, to.lng,
                        to.lat)) * SPEED);
        Log.d(TAG, "duration:" + duration);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Gives the drawable its intrinsic size at the origin; boundLeftBottom only shifts an existing
     * box, so this has to run first.
     */
    private void setBound(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Re-anchors the markers: the default one centered on its point, the others with their
     * bottom-left corner on it, so a 30x40 marker gets bounds (0,-40)-(30,0). Repeating it gives
     * the same bounds, since sizes never change.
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
     * Anchors the bubble's bottom center at the point, shows it, and makes a click report that
     * point through onTap; each call replaces the previous click listener.
     */
    private void showPopup(MapView mapView, View bubble, final TripHistory current) {
        GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(current.lat, current.lng);

        MapView.LayoutParams layoutParam =
                new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                        mGeoPoint, MapView.LayoutParams.BOTTOM_CENTER);

        mapView.updateViewLayout(bubble, layoutParam);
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
     * 添加到轨迹列表末尾
     * 
     * @param list
     */
    public void addAll(List<TripHistory> list) {
        if (list != null && list.size() > 0) {
            // indexes in indexs refer to positions in histroys
            int offset = histroys.size();
            histroys.addAll(list);
            for (int i = 0; i < list.size(); i++) {
                addToGeoList(list.get(i));
                mPathOverlay.add(list.get(i));

                // An offset of 10 with a 3-point list whose middle point is typed records index
                // 11; untyped points still extend the path but get no item.
                if (!CommonUtil.isEmptyString(list.get(i).ttype)) {
                    indexs.add(offset + i);
                }
            }
        }
        // populate rebuilds the items from size and createItem, and it runs even when nothing was
        // added; invalidate repaints with the new path.
        populate();
        mMapView.invalidate();
    }

    /**
     * Only points with a non-empty ttype become items. P gets the photo marker, S the text marker
     * and D the food marker; any other value gets no marker of its own.
     */
    private void addToGeoList(TripHistory tp) {
        GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(tp.lat, tp.lng);

        TripPointOverlayItem item =
                new TripPointOverlayItem(mMapView, tp, mGeoPoint, "", "");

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

    /**
     * Draws the start marker, and the end marker when enabled, with the bottom-left corner on the
     * point's pixel position. A point at (100,200) with a 30x40 marker gives bounds
     * (100,160)-(130,200). This needs a non-empty histroys, which draw checks first.
     */
    private void drawMarker(Canvas canvas, Projection projection) {
        int marginBottom = 0;
        int marginLeft = 0;
        Rect bound;
        if (showEndMarker) {
            TripHistory tripHistory = histroys.get(histroys.size() - 1);
            GeoPoint mGeoPoint =
                    LatLonUtil.fromWgs84ToBaidu(tripHistory.lat, tripHistory.lng);
            Point mPoint = projection.toPixels(mGeoPoint, null);
            marginLeft = mPoint.x;
            marginBottom = mPoint.y - endMarker.getIntrinsicHeight();

            bound = endMarker.getBounds();
            endMarker.setBounds(marginLeft, marginBottom, marginLeft + endMarker.getIntrinsicWidth(),
                    marginBottom + endMarker.getIntrinsicHeight());
            endMarker.draw(canvas);
            endMarker.setBounds(bound);
        }

        TripHistory tripHistory = histroys.get(0);
        GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(tripHistory.lat, tripHistory.lng);
        Point mPoint = projection.toPixels(mGeoPoint, null);
        marginLeft = mPoint.x;
        marginBottom = mPoint.y - startMarker.getIntrinsicHeight();

        bound = startMarker.getBounds();
        startMarker.setBounds(marginLeft, marginBottom,
                marginLeft + startMarker.getIntrinsicWidth(), marginBottom + startMarker.getIntrinsicHeight());
        startMarker.draw(canvas);
        startMarker.setBounds(bound);
    }

    /**
     * Draws the layers in this order: path, items, start and end markers, then the moving marker
     * on top. boundBottom runs every frame before the items because drawMarker and the
     * current-marker step set marker bounds. Any exception is printed, and the rest of that frame
     * is skipped.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            if (histroys != null && histroys.size() > 0) {
                Projection mProjection = mapView.getProjection();
                mPathOverlay.draw(canvas, mapView, shadow);
                boundBottom();
                super.draw(canvas, mapView, shadow);
                drawMarker(canvas, mProjection);

                if (currentMarker != null) {
                    int marginLeft, marginBottom;

                    // The saved count lets restoreToCount undo the animation matrix applied by
                    // concat.
                    final int sc = canvas.save();
                    Animation anim = getAnimation();
                    if (anim != null) {
                        // While animating, the marker keeps its centered bounds, and the matrix
                        // for the current time supplies the position.
                        anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                                mTransformation);
                        canvas.concat(mTransformation.getMatrix());
                        currentMarker.draw(canvas);
                    } else {
                        if (player.current() != -1) {
                            TripHistory current = histroys.get(player.current());
                            mGeoPoint = LatLonUtil.fromWgs84ToBaidu(current.lat, current.lng);
                            mPoint = mProjection.toPixels(mGeoPoint, null);

                            // Without an animation the marker is centered on the player's point: a
                            // 40x40 marker at (100,200) gets bounds (80,180)-(120,220). copyBounds
                            // returns a new Rect, so the earlier bounds can be put back
                            // afterwards.
                            marginLeft = mPoint.x - currentMarker.getIntrinsicWidth() / 2;
                            marginBottom = mPoint.y - currentMarker.getIntrinsicHeight() / 2;
                            Rect bound = currentMarker.copyBounds();
                            currentMarker.setBounds(marginLeft, marginBottom, marginLeft
                                    + currentMarker.getIntrinsicWidth(), marginBottom
                                    + currentMarker.getIntrinsicHeight());
                            currentMarker.draw(canvas);
                            currentMarker.setBounds(bound);
                        }
                    }
                    canvas.restoreToCount(sc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the current width and height and moves the box so its bottom-left corner is the
     * origin, which becomes the point's pixel position when drawn; null is returned as is.
     */
    private static Drawable boundLeftBottom(Drawable drawable) {
        if (drawable != null) {
            Rect bounds = drawable.getBounds();
            drawable.setBounds(0, -bounds.height(), bounds.width(), 0);
        }

        return drawable;
    }

    public Drawable getMarker() {
        return defaultMarker;
    }

    /**
     * Only the stored default changes; currentMarker keeps the drawable given at construction.
     */
    public void setMarker(Drawable mMarker) {
        this.defaultMarker = mMarker;
    }

    /**
     * i is a position in mGeoList, which holds only typed points, not a position in histroys.
     */
    @Override
    protected OverlayItem createItem(int i) {
        return mGeoList.get(i);
    }

    @Override
    public int size() {
        return mGeoList.size();
    }

    /**
     * Recenters and rezooms only when one end of the segment is out of view. The center is the
     * integer mean of the E6 coordinates, and the span is their absolute difference. Going from
     * latitude 39900000 to 39910000 gives center 39905000 and a latitude span of 10000.
     */
    private void adjustMap(TripHistory from, TripHistory to) {
        GeoPoint mGeoPointFrom = LatLonUtil.fromWgs84ToBaidu(from.lat, from.lng);
        GeoPoint mGeoPointTo = LatLonUtil.fromWgs84ToBaidu(to.lat, to.lng);

        MapController controller = mMapView.getController();

        // 只对可视区域外的进行调整
        if (!CommonUtil.isSeeable(mMapView, mGeoPointFrom)
                || !CommonUtil.isSeeable(mMapView, mGeoPointTo)) {
            GeoPoint center =
                    new GeoPoint(((mGeoPointFrom.getLatitudeE6() + mGeoPointTo.getLatitudeE6())) / 2,
                            ((mGeoPointFrom.getLongitudeE6() + mGeoPointTo.getLongitudeE6())) / 2);

            controller.zoomToSpan(Math.abs(mGeoPointFrom.getLatitudeE6()
                    - mGeoPointTo.getLatitudeE6()),
                    Math.abs(mGeoPointFrom.getLongitudeE6() - mGeoPointTo.getLongitudeE6()));
            controller.setCenter(center);
        }
    }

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
     * Clears the caller's history list as well as the items and path, then nulls the lists. Calls
     * that read those lists, including the player's, must not follow.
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
        if (mPathOverlay != null) {
            mPathOverlay.destroy();
        }
    }

    public OnTripPlayListener getOnTripPlayOverListener() {
        return onTripPlayListener;
    }

    public void setOnTripPlayOverListener(OnTripPlayListener onTripPlayOverListener) {
        this.onTripPlayListener = onTripPlayOverListener;
    }

    /**
     * Turns on the end marker at the last history point; there is no call to hide it again.
     */
    public void showEndMark() {
        showEndMarker = true;
    }

    /**
     * A cursor over histroys combined with the playback loop. current is the index of the point
     * the marker sits on; next and previous only peek, while the moveTo methods change current.
     */
    public class TripPlayer {
        private int current = 0;// current index of histroys

        private TripPlayer() {
            reset();
        }

        private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Each message 0 is one playback step starting at current.
                    case 0:
                        try {
                            // Hides any popup left from the previous stop.
                            mPopView.setVisibility(View.GONE);
                            // 如果不够了回调取新的数据
                            int currentIdx = player.current();
                            if (currentIdx != -1) {
                                // Preload fires only when current equals two thirds of total in
                                // integer arithmetic, for example index 20 of 30 points. It passes
                                // the last point so the listener can fetch what follows it; points
                                // added in the meantime move that threshold.
                                if (currentIdx == player.total() * 2 / 3) {
                                    if (onTripPlayListener != null) {
                                        onTripPlayListener.onPreLoad(currentIdx,
                                                histroys.get(player.last()));
                                    }
                                }

                                // At the last point, onOver is reported and no further message is
                                // sent, which ends playback.
                                if (currentIdx == player.last()) {
                                    // 播放完毕了
                                    if (onTripPlayListener != null) {
                                        onTripPlayListener.onOver(currentIdx,
                                                histroys.get(player.last()));
                                    }
                                } else {
                                    // current is not advanced here; it moves only once the marker
                                    // reaches nextIdx.
                                    final int nextIdx = player.next();
                                    if (nextIdx != -1) {
                                        adjustMap(histroys.get(currentIdx), histroys.get(nextIdx));
                                        setAnimation(generate(histroys.get(currentIdx),
                                                histroys.get(nextIdx)));

                                        // Segments under 30 ms, which is fewer than 6 pixels at
                                        // SPEED 5, jump straight to the next point without
                                        // animating.
                                        if (getAnimation().getDuration() < 30) {
                                            moveToNext();
                                            setAnimation(null);
                                            // A point without ttype continues at once; a typed
                                            // point shows its popup and holds for 4 seconds before
                                            // the next step.
                                            if (CommonUtil.isEmptyString(histroys.get(nextIdx).ttype)) {
                                                sendEmptyMessage(0);

                                            } else {
                                                movePopup(current, histroys.get(current));
                                                sendEmptyMessageDelayed(0, 4000);
                                            }
                                        } else {
                                            // Otherwise current advances only when the animation
                                            // ends, so draw keeps positioning the marker through
                                            // the animation until then.
                                            getAnimation().setAnimationListener(
                                                    new Animation.AnimationListener() {

                                                        @Override
                                                        public void onAnimationStart(
                                                                Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(
                                                                Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(
                                                                Animation animation) {
                                                            // current now equals nextIdx, so the popup shows the
                                                            // point just reached.
                                                            moveToNext();
                                                            setAnimation(null);

                                                            if (CommonUtil
                                                                    .isEmptyString(histroys
                                                                            .get(nextIdx).ttype)) {
                                                                sendEmptyMessage(0);
                                                            } else {
                                                                movePopup(current,
                                                                        histroys.get(current));
                                                                sendEmptyMessageDelayed(0, 4000);
                                                            }
                                                        }
                                                    });

                                            getAnimation().start();
                                        }

                                    }

                                    // Repaints so the new animation or marker position appears.
                                    mMapView.invalidate();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        /**
         * Zooms to level 18 and centers a fifth of the visible latitude span north of the point,
         * leaving room above it for the bubble; a span of 5000 E6 units moves the center 1000
         * north. An S point shows its text, and any other type shows the image at path, requested
         * through processURL with 320x240.
         */
        private void movePopup(int nextIdx, TripHistory trip) {
            GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(trip.lat, trip.lng);

            mMapView.getController().setZoom(18);
            int t = mMapView.getLatitudeSpan();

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
                photoSrc.loadImage(Microblog.processURL(histroys.get(nextIdx).path,
                        "320x240"));
            }
            showPopup(mMapView, mPopView, histroys.get(nextIdx));
        }

        /**
         * mHandler belongs to the looper of the thread that built the overlay. Playback begins
         * from the current index.
         */
        public void start() {
            // Double-tap zoom stays off until stop turns it back on.
            mMapView.setDoubleClickZooming(false);
            mHandler.sendEmptyMessage(0);
        }

        public void stop() {
            // Rewinds to the first point, so the next start replays from the beginning.
            reset();
            mMapView.setDoubleClickZooming(true);
            // 后续事件断掉
            mHandler.removeMessages(0);
        }

        public void pause() {
            // Cancels the running segment and drops queued steps; pause itself leaves current as
            // it is, and double-tap zoom stays off.
            if (getAnimation() != null) {
                getAnimation().cancel();
            }
            mHandler.removeMessages(0);
        }

        /**
         * 获得总个数
         * 
         * @return
         */
        public int total() {
            return histroys.size();
        }

        /**
         * 获得当前
         * 
         * @return
         */
        public int current() {
            // Returns -1 for an empty history, so callers can test before indexing.
            return histroys.size() > 0 ? current : -1;
        }

        /**
         * 重置为0
         */
        public void reset() {
            current = 0;
        }

        /**
         * 第一个
         * 
         * @return
         */
        public int first() {
            return histroys.size() > 0 ? 0 : -1;
        }

        /**
         * 最后一个
         * 
         * @return
         */
        public int last() {
            return histroys.size() > 0 ? histroys.size() - 1 : -1;
        }

        /**
         * 是否有下一个
         * 
         * @return
         */
        public boolean hasNext() {
            // True while current+1 is a valid index: with 5 points, current 3 has a next and
            // current 4 does not.
            return histroys.size() > current + 1 ? true : false;
        }

        /**
         * 是否有上一个
         * 
         * @return
         */
        public boolean hasPrevious() {
            return current > 0 ? true : false;
        }

        /**
         * 下一个
         * 
         * @return
         */
        public int next() {
            // Peeks at the following index without moving current.
            return hasNext() ? current + 1 : -1;
        }

        /**
         * 移动到下一个微博,playmode
         * 
         * @return
         */
        public int moveToNextMicroblog() {
            // Because indexs is ascending, the first entry above current is the nearest later
            // typed point. With indexs [3, 8, 15] and current 8, this moves to 15 and shows its
            // popup; -1 means current stays unchanged.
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
         * 移动到上一个微博,playmode
         * 
         * @return
         */
        public int moveToPreviousMicroblog() {
            // Scanning from the end finds the nearest earlier typed point: with indexs [3, 8, 15],
            // current 8 moves to 3.
            for (int i = indexs.size() - 1; i >= 0; i--) {
                if (indexs.get(i) < current) {
                    current = indexs.get(i);
                    movePopup(current, histroys.get(current));
                    return current;
                }
            }

            return -1;
        }

        /**
         * 是否有下一个微博
         * 
         * @return
         */
        public boolean hasNextMicroblog() {
            // Uses the same scan as moveToNextMicroblog without moving current.
            for (int i = 0; i < indexs.size(); i++) {
                if (indexs.get(i) > current)
                    return true;
            }

            return false;
        }

        /**
         * 是否有上一个微博
         * 
         * @return
         */
        public boolean hasPreviousMicroblog() {
            // Uses the same scan as moveToPreviousMicroblog without moving current.
            for (int i = indexs.size() - 1; i >= 0; i--) {
                if (indexs.get(i) < current)
                    return true;
            }

            return false;
        }

        /**
         * 移动到下一个,playmode
         */
        public int moveToNext() {
            int c;
            // At the last point, onOver receives current and its point, and -1 is returned with
            // current unchanged.
            if (hasNext()) {
                c = ++current;
            } else {
                if (onTripPlayListener != null && current() != -1) {
                    onTripPlayListener.onOver(current, histroys.get(current));
                }

                c = -1;
            }

            return c;
        }

        /**
         * 上一个
         */
        public int previous() {
            // Peeks at the preceding index without moving current.
            return hasPrevious() ? current - 1 : -1;
        }

        /**
         * 移动到当前的前一点,playmode
         */
        public int moveToPrevious() {
            // At the first point current stays at 0 and -1 is returned.
            int c = -1;
            if (hasPrevious()) {
                c = --current;
            }
            return c;
        }
    }

    /**
     * An overlay item that keeps its trip point for tap reporting and lets an image worker read
     * and replace its marker; refresh repaints the map so a replaced marker appears.
     */
    public static class TripPointOverlayItem extends OverlayItem implements
            ImageWorker.ImageWorkerAttachable {

        private TripHistory mTripPoint;
        private MapView mapView;

        public TripPointOverlayItem(MapView mapView, TripHistory tripPoint, GeoPoint geoPoint,
                                String title, String snippet) {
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
     * 事件处理类
     */
    public interface OnTripPlayListener {

        /**
         * Called during playback when current reaches two thirds of the total, with the last
         * point.
         */
        public void onPreLoad(int current, TripHistory tripPoint);

        /**
         * Called when playback reaches the last point, from the handler step or from moveToNext.
         */
        public void onOver(int current, TripHistory tripPoint);

        /**
         * Called with the trip point of a tapped item or a clicked popup.
         */
        public void onTap(TripHistory trip);
    }
}
