// Stand-in for the Baidu map SDK's MKSearch, written for this project: the map service's server can't be had, so it answers from stubs/mapdata.json.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MKSearch {
	static final int NOT_FOUND = 100;
	private static int pageCapacity = 10;
	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private int policy = 3;
	private List<MKPoiInfo> lastPois;

	public boolean init(BMapManager manager, MKSearchListener l) {
		listener = l;
		return manager != null && l != null;
	}

	public static void setPoiPageCapacity(int n) {
		if (n > 0) pageCapacity = n;
	}

	/** Answers later on the main thread; 0 means the request is under way. */
	private int post(Runnable r) {
		if (listener == null) return -1;
		main.post(r);
		return 0;
	}

	private static GeoPoint copy(GeoPoint g) {
		return new GeoPoint(g.getLatitudeE6(), g.getLongitudeE6());
	}

	private static MKAddrInfo addr(GeoPoint pt, String city, String district, String street) {
		MKAddrInfo a = new MKAddrInfo();
		a.geoPt = copy(pt);
		a.addressComponents = new MKGeocoderAddressComponent();
		a.addressComponents.city = city;
		a.addressComponents.district = district;
		a.addressComponents.street = street;
		a.strAddr = district == null ? city : MapData.PROVINCE + city + district + street;
		return a;
	}

	/** The nearest named place within 3 km gives the street address; otherwise the nearest city within 60 km. */
	public int reverseGeocode(GeoPoint pt) {
		if (pt == null) return -1;
		MapData.Place p = Collections.min(MapData.PLACES, Comparator.comparingDouble(x -> MapData.dist(x.pt, pt)));
		MapData.City c = Collections.min(MapData.CITIES, Comparator.comparingDouble(x -> MapData.dist(x.pt, pt)));
		MKAddrInfo r = MapData.dist(p.pt, pt) <= 3000 ? addr(pt, MapData.CITY, p.district, p.street)
				: MapData.dist(c.pt, pt) <= 60000 ? addr(pt, c.name, null, null) : null;
		return post(() -> listener.onGetAddrResult(r, r == null ? NOT_FOUND : 0));
	}

	private static MapData.Place place(String q) {
		MapData.Place hit = null;
		for (MapData.Place p : MapData.PLACES) {
			if (p.name.equals(q) || (p.district + p.street).equals(q)) return p;
			if (hit == null && (p.name.contains(q) || q.contains(p.name))) hit = p;
		}
		return hit;
	}

	/** Finds a city, else a place, by name. */
	public int geocode(String address, String city) {
		if (address == null || address.trim().isEmpty()) return -1;
		String q = address.trim();
		MKAddrInfo r = null;
		for (MapData.City c : MapData.CITIES) if (r == null && MapData.sameCity(c.name, q)) r = addr(c.pt, c.name, null, null);
		MapData.Place p = r == null ? place(q) : null;
		if (p != null) r = addr(p.pt, MapData.CITY, p.district, p.street);
		MKAddrInfo res = r;
		return post(() -> listener.onGetAddrResult(res, res == null ? NOT_FOUND : 0));
	}

	private static MKPoiInfo poi(MapData.Place p) {
		MKPoiInfo i = new MKPoiInfo();
		i.name = p.name;
		i.uid = "poi" + MapData.PLACES.indexOf(p);
		i.address = p.district + p.street;
		i.city = MapData.CITY;
		i.phoneNum = p.phone;
		i.pt = copy(p.pt);
		return i;
	}

	private static List<String> stops(MapData.Line l, int dir) {
		List<String> s = new ArrayList<>(l.stops);
		if (dir == 1) Collections.reverse(s);
		return s;
	}

	private static String title(MapData.Line l, List<String> s) {
		return l.name + "(" + s.get(0) + "-" + s.get(s.size() - 1) + ")";
	}

	private static MKPoiInfo stop(String name) {
		MKPoiInfo i = new MKPoiInfo();
		i.name = name;
		i.city = MapData.CITY;
		i.pt = copy(MapData.STOPS.get(name));
		return i;
	}

	/** Bus lines named key (or key+"路") in both directions, then places whose name holds key. */
	public int poiSearchInCity(String city, String key) {
		if (key == null || key.trim().isEmpty()) return -1;
		String k = key.trim();
		List<MKPoiInfo> all = new ArrayList<>();
		if (MapData.sameCity(city, MapData.CITY)) {
			for (MapData.Line l : MapData.LINES) {
				if (!l.name.equals(k) && !l.name.equals(k + "路")) continue;
				for (int d = 0; d < 2; d++) {
					List<String> s = stops(l, d);
					MKPoiInfo i = stop(s.get(0));
					i.name = title(l, s);
					i.uid = "line" + MapData.LINES.indexOf(l) + "_" + d;
					i.address = String.join(";", s);
					i.ePoiType = l.subway ? 4 : 2;
					all.add(i);
				}
			}
			for (MapData.Place p : MapData.PLACES) if (p.name.contains(k) || p.type.equals(k)) all.add(poi(p));
		}
		return page(all, 0);
	}

	/** Places of that name or kind within radius metres, nearest first. */
	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		if (key == null || center == null) return -1;
		List<MapData.Place> hits = new ArrayList<>();
		for (MapData.Place p : MapData.PLACES)
			if ((p.name.contains(key) || p.type.equals(key)) && MapData.dist(p.pt, center) <= radius) hits.add(p);
		hits.sort(Comparator.comparingDouble(p -> MapData.dist(p.pt, center)));
		List<MKPoiInfo> all = new ArrayList<>();
		for (MapData.Place p : hits) all.add(poi(p));
		return page(all, 0);
	}

	public int goToPoiPage(int index) {
		return lastPois == null ? -1 : page(lastPois, index);
	}

	private int page(List<MKPoiInfo> all, int index) {
		int pages = (all.size() + pageCapacity - 1) / pageCapacity;
		if (index < 0 || index > 0 && index >= pages) return -1;
		lastPois = all;
		MKPoiResult r = all.isEmpty() ? null
				: new MKPoiResult(new ArrayList<>(all.subList(index * pageCapacity, Math.min(all.size(), (index + 1) * pageCapacity))), pages, index);
		return post(() -> listener.onGetPoiResult(r, 0, r == null ? NOT_FOUND : 0));
	}

	/** The stations and path of the line direction a bus-line POI's uid names. */
	public int busLineSearch(String city, String uid) {
		Matcher m = Pattern.compile("line(\\d+)_([01])").matcher(uid == null ? "" : uid);
		MKBusLineResult r = null;
		if (MapData.sameCity(city, MapData.CITY) && m.matches() && Integer.parseInt(m.group(1)) < MapData.LINES.size()) {
			List<GeoPoint> pts = new ArrayList<>();
			List<MKStep> steps = new ArrayList<>();
			for (String s : stops(MapData.LINES.get(Integer.parseInt(m.group(1))), Integer.parseInt(m.group(2)))) {
				pts.add(copy(MapData.STOPS.get(s)));
				steps.add(new MKStep(s, copy(MapData.STOPS.get(s))));
			}
			r = new MKBusLineResult(new MKRoute(pts, steps));
		}
		MKBusLineResult res = r;
		return post(() -> listener.onGetBusDetailResult(res, res == null ? NOT_FOUND : 0));
	}

	/** 3 time first, 4 fewest transfers, 5 least walking, 6 no subway. */
	public int setTransitPolicy(int p) {
		if (p < 3 || p > 6) return -1;
		policy = p;
		return 0;
	}

	private static GeoPoint node(MKPlanNode n) {
		if (n == null || n.name == null || n.name.trim().isEmpty()) return null;
		MapData.Place p = place(n.name.trim());
		GeoPoint s = MapData.STOPS.get(n.name.trim());
		return p != null ? copy(p.pt) : s != null ? copy(s) : null;
	}

	private static int nearest(List<String> s, GeoPoint g) {
		int best = 0;
		for (int i = 1; i < s.size(); i++) if (MapData.dist(MapData.STOPS.get(s.get(i)), g) < MapData.dist(MapData.STOPS.get(s.get(best)), g)) best = i;
		return best;
	}

	/** Each leg is {direction, on index, off index}; walks join the ends so each step starts where the last one ended. */
	private static MKTransitRoutePlan plan(GeoPoint a, GeoPoint b, List<List<String>> dirs, List<MapData.Line> of, int[]... legs) {
		MKTransitRoutePlan p = new MKTransitRoutePlan(a, b);
		GeoPoint cur = a;
		for (int[] g : legs) {
			List<String> s = dirs.get(g[0]);
			List<GeoPoint> pts = new ArrayList<>();
			for (int k = g[1]; k <= g[2]; k++) pts.add(copy(MapData.STOPS.get(s.get(k))));
			p.walk(cur, pts.get(0));
			p.ride(new MKLine(title(of.get(g[0]), s), stop(s.get(g[1])), stop(s.get(g[2])), pts), of.get(g[0]).subway);
			cur = pts.get(pts.size() - 1);
		}
		p.walk(cur, b);
		return p;
	}

	/** Plans with one ride, or two with a change at a shared stop, or on foot when near; plans with a walk over 2 km or more than 1.5 times the quickest plan's time are left out. */
	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		GeoPoint a = node(start), b = node(end);
		List<MKTransitRoutePlan> found = new ArrayList<>();
		if (MapData.sameCity(city, MapData.CITY) && a != null && b != null && MapData.dist(a, b) > 0) {
			List<List<String>> dirs = new ArrayList<>();
			List<MapData.Line> of = new ArrayList<>();
			for (MapData.Line l : MapData.LINES) {
				if (policy == 6 && l.subway) continue;
				for (int d = 0; d < 2; d++) {
					dirs.add(stops(l, d));
					of.add(l);
				}
			}
			for (int i = 0; i < dirs.size(); i++) {
				List<String> s1 = dirs.get(i);
				int on = nearest(s1, a), off = nearest(s1, b);
				if (off > on) found.add(plan(a, b, dirs, of, new int[] {i, on, off}));
				for (int j = 0; j < dirs.size(); j++) {
					if (of.get(j) == of.get(i)) continue;
					List<String> s2 = dirs.get(j);
					int off2 = nearest(s2, b);
					for (int k = on + 1; k < s1.size(); k++) {
						int t = s2.indexOf(s1.get(k));
						if (t >= 0 && t < off2) found.add(plan(a, b, dirs, of, new int[] {i, on, k}, new int[] {j, t, off2}));
					}
				}
			}
			if (MapData.dist(a, b) <= 1500) found.add(plan(a, b, dirs, of));
		}
		found.removeIf(p -> p.routes.stream().anyMatch(r -> r.getDistance() > 2000));
		double best = found.stream().mapToDouble(p -> p.seconds).min().orElse(0);
		found.removeIf(p -> p.seconds > 1.5 * best);
		Comparator<MKTransitRoutePlan> by = Comparator.comparingDouble(p -> p.seconds);
		if (policy == 4) by = Comparator.<MKTransitRoutePlan>comparingInt(p -> p.lines.size()).thenComparing(by);
		if (policy == 5) by = Comparator.<MKTransitRoutePlan>comparingInt(p -> p.walked).thenComparing(by);
		found.sort(by);
		List<MKTransitRoutePlan> plans = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (MKTransitRoutePlan p : found)
			if (plans.size() < 5 && seen.add(p.lines.stream().map(MKLine::getTitle).collect(Collectors.joining("|")))) plans.add(p);
		MKTransitRouteResult r = plans.isEmpty() ? null : new MKTransitRouteResult(plans);
		return post(() -> listener.onGetTransitRouteResult(r, r == null ? NOT_FOUND : 0));
	}
}
