// Stand-in for the Baidu map SDK's MKOfflineMap, written for this project: city packages listed in stubs/mapdata.json, fetched step by step into the app's files.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MKOfflineMap {
	private static final int STEPS = 20, STEP_MS = 300;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Set<Integer> running = new HashSet<>();
	private MKOfflineMapListener listener;
	private File dir;

	public boolean init(BMapManager manager, MKOfflineMapListener l) {
		if (manager == null) return false;
		listener = l;
		dir = new File(manager.context.getFilesDir(), "offlinemap");
		return dir.isDirectory() || dir.mkdirs();
	}

	private static MKOLSearchRecord record(MapData.City c) {
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = c.id;
		r.cityName = c.name;
		r.size = c.size;
		return r;
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> l = new ArrayList<>();
		for (MapData.City c : MapData.CITIES) if (c.hot) l.add(record(c));
		return l;
	}

	/** Cities whose name holds the query (with or without 市); null when none. */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		if (name == null || name.replaceAll("市$", "").trim().isEmpty()) return null;
		String q = name.replaceAll("市$", "").trim();
		ArrayList<MKOLSearchRecord> l = new ArrayList<>();
		for (MapData.City c : MapData.CITIES) if (c.name.contains(q)) l.add(record(c));
		return l.isEmpty() ? null : l;
	}

	private File file(int id, boolean done) {
		return new File(dir, id + (done ? ".dat" : ".part"));
	}

	/** Starts or resumes fetching a city's package; progress comes through onGetOfflineMapState(0, id). */
	public boolean start(int id) {
		MapData.City c = MapData.city(id);
		if (c == null || dir == null) return false;
		if (running.add(id)) main.post(() -> step(c));
		return true;
	}

	private void step(MapData.City c) {
		if (!running.contains(c.id)) return;
		File part = file(c.id, false), done = file(c.id, true);
		if (!done.exists()) {
			try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
				f.setLength(Math.min(c.size, f.length() + c.size / STEPS + 1));
			} catch (IOException e) {
				running.remove(c.id);
				return;
			}
			if (part.length() >= c.size) part.renameTo(done);
		}
		if (done.exists()) running.remove(c.id);
		else main.postDelayed(() -> step(c), STEP_MS);
		if (listener != null) listener.onGetOfflineMapState(0, c.id);
	}

	public boolean pause(int id) {
		return running.remove(id);
	}

	/** Drops the city's package, whole or partial. */
	public boolean remove(int id) {
		pause(id);
		return dir != null && (file(id, true).delete() | file(id, false).delete());
	}

	public MKOLUpdateElement getUpdateInfo(int id) {
		MapData.City c = MapData.city(id);
		if (c == null) return null;
		MKOLUpdateElement e = new MKOLUpdateElement();
		e.cityID = id;
		e.cityName = c.name;
		e.ratio = dir == null ? 0 : file(id, true).exists() ? 100 : (int) Math.min(99, file(id, false).length() * 100 / c.size);
		return e;
	}

	/** Counts the whole packages kept on disk. */
	public int scan() {
		String[] names = dir == null ? null : dir.list((d, n) -> n.endsWith(".dat"));
		return names == null ? 0 : names.length;
	}
}
