/*
 * Shows a map of nearby users and photos that are fetched through a bound service. onCreate binds
 * the ServiceAdapter, adds cluster, photo and own-location overlays, and centres the map on
 * EPhoneApp.currentLocation. Two Handler runnables each take the visible map corners, convert them
 * from Baidu coordinates to WGS84 and request users or photos. They run once serviceReady fires,
 * and again whenever onMapMoveFinish sees a zoom-out or a pan of more than 120 pixels. Results
 * come back through callback, which fills the overlays and recentres the map on the first location
 * update. The continue button opens login, and a successful login passes the loaded lists on to
 * MainActivity.
 */
package com.quavivio.ephone;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.map.bmap.ClusterMarkerOverlay;
import com.quavivio.ephone.map.bmap.MyLocationOverlay;
import com.quavivio.ephone.map.bmap.PhotoOverlay;
import com.quavivio.ephone.parse.Microblog;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.DatabaseHelper;
import com.quavivio.ephone.util.LatLonUtil;

import java.util.ArrayList;

public class NearbyActivity extends ExMapActivity implements
        View.OnClickListener, ServiceAdapter.ServiceAdapterCallback, MKMapViewListener {
    public static final String TAG = "NearbyActivity";

    /**
     * Static, so every instance of this activity shares it. initLayout assigns it, onDestroy
     * clears it, and the runnables, callbacks and listeners all dereference it.
     */
    static MapView mMapView = null;

    private ClusterMarkerOverlay mClusterMarkerOverlay;

    private MyLocationOverlay mLocationOverlay;
    private PhotoOverlay mPhotoOverlay;

    private Drawable peopleMarker;

    /**
     * Last user list received in callback (result type 1004); stays null until then. It is
     * forwarded to MainActivity after login.
     */
    private ArrayList<User> records;

    /**
     * Last photo list received in callback (result type 1014). Only a non-empty response replaces
     * what the overlay shows.
     */
    private ArrayList<Microblog> photos;

    private Button myPlaceBtn;

    private Button backBtn;

    private Button changeMapBtn;

    private ProgressBar progress;

    private Button continue_btn;

    private ServiceAdapter mServiceAdapter;

    /**
     * Previous location update. Null means no fix has arrived yet, and the first fix is the one
     * that recentres the map.
     */
    private Location lastUploadPlace;

    private boolean isCheck;

    /**
     * Starting zoom used by initLayout; onCreate later overrides it with 14.
     */
    private int zoomLevel = 17;

    private Handler mHandler = new Handler();

    private boolean isSatelliteMode = false;

    /**
     * Takes the visible bounds by projecting pixel (width, 0) as the top-right corner and (0,
     * height) as the bottom-left, then asks for users in that box. Any exception is printed and
     * swallowed, so a map that cannot be projected yet simply skips this request.
     */
    Runnable getNearbyUserTask = new Runnable() {
        @Override
        public void run() {
            try {
                GeoPoint topRight = mMapView.getProjection().fromPixels(
                        mMapView.getWidth(), 0);
                GeoPoint bottomLeft = mMapView.getProjection().fromPixels(0,
                        mMapView.getHeight());
                getNearByUser(LatLonUtil.fromBaiduToWgs84Maybe(topRight),
                        LatLonUtil.fromBaiduToWgs84Maybe(bottomLeft));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Computes the same bounds as getNearbyUserTask but requests photos.
     */
    Runnable getNearbyPhotosTask = new Runnable() {
        @Override
        public void run() {
            try {
                GeoPoint topRight = mMapView.getProjection().fromPixels(
                        mMapView.getWidth(), 0);
                GeoPoint bottomLeft = mMapView.getProjection().fromPixels(0,
                        mMapView.getHeight());
                getNearByPhotos(LatLonUtil.fromBaiduToWgs84Maybe(topRight),
                        LatLonUtil.fromBaiduToWgs84Maybe(bottomLeft));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The location is scaled to integer microdegrees, so latitude 31.2304 becomes 31230400, and
     * then shifted to Baidu coordinates before centring. onMapMoveFinish is called directly so
     * that programmatic recentring goes through the same reload check as a user pan.
     */
    private void showLocation(Location location) {
        Log.d(TAG, "showLocation location == null? " + (location == null));
        if (location != null) {
            GeoPoint gp = new GeoPoint((int) (location.getLatitude() * 1e6),
                    (int) (location.getLongitude() * 1e6));

            gp = LatLonUtil.fromWgs84ToBaidu(gp);
            mMapView.getController().animateTo(gp);
            mMapView.getController().setCenter(gp);
            onMapMoveFinish();
        } else {
            // A null location means no fix yet; a short toast is shown and the map is left where
            // it is.
            Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_near);
        isCheck = getIntent().getBooleanExtra(
                "com.quavivio.ephone.CHECK_VERSION_UPDATES", false);

        // Binding completes asynchronously, and serviceReady triggers the first fetch. Until then
        // the fetch methods do nothing because isServiceReady is false.
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();

        super.initMapActivity(EPhoneApp.mApp.getBMapMan());

        // Must run before showLocation, which uses the mMapView assigned here.
        initLayout();
        showLocation(EPhoneApp.currentLocation);
        photos = new ArrayList<Microblog>();
        mMapView.getController().setZoom(14);
        // Registers this activity so onMapMoveFinish is called after each pan or zoom.
        mMapView.regMapViewListener(EPhoneApp.mApp.getBMapMan(), this);
    }

    private void initLayout() {
        backBtn = (Button) findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        peopleMarker = getResources().getDrawable(R.drawable.people_marker);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setDoubleClickZooming(true);
        mMapView.setDrawOverlayWhenZooming(true);
        mMapView.getController().setZoom(zoomLevel);
        // records is still null at this point; the overlay receives real users later, in callback.
        mClusterMarkerOverlay = new ClusterMarkerOverlay(peopleMarker, mMapView,
                this);
        mClusterMarkerOverlay.setUsers(records);
        mMapView.getOverlays().add(mClusterMarkerOverlay);

        Drawable marker = getResources().getDrawable(R.drawable.photo_icon);
        // Gives the photo marker explicit bounds from its intrinsic size before it is handed to
        // PhotoOverlay.
        marker.setBounds(0, 0, marker.getIntrinsicWidth(),
                marker.getIntrinsicHeight());
        mPhotoOverlay = new PhotoOverlay(marker, mMapView, this);
        mMapView.getOverlays().add(mPhotoOverlay);

        mLocationOverlay = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mLocationOverlay);

        progress = (ProgressBar) findViewById(R.id.progress);
        continue_btn = (Button) findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        myPlaceBtn = (Button) findViewById(R.id.my_place_button);
        changeMapBtn = (Button) findViewById(R.id.change_map_button);
        myPlaceBtn.setOnClickListener(this);
        changeMapBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Overlays and lists are released and the service is unbound before super.onDestroy.
        if (mClusterMarkerOverlay != null) {
            mClusterMarkerOverlay.destroy();
        }
        if (mPhotoOverlay != null) {
            mPhotoOverlay.destroy();
            mPhotoOverlay = null;
        }
        mMapView.getOverlays().clear();
        mMapView = null;
        peopleMarker = null;
        if (records != null) {
            records.clear();
            records = null;
        }
        if (photos != null) {
            photos.clear();
            photos = null;
        }
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Converts microdegrees back to degrees, so 121473700 becomes 121.4737. It passes longitude
     * then latitude for the top-right corner, then for the bottom-left, then the fixed value 10.
     * Nothing is requested while the service is unbound.
     */
    private void getNearByUser(GeoPoint topRight, GeoPoint bottomLeft) {
        if (mServiceAdapter.isServiceReady()) {
            progress.setVisibility(View.VISIBLE);
            Log.d(TAG, "getNearBy()");
            mServiceAdapter.getNearbyUsers(
                    topRight.getLongitudeE6() / 1e6,
                    topRight.getLatitudeE6() / 1e6,
                    bottomLeft.getLongitudeE6() / 1e6,
                    bottomLeft.getLatitudeE6() / 1e6, 10);
        }
    }

    private void getNearByUser(Location location) {
        if (mServiceAdapter.isServiceReady()) {
            if (location != null) {
                progress.setVisibility(View.VISIBLE);
                Log.d(TAG, "getNearByUser()");
                mServiceAdapter.getNearbyUsers(location.getLatitude(),
                        location.getLongitude(), 3000, 10);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_map_button:
                // Toggles between satellite and normal map tiles on each click.
                isSatelliteMode = !isSatelliteMode;
                mMapView.setSatellite(isSatelliteMode);
                break;
            case R.id.my_place_button:
                showLocation(EPhoneApp.currentLocation);
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.continue_btn:
                // Request code 1002 is matched in onActivityResult.
                startActivityForResult(
                        new Intent(NearbyActivity.this, LoginActivity.class),
                        1002);
                break;
            case R.id.zoom_in_button:
                zoomIn();
                break;
            case R.id.zoom_out_button:
                zoomOut();
                break;
            default:
                break;
        }
    }

    private void zoomIn() {
        Log.d(TAG, "Zoom Level " + mMapView.getZoomLevel()
                + " max zoom level " + mMapView.getMaxZoomLevel());
        mMapView.getController().zoomIn();
    }

    private void zoomOut() {
        Log.d(TAG, "Zoom Level " + mMapView.getZoomLevel()
                + " max zoom level " + mMapView.getMaxZoomLevel());
        mMapView.getController().zoomOut();
    }

    /**
     * Dispatches on requestType: 1004 carries a user list, 1007 a Location, 1014 a photo list. The
     * spinner is hidden for both list responses. A null result is ignored.
     */
    @Override
    public void callback(int transactionId, Result result) {
        if (result != null) {
            switch (result.requestType) {
                case 1004:
                    progress.setVisibility(View.GONE);
                    if (result.obj != null) {
                        records = (ArrayList<User>) result.obj;
                        if (records != null || records.size() > 0) {
                            mClusterMarkerOverlay.setUsers(records);
                            mMapView.invalidate();
                            Log.v(TAG, "the size of records is " + records.size());
                        }
                    }
                    break;
                case 1007:
                    Location location = (Location) result.obj;
                    Log.v(TAG,
                            "Got New Location from provider:"
                                    + location.getProvider());
                    // Only the first fix recentres the map. That recentre uses
                    // EPhoneApp.currentLocation, not the Location that just arrived.
                    if (lastUploadPlace == null) {
                        Log.v(TAG, "It's first location");
                        lastUploadPlace = location;
                        showLocation(EPhoneApp.currentLocation);
                    }
                    // Redraws only when the new fix differs from the previous one according to
                    // LatLonUtil.isSamePoint.
                    if (!LatLonUtil.isSamePoint(lastUploadPlace, location)) {
                        mMapView.invalidate();
                    }
                    lastUploadPlace = location;
                    break;
                case 1014:
                    progress.setVisibility(View.GONE);
                    if (result.obj != null) {
                        photos = (ArrayList<Microblog>) result.obj;

                        // An empty or missing photo list keeps the photos the overlay already
                        // shows.
                        if (photos != null && photos.size() > 0) {
                            mPhotoOverlay.setPhotos(photos);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the login started with request 1002 forwards records and
        // photos (either may be null) to MainActivity and closes this screen.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(NearbyActivity.this, MainActivity.class);
                i.putExtra("com.quavivio.ephone.NEARBY_USERS_LIST", records);
                i.putExtra("com.quavivio.ephone.PHOTOS_LIST", photos);
                startActivity(i);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. The left button starts NothingActivity with CLEAR_TOP and a
        // CloseAll extra, then finishes; the right button only dismisses the dialog.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.exit_dialog);
        dialog.findViewById(R.id.dialog_left_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NearbyActivity.this,
                                NothingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("CloseAll", true);
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.findViewById(R.id.dialog_right_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Uses the same degree conversion and corner order as getNearByUser, with the fixed arguments
     * "P" and 15.
     */
    private void getNearByPhotos(GeoPoint topRight, GeoPoint bottomLeft) {
        if (mServiceAdapter.isServiceReady()) {
            progress.setVisibility(View.VISIBLE);
            Log.d(TAG, "getNearbyPhotos()");
            mServiceAdapter.getNearbyPhotos("P",
                    topRight.getLongitudeE6() / 1e6,
                    topRight.getLatitudeE6() / 1e6,
                    bottomLeft.getLongitudeE6() / 1e6,
                    bottomLeft.getLatitudeE6() / 1e6, 15);
        }
    }

    @Override
    public void onMapMoveFinish() {
        // Reload users and photos after zooming out or moving the center far enough
        boolean zoomOut = mMapView.getZoomLevel() < oldZoomLevel;
        // The centre counts as moved when either pixel offset exceeds 120. For example, an old
        // centre at (240, 400) and a new one at (240, 530) gives dy = 130, which triggers a
        // reload; both points are projected with the current projection.
        boolean centerMoved = false;
        GeoPoint newCenter = mMapView.getMapCenter();
        Projection projection = mMapView.getProjection();
        if (oldCenter != null && newCenter != null) {
            Point oldPx = projection.toPixels(oldCenter, null);
            Point newPx = projection.toPixels(newCenter, null);

            centerMoved = (Math.abs(oldPx.x - newPx.x) > 120 || Math
                    .abs(oldPx.y - newPx.y) > 120);
        }
        // This is equivalent to zoomOut || centerMoved. Removing pending runnables before
        // reposting with a 500 ms delay collapses quick successive moves into one pair of
        // requests.
        if (zoomOut || (!zoomOut && centerMoved)) {
            mHandler.removeCallbacks(getNearbyUserTask);
            mHandler.postDelayed(getNearbyUserTask, 500L);
            mHandler.removeCallbacks(getNearbyPhotosTask);
            mHandler.postDelayed(getNearbyPhotosTask, 500L);
        }
        // Saves the baseline for the next call, so every comparison is against the state after the
        // previous move.
        oldZoomLevel = mMapView.getZoomLevel();
        oldCenter = mMapView.getMapCenter();
    }

    /**
     * With 0 and null as the starting values, the first call (from showLocation in onCreate)
     * cannot trigger a reload and only records the baseline.
     */
    int oldZoomLevel = 0;
    GeoPoint oldCenter = null;

    /**
     * Loads friends of EPhoneApp.uid from the database, pushes them into the app-wide friend list
     * and closes the helper. It returns null when there is no uid.
     */
    private ArrayList<User> deserializeFriends() {
        ArrayList<User> storedUsers = null;
        if (EPhoneApp.uid != null) {
            DatabaseHelper dbhelper = DatabaseHelper.getDatabaseHelper(this);
            storedUsers = dbhelper.queryFriends(EPhoneApp.uid);
            EPhoneApp.updateFriendList(storedUsers);
            dbhelper.close();
        }
        return storedUsers;
    }

    /**
     * Posts both fetch runnables to mHandler so they run on the main thread, after the current
     * callback returns.
     */
    @Override
    public void serviceReady() {
        mHandler.post(getNearbyUserTask);
        mHandler.post(getNearbyPhotosTask);
    }
}
