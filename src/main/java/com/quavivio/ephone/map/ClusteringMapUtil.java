/*
 * Builds the marker bitmaps for users and for clusters, and the grid cell size used for grouping.
 * Each pixel size comes from convertDip2Pixel, so results follow the display density of the given
 * Context. The marker builders paint a background drawable into a new bitmap of its intrinsic
 * size, then draw a scaled user picture or a count text over it. Those drawables must be
 * BitmapDrawable instances because of the cast.
 */
package com.quavivio.ephone.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.Projection;
import com.quavivio.ephone.R;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.LatLonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ClusteringMapUtil {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	public static ClusteringMapUtil INSTANCE;

	/**
	 * Diagonal threshold in inches used by getGridWidth.
	 */
	private final int SCREEN_SIZE = 4;

	private ClusteringMapUtil() {

	}

	public static ClusteringMapUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ClusteringMapUtil();
		}
		return INSTANCE;
	}

	public boolean isGMapAvailable() {
		boolean available;
		try {
			// Only checks that the class can be loaded; any Exception, including
			// ClassNotFoundException, gives false.
			Class.forName("com.google.android.maps.MapActivity");
			available = true;
		} catch (Exception e) {
			e.printStackTrace();
			available = false;
		}
		return available;
	}

	/**
	 * The context must be an Activity, or the cast throws. Example: 1280x800 pixels with xdpi =
	 * ydpi = 160 gives 1509.4 / 160 ≈ 9.43, which is at least SCREEN_SIZE, so cells are 160dp.
	 */
	public int getGridWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width_pixel = dm.widthPixels;
		int height_pixel = dm.heightPixels;
		double pixel_diagonal = Math.sqrt(Math.pow(width_pixel, 2) + Math.pow(height_pixel, 2));
		// The physical diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2). Dividing the pixel
		// diagonal by it gives pixels per inch along the diagonal, so the ratio below recovers the
		// inches.
		double dpi_diagonal = pixel_diagonal / Math.sqrt(Math.pow(width_pixel / dm.xdpi, 2) + Math.pow(height_pixel / dm.ydpi, 2));

		int gridWidth;
		// Screen diagonal in inches decides between big and small grid cells
		if ((pixel_diagonal / dpi_diagonal) >= SCREEN_SIZE) {
			gridWidth = (int) convertDip2Pixel(context, 160);
		} else {
			gridWidth = (int) convertDip2Pixel(context, 80);
		}
		return gridWidth;
	}

	public Bitmap createOriginalBitmap(Context context, boolean isGrey, boolean isFriend, Drawable drawable) {
		return createOriginalBitmap(context, isGrey, isFriend, null, drawable);
	}

	public Bitmap createOriginalBitmap(Context context, boolean isGrey, boolean isFriend, Bitmap head, Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Keeps an alpha channel unless the background reports itself opaque.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		int density = ((BitmapDrawable) drawable).getBitmap().getDensity();
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		bitmap.setDensity(density);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		Bitmap userPicBitmap;
		if (head != null) {
			userPicBitmap = head;
		} else {
			// Without a head picture, the bundled photo1 resource is used.
			userPicBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.photo1)).getBitmap();
		}
		int userPicWidth = userPicBitmap.getWidth();
		int userPicHeight = userPicBitmap.getHeight();
		float pixels = convertDip2Pixel(context, 2);
		float scaleWidth = userPicWidth / (width - 2 * pixels);
		float scaleHeight = userPicHeight / (height - 2 * pixels);
		// The larger ratio makes both sides fit inside the background less a border of pixels on
		// each side. For example, a 100x120 background with a 3px border leaves 94x114; a 188x114
		// picture gives ratios 2.0 and 1.0, so scale is 2 and the picture is drawn 94x57.
		float scale = Math.max(scaleWidth, scaleHeight);
		int sWidth = new BigDecimal(userPicWidth / scale).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		int sHeight = new BigDecimal(userPicHeight / scale).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(userPicBitmap, sWidth, sHeight, true);
		if (isGrey) {
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(cmcf);
			// Saturation 0 turns the picture grey; it is placed at the border offset from the
			// top-left corner, not centred.
			canvas.drawBitmap(scaleBitmap, pixels, pixels, paint);

		} else {
			canvas.drawBitmap(scaleBitmap, pixels, pixels, null);
		}
		if (isFriend) {
			Bitmap friendMarkBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.friend_mark)).getBitmap();
			// The friend badge is drawn unscaled at the same offset, over the picture.
			canvas.drawBitmap(friendMarkBitmap, pixels, pixels, null);
		}
		return bitmap;
	}

	public Drawable createClusteringBitmap(Context context, String total, Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		int density = ((BitmapDrawable) drawable).getBitmap().getDensity();
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		bitmap.setDensity(density);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(convertDip2Pixel(context, 30));
		paint.setTextAlign(Paint.Align.CENTER);
		// The y value is the text baseline, so the text sits above the vertical centre;
		// Paint.Align.CENTER centres it horizontally.
		canvas.drawText(total, width / 2, height / 2, paint);

		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public float convertDip2Pixel(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest whole pixel by adding 0.5 and truncating; density 1.5 and 80dp
		// give 120.5, stored as 120.
		float pixel = (int) (dip * scale + 0.5f);
		return pixel;
	}

	private GeoPoint getUserGeoPoint(User user) {
		// Degrees are scaled by 1E6 and truncated to integer micro-degrees, so 31.5 becomes
		// 31500000, before LatLonUtil.fromWgs84ToBaidu converts the point.
		return LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (user.latitude * 1E6), (int) (user.longitude * 1E6)));
	}

	private GeoPoint getGeoPointFromSetOfPoints(Projection projection, ArrayList<Point> setOfPoints) {
		int x = 0;
		int y = 0;
		for (Point p : setOfPoints) {
			x += p.x;
			y += p.y;
		}
		// The list must not be empty, since count is the divisor. Sums are int and the averages
		// truncate: (10,20) and (13,25) give (11,22), which is then mapped back to a geo point.
		int count = setOfPoints.size();
		return projection.fromPixels(x / count, y / count);
	}
}
