/*
 * Keeps tracking events as one JSON object per line in a file under the app files directory, and
 * keeps the event count separately in shared preferences. All adds and flushes are submitted to
 * one worker thread, so they run one at a time in submission order and never touch the file at the
 * same time. Events are uploaded through YozioApi as a batch once 20 are stored, or on a forced
 * flush. A successful upload deletes the file and resets the count to zero; a failed one leaves
 * both as they are for the next flush.
 */
package com.yozio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class YozioEventStore {
	private static YozioEventStore _yozioEventStore;
	private Context _context;
	private Calendar _calendar;
	private ThreadPoolExecutor _executor;

	public static YozioEventStore getInstance(Context context) {
		if (_yozioEventStore == null) {
			_yozioEventStore = new YozioEventStore(context);
		}
		return _yozioEventStore;
	}

	private YozioEventStore(Context context) {
		_context = context;
		// Exactly one thread and an unbounded queue, so tasks run strictly in order and are never
		// refused for lack of capacity.
		_executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void add(String name, String value, HashMap<String, String> properties, boolean forceFlush) {
		_executor.submit(new AddEventTask(this, name, value, properties, forceFlush));
	}

	protected void doAdd(String name, String value, HashMap<String, String> properties, boolean forceFlush) {
		// At 200 or more stored events the new event is not written; only a flush is queued.
		if (count() >= 200) {
			// reach max event queue size
			flush();
		} else {
			// log tracking info
			YozioHelper.log(Constants.LOG_LEVEL.INFO, "track event name:[" + (name != null ? name : "") + "], value:[" + (value != null ? value : "") + "], properties:["
					+ (properties != null ? properties.toString() : "") + "], forceFlush:[" + Boolean.toString(forceFlush) + "]");

			// add event to event queue
			addEventToQueue(name, value, properties);

			// flush if queue reaches threshold or forceFlush
			if (count() >= 20 || forceFlush) {
				// flush() queues a separate task rather than uploading inline, so the upload runs
				// after the current add finishes on the same worker thread.
				flush();
			}
		}
	}

	public void flush() {
		_executor.submit(new FlushEventsTask(this));
	}

	protected void doFlush() {
		// Both this path and the one in addEventToQueue must name the same file.
		String queuePath = _context.getFilesDir() + File.separator + "Yozio" + File.separator + "EventQueue.data";
		File eventFile = new File(queuePath);
		YozioHelper.log(Constants.LOG_LEVEL.INFO, "flushing EventQueue...");
		if (!eventFile.exists()) {
			YozioHelper.log(Constants.LOG_LEVEL.INFO, "no EventQueue file, start with fresh EventQueue.");
			return;
		}

		// read events from file
		JSONArray events = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(eventFile)));
			StringBuilder data = new StringBuilder("[");
			try {
				do {
					String line = reader.readLine();
					if (line == null)
						break;
					// Each line gets a trailing comma, and the last comma is removed below. Lines
					// a and b give "[a,b," and then "[a,b]".
					data.append(line + ",");
				} while (true);
			} finally {
				reader.close();
			}

			// create events array
			data.deleteCharAt(data.length() - 1);
			data.append("]");
			events = new JSONArray(data.toString());
		} catch (Exception e) {
			YozioHelper.log(Constants.LOG_LEVEL.ERROR, "failed to read data from EventQueue file!");
			e.printStackTrace();
			return; // exit
		}

		// post events to server
		if (YozioApi.getInstance().flushEvents(events) == false) {
			// On failure the file and the count are kept, so the same events are sent again on the
			// next flush along with any added in the meantime.
			YozioHelper.log(Constants.LOG_LEVEL.ERROR, "failed to flush EventQueue: " + count());
		} else {
			// delete queue file
			eventFile.delete();
			// The count is reset only after a successful upload and after the file has been
			// deleted, so a later add starts a new file counted from zero.
			reset();
			YozioHelper.log(Constants.LOG_LEVEL.INFO, "EventQueue flushed: " + count());
		}
	}

	protected void addEventToQueue(String name, String value, HashMap<String, String> properties) {
		String queuePath = _context.getFilesDir() + File.separator + "Yozio" + File.separator + "EventQueue.data";
		File eventFile = new File(queuePath);

		// construct event json
		JSONObject json = new JSONObject();
		try {
			if (name != null) {
				json.put("name", name);
			}
			if (value != null) {
				json.put("value", value);
			}
			if (properties != null) {
				json.put("properties", new JSONObject(properties));
			}
			json.put("timestamp", getCurrentTimeString());

			// write event to file
			BufferedWriter writer = new BufferedWriter(new FileWriter(eventFile, true));
			try {
				writer.write(json.toString() + "\n");
			} finally {
				writer.close();
			}
			// The count goes up only after the write succeeds; any exception skips it, so the
			// count keeps tracking the lines actually in the file.
			increment();
		} catch (Exception e) {
			YozioHelper.log(Constants.LOG_LEVEL.ERROR, "failed to add to EventQueue!");
			e.printStackTrace();
		}
	}

	protected int count() {
		SharedPreferences sharedPref = _context.getSharedPreferences("come.yozio.android.PREFERENCES", Context.MODE_PRIVATE);
		return sharedPref.getInt("eventsCount", 0);
	}

	protected void increment() {
		setCount(count() + 1);
	}

	protected void reset() {
		setCount(0);
	}

	protected void setCount(int count) {
		SharedPreferences sharedPref = _context.getSharedPreferences("come.yozio.android.PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("eventsCount", count);
		// commit() writes the preferences synchronously, so the next count() on this thread sees
		// the new value.
		editor.commit();
	}

	protected String getCurrentTimeString() {
		if (_calendar == null) {
			_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		// the cached calendar keeps its creation time unless it is updated
		_calendar.setTimeInMillis(System.currentTimeMillis());

		// Returns epoch milliseconds as a decimal string; the UTC time zone does not change this
		// value.
		return Long.toString(_calendar.getTimeInMillis());
	}

	/**
	 * Carries the add arguments onto the worker thread.
	 */
	private class AddEventTask implements Runnable {
		private final YozioEventStore _yozioEventStore;
		private final String _name;
		private final String _value;
		private final HashMap<String, String> _properties;
		private final boolean _forceFlush;

		AddEventTask(YozioEventStore yozioEventStore, String name, String value, HashMap<String, String> properties, boolean forceFlush) {
			_yozioEventStore = yozioEventStore;
			_name = name;
			_value = value;
			_properties = properties;
			_forceFlush = forceFlush;
		}

		public void run() {
			_yozioEventStore.doAdd(_name, _value, _properties, _forceFlush);
		}
	}

	private class FlushEventsTask implements Runnable {
		private final YozioEventStore _yozioEventStore;

		FlushEventsTask(YozioEventStore yozioEventStore) {
			_yozioEventStore = yozioEventStore;
		}

		public void run() {
			_yozioEventStore.doFlush();
		}
	}
}
