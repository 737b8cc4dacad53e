/*
 * Keeps analytics records in a list that mirrors a JSON file in the app's files directory, and
 * rewrites that file after each change while holding the object's lock. init must run first: until
 * it sets the file and the ids, records live only in memory. QueueRecord stamps each record with
 * the current ids and can start a flush. Flushes run one after another on a single background
 * thread; each takes a snapshot of the queue, POSTs it, and removes only that snapshot after a 2xx
 * answer.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of analytics records. It is kept in the app's files, so it survives a restart, and is
 * uploaded as a JSON array to the collector named by the "collectorUrl" field of the bootstrap data
 * cached under CordovaAnalytics.BOOTSTRAP_DATA_KEY. Without that address the records stay queued;
 * records are dropped only once the collector accepted them (a 2xx answer).
 */
public class AnalyticsDataStorage {
	private static final String TAG = "AnalyticsDataStorage";
	private static final String QUEUE_FILE_NAME = "analytics_queue.json";
	static final String COLLECTOR_URL_KEY = "collectorUrl";

	// One upload at a time, off the main thread.
	private final ExecutorService m_uploader = Executors.newSingleThreadExecutor();
	/**
	 * Records in the order they were queued; guarded by this, and saved to the file after each
	 * change.
	 */
	private final List<JSONObject> m_queue = new ArrayList<>();
	private File m_queueFile = null;
	private String m_uuid;
	private String m_accountID;
	/**
	 * Starts empty rather than null, so records queued before setSubAppID still carry a subApp
	 * key, with the value "".
	 */
	private String m_subAppID = "";
	private String m_channel;
	private String m_site;

	/**
	 * Loads the records that an earlier run left queued.
	 */
	public synchronized void init(Context ctx, String uuid, String account, String channel, String site) {
		m_queueFile = new File(ctx.getFilesDir(), QUEUE_FILE_NAME);
		m_uuid = uuid;
		m_accountID = account;
		m_channel = channel;
		m_site = site;
		// Cleared before reloading so a second init does not hold each record twice, since every
		// record queued earlier was already saved to the file.
		m_queue.clear();
		if (m_queueFile.exists()) {
			try {
				// If the file is corrupt, the error is logged and the records read so far are
				// kept; the next save overwrites the file.
				JSONArray stored = new JSONArray(new String(readAll(new FileInputStream(m_queueFile)), StandardCharsets.UTF_8));
				for (int i = 0; i < stored.length(); i++) {
					m_queue.add(stored.getJSONObject(i));
				}
			} catch (IOException | JSONException e) {
				Log.w(TAG, "queued records could not be read: " + e.getMessage());
			}
		}
	}

	public synchronized void setSubAppID(String subAppID) {
		m_subAppID = subAppID;
	}

	public synchronized void setAccountID(String accountID) {
		m_accountID = accountID;
	}

	public void QueueRecord(Context ctx, String name) {
		QueueRecord(ctx, name, null, 0);
	}

	public void QueueRecord(Context ctx, String name, Map<String, String> info) {
		QueueRecord(ctx, name, info, 0);
	}

	/**
	 * sendNow 1 flushes the queue at once; any other value leaves the record for the next flush.
	 */
	public void QueueRecord(Context ctx, String name, Map<String, String> info, int sendNow) {
		synchronized (this) {
			JSONObject record = new JSONObject();
			try {
				record.put("name", name);
				// Seconds since the epoch: 1000500 ms becomes 1000.
				record.put("time", System.currentTimeMillis() / 1000);
				// org.json drops a key whose value is null, so before init these ids are missing
				// from the record.
				record.put("uuid", m_uuid);
				record.put("account", m_accountID);
				record.put("subApp", m_subAppID);
				record.put("channel", m_channel);
				record.put("site", m_site);
				record.put("info", info != null ? new JSONObject(info) : new JSONObject());
			} catch (JSONException e) {
				Log.w(TAG, "record " + name + " not queued: " + e.getMessage());
				return;
			}
			m_queue.add(record);
			// Saved while still holding the lock, so the file always matches the list.
			saveQueue();
		}
		// The flush starts outside the lock and only hands a task to the uploader, so QueueRecord
		// never waits on the network.
		if (1 == sendNow) {
			FlushRecordQueue(ctx);
		}
	}

	public void FlushRecordQueue(Context ctx) {
		// The application context outlives the activity that may have been passed in, and the task
		// may run later.
		final Context appCtx = ctx.getApplicationContext();
		m_uploader.execute(() -> upload(appCtx));
	}

	private void upload(Context ctx) {
		String collectorUrl = null;
		try {
			// The collector address is read at each upload, so bootstrap data stored after
			// start-up is used by the next flush.
			String bootstrapData = PreferenceManager.getDefaultSharedPreferences(ctx).getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null);
			if (bootstrapData != null) {
				collectorUrl = new JSONObject(bootstrapData).optString(COLLECTOR_URL_KEY, null);
			}
		} catch (JSONException ignored) {
		}
		// With no address, nothing is sent and the queue is left whole for a later flush.
		if (collectorUrl == null || collectorUrl.isEmpty()) {
			return;
		}
		final List<JSONObject> batch;
		synchronized (this) {
			if (m_queue.isEmpty()) {
				return;
			}
			// The snapshot is taken under the lock; the request then runs unlocked, so records can
			// be queued meanwhile.
			batch = new ArrayList<>(m_queue);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(collectorUrl).openConnection();
			// 10 s each for connecting and for reading; a timeout is an IOException and keeps the
			// records.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = conn.getResponseCode();
			conn.disconnect();
			// Integer division gives the status class: 204 / 100 = 2 is accepted, while 302 / 100
			// = 3 or 500 / 100 = 5 keeps the records for the next flush.
			if (status / 100 != 2) {
				Log.w(TAG, "collector refused the records: " + status);
				return;
			}
		} catch (IOException e) {
			Log.w(TAG, "upload failed: " + e.getMessage());
			return;
		}
		synchronized (this) {
			// batch holds the very objects taken from m_queue, so only those are removed, and
			// records queued during the request stay.
			m_queue.removeAll(batch);
			saveQueue();
		}
	}

	/**
	 * Callers hold the lock. It writes a temporary file and renames it over the queue file, so a
	 * failed write leaves the previous file in place; before init there is no file at all.
	 */
	private void saveQueue() {
		if (m_queueFile == null) {
			return;
		}
		File tempFile = new File(m_queueFile.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tempFile)) {
			out.write(new JSONArray(m_queue).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "queue not saved: " + e.getMessage());
			return;
		}
		tempFile.renameTo(m_queueFile);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int size;
			while ((size = input.read(buf)) >= 0) {
				out.write(buf, 0, size);
			}
			return out.toByteArray();
		}
	}
}
