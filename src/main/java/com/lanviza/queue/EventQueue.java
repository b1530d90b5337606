/*
 * Collects events in an in-memory Vector and uploads them from one background UploadThread. On
 * each pass the thread either sends one saved file plus one memory batch, or writes a memory batch
 * to disk when offline or when Wi-Fi is required but missing. The HTTP callbacks put failed
 * uploads back on disk, clear the uploading flag and double or reset the shared retry delay that
 * paces the loop. Edits to pending and savedFiles and the choice of fileCounter take the lock
 * object. Callers set options and the persistent location, then call setSession, then start.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.events.QueueFullEvent;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.ServerSettings;
import com.lanviza.utils.NameUtils;
import com.lanviza.util.io.FileStorage;
import com.lanviza.util.helpers.TimeSync;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.util.filters.PrefixFileFilter;
import com.lanviza.library.http.HttpCallback;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events in memory and uploads them in batches on a background thread. Batches that cannot
 * be sent are written to disk as files named lanviza-events.<token>.<counter>, and those files
 * are resent ahead of newer memory batches.
 */
public class EventQueue implements LogControl{
	// Maximum number of pending events to allow in an in-memory queue
	// When the maximum is reached or exceeded, events are dropped
	private static final int MAX_PENDING_EVENTS = 4096;

	/**
	 * Null until setSession; before then add still buffers events in pending, unmuted and without
	 * a session time, and the new worker later takes that same Vector.
	 */
	private UploadThread worker;
	
	private Options options;
	private String persistentLocation;

	/**
	 * Handed to the worker by reference, so events added here are what it batches; quit swaps in a
	 * fresh Vector and leaves the old one with the quitting worker.
	 */
	protected Vector<Event> pending = new Vector<Event>();
	private final Object lock = new Object();
	/**
	 * Absolute paths of batch files on disk; the worker always sends from index 0, and a failed
	 * file is put back there.
	 */
	private List<String> savedFiles = new Vector<String>();
	/**
	 * Per-instance counter behind the six-digit file suffix; saveToDisk skips any number already
	 * used on disk.
	 */
	private int fileCounter = 0;
	private TimeSync clock = new TimeSync();
	
	private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";
	
	// this is true when an http request is in pending to the wire
	private boolean uploading = false;
	
	private static final int INITIAL_RETRY_DELAY_MS = 1000;
	private static final int MAX_RETRY_DELAY_MS = 15000;

	/**
	 * Pause between loop passes in ms; each failed upload doubles it up to the cap and each
	 * success resets it, e.g. 1000, 2000, 4000, 8000, then 15000 instead of 16000.
	 */
	private int retryDelayMs = INITIAL_RETRY_DELAY_MS;
	private boolean sendingSavedFiles = false;
	/**
	 * Only ever set to true; from then on the worker writes memory batches to disk and sends
	 * nothing.
	 */
	private boolean offlineMode = false;

	/**
	 * The event's source time becomes the current clock.
	 */
	public synchronized void add(Event event) {
		add(event, null);
	}

    public void addMetaEvent(int what) {
        Map<String,Object> data = new HashMap<String, Object>(1);
        data.put("type", what);
        Event event = new Event(Event.META_TYPE, data);
        this.add(event);
    }

	/**
	 * Mutes first so no new events enter, then flags a flush and writes every pending event to
	 * disk on the calling thread; requestFlush must come before flushAll, since without the flag
	 * saveMemoryBatchToDisk takes nothing while fewer than batchSize events remain and flushAll
	 * would never leave its loop.
	 */
	public void didCrash() {

		setMuted(true);

		if (worker != null) {
			worker.requestFlush();
			worker.flushAll();
		}

	}

	/**
	 * Only sets a flag; the worker then takes a batch on each pass until memory is empty.
	 */
	public void flush() {
		if (worker != null) {
            worker.requestFlush();
        }
	}

	@Override
	public synchronized void quit() {
		// Muting and flushing before requestQuit let the worker drain its Vector first, because
		// run stops only once quit is requested, no flush is pending and the Vector is empty.
		this.setMuted(true);
		this.flush();

		if (worker != null) {
			worker.requestQuit();
			worker = null;
			pending = new Vector<Event>();
		}
	}

	/**
	 * Has no effect until a worker exists, and each worker created by setSession starts unmuted.
	 */
	public void setMuted(boolean muted) {
		if (worker != null) {
			worker.muted = muted;
		}
	}
	
	public void setOfflineMode() {
		Log.v(AppConstants.LOG_TAG, "Enabling offline-mode for this session");
		// Takes effect on the worker's next pass; the flush makes it write all memory events to
		// disk rather than wait for a full batch.
		offlineMode = true;
		flush();
	}

	public void setSession(Session session) {
		// Options must be set before this, since the batch size is read here; each call replaces
		// the worker without stopping an earlier one.
		worker = new UploadThread(session, pending, options.getEventBatchSize());
		// Renames anonymous files already known; savedFiles is usually still empty here because
		// files are loaded in run, which repeats the rename.
		refreshSessionToken();
		this.clock.reset();
	}

	/**
	 * Does nothing before setSession.
	 */
	public void start() {
		if (worker != null) {
			worker.start();
        }
	}

	@Override
	public String toString() {
		String s = "EventQueue " + super.toString() + " (size of pending events=" + pending.size() + ")\n";
		synchronized (lock) {
			for (Event e : pending) {
				s += e.toString() + "\n";
			}
			
			s += " (size = " + pending.size() + ")";
		}
		return s;
	}

	/**
	 * Reads worker without a null check, so it is called only right after setSession creates one.
	 */
	private void refreshSessionToken() {
		if (worker.session != null) {
			String token = worker.session.getSessionToken();
			worker.updateSavedFileTokens(token);
		}
	}
	
	/**
	 * Pulls the token out of a path like ".../lanviza-events.abc.000003", giving "abc". Returns
	 * null if the prefix or the next dot is missing.
	 */
	private static String extractToken(String path) {
		int start = path.lastIndexOf("/lanviza-events.");
		if (start >= 0) {
			start += "/lanviza-events.".length();

			int stop = path.indexOf('.', start);
			if (stop > 0) {
				return path.substring(start, stop);
				
			}
		}
		Log.e(AppConstants.LOG_TAG, "Could not parse token from " + path);
		return null;
	}

	/**
	 * An event whose time is still -1 gets a session-relative time, taken from eta in ms if given,
	 * else from the current clock; events added while muted are dropped before this.
	 */
	public synchronized void add(Event event, Long eta) {
		if (isMuted()) {
			return;
		}

		// timestamps are made relative to their session
		if (worker != null && worker.session != null && event.getEventTime() == -1) {

			long sourceTimestamp = System.currentTimeMillis();

			if (eta != null) {
				sourceTimestamp = eta;
			}

			double timestamp = this.clock.toSessionTime(sourceTimestamp, worker.session.getStartTime());

			event.setEventTime(timestamp);
		}

		synchronized (lock) {
			if (pending.size() < MAX_PENDING_EVENTS) {
				pending.add(event);
            }
		}

	}

	private static JSONArray toJsonArray(List<Event> events) {
		JSONArray array = new JSONArray();
		for (Event event : events) {
			array.put(event.toJSONObject());
		}

		return array;
	}

    /**
     * Returns null when data is not a JSON object or lacks the collector field, which makes
     * sendSavedFile use the default upload.
     */
    private static String parseCollector(String data) {

        String collector = null;

        try {
            JSONObject jsonObject = new JSONObject(data);
            collector = jsonObject.getString(COLLECTOR_KEY);
        } catch (JSONException e) {
            // no collector in the saved data
        }

        return collector;
    }

    public void addMetaEvent(int what, String key, Object v) {
        Map<String, Object> data = new HashMap<String, Object>(2);
        data.put("type", what);
        data.put(key, v);
        final Event event = new Event(Event.META_TYPE, data);
        add(event);
    }

	private boolean isMuted() {
		if (worker != null) {
            return worker.muted;
        }

		return false;
	}

	/**
	 * Adds each file in persistentLocation that passes the lanviza-events prefix filter; if
	 * listFiles returns null, for example when the path is not a directory, nothing is added.
	 */
	private void loadSavedFiles() {
		if (persistentLocation == null) {
            return;
        }
		
		final File persistent = new File(persistentLocation);
		
		File[] files = persistent.listFiles(new PrefixFileFilter("lanviza-events"));
		if (files == null) {
            return;
        }
		
		synchronized (lock) {
			for (File file : files) {
				savedFiles.add(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Each call takes the next number, 000001, 000002 and so on, that no file on disk uses yet, so
	 * a batch never replaces one still waiting to be sent.
	 */
	private void saveToDisk(String token, String data) {
		if (persistentLocation == null) {
			Log.v(AppConstants.LOG_TAG, "Cannot save events to disk, path is not defined");
			return;
		}
		
		String path;
		// The search runs under lock so two saves never pick the same path; e.g. with 000001 and
		// 000002 on disk and fileCounter at 0, it tries 1 and 2, then uses 000003.
		synchronized (lock) {
			do {
				fileCounter++;
				path = persistentLocation + "/lanviza-events." + token + "." +  String.format("%06d", fileCounter);
			} while (new File(path).exists());
		}
		Log.v(AppConstants.LOG_TAG, "Writing " + data.length() + " bytes to disk at " + NameUtils.sanitize(path));
		
		try {
			FileStorage.writeBytes(path, data.getBytes("UTF-8"));
			Log.v(AppConstants.LOG_TAG, "Saved to disk " + data.getBytes().length + " bytes");
			
			synchronized (lock) {
				// A path joins savedFiles only after the write succeeds, so the worker never tries
				// to send an unwritten file.
				savedFiles.add(path);
			}
			
		} catch (Exception e) {
			Log.e(AppConstants.LOG_TAG, "Could not save persistent data for token " + NameUtils.sanitize(token), e);
		}
	}

	private class UploadThread extends Thread {
		/**
		 * Set through EventQueue's quit, flush and mute methods and read by run and the batch
		 * methods on each pass.
		 */
		private boolean quitRequested = false;
		private boolean flushRequested = false;
		private boolean muted = false;
		
		private final Session session;
		private final CollectorConfig collectorConfig;
		private final Vector<Event> pendingEvents;
		private final int batchSize;

		public UploadThread(Session session, Vector<Event> events, int batchSize) {
			super("lanviza-event-manager");

			this.session = session;
			this.collectorConfig = session.getEndpoint();
			this.pendingEvents = events;
			this.batchSize = batchSize;
		}

		/**
		 * One pass sends at most one saved file and at most one memory batch; the memory batch
		 * goes only when a flush is pending or at least batchSize events are waiting.
		 */
		private void sendPersistedBatch() {
			if (collectorConfig != null) {
				String savedFile = null;
				
				synchronized (lock) {
					if (savedFiles.size() > 0) {

						Log.d(AppConstants.LOG_TAG, "There are " + savedFiles.size() + " files on disk, waiting to be sent");
						savedFile = savedFiles.get(0);

						// Only the head entry is checked, so while it still holds the anonymous
						// token no saved file is sent until updateSavedFileTokens renames it.
						if (savedFile.contains("anonymous")) {
							Log.d(AppConstants.LOG_TAG, "Can't send anonymous file to the server, waiting to be renamed");
							savedFile = null;
						} else {
							savedFiles.remove(0);
						}
					}
				}
				
				if (savedFile != null) {
					sendingSavedFiles = true;
					sendSavedFile(savedFile);
				} 
			}

			List<Event> list = null;
			synchronized (lock) {
				if (flushRequested || pendingEvents.size() >= batchSize) {
					Log.d(AppConstants.LOG_TAG, "There are " + pendingEvents.size() + " events in memory, sending out a batch of " + batchSize);
					// E.g. batchSize 50 with 120 waiting: this pass sends 50 and leaves 70.
					list = takeBatch(batchSize);
					// flushRequested stays set until memory is empty, so one flush keeps taking a
					// batch each pass until drained.
					if (pendingEvents.isEmpty()) {
						flushRequested = false;
					}
				}
			}

			if (list != null) {
				if (sendingSavedFiles) {
					sendingSavedFiles = false;
					Log.d(AppConstants.LOG_TAG, "All persistent events from disk have been sent to server");
				}
				sendBatch(list);
			}

		}

		/**
		 * Picks a batch by the same rule as sendPersistedBatch but stores it as a file under the
		 * session token, to be uploaded later through the saved-file path.
		 */
		private void saveMemoryBatchToDisk() {

			try {
				List<Event> list = null;
				
				synchronized (lock) {
					if (flushRequested || pendingEvents.size() >= batchSize) {
						list = takeBatch(batchSize);
						if (pendingEvents.isEmpty()) {
							flushRequested = false;
						}
					}
				}
	
				if (list != null) {
					JSONArray events = toJsonArray(list);
					JSONObject parent = new JSONObject();
					parent.put(EVENTS_KEY, events);

                    // Storing the collector URL lets a later resend reach the same collector
                    // through parseCollector.
                    if (collectorConfig != null) {

                        if (collectorConfig.baseUrl != null) {
                            parent.put(COLLECTOR_KEY, collectorConfig.baseUrl);
                        }
                    }

					String eventBatch = parent.toString();
					String sessionToken = (session != null) ? session.getSessionToken() : Session.ANONYMOUS_ID;
					saveToDisk(sessionToken, eventBatch);
				}
			} catch (Exception e) {
				Log.e(AppConstants.LOG_TAG, "Failed to save events to disk", e);
			}
		}

		@Override
		public void run() {

			Log.d(AppConstants.LOG_TAG, "Starting event uploader background thread");
			// Files left from earlier runs are loaded and renamed to the current token first, so
			// they are resent ahead of newer memory batches.
			loadSavedFiles();
			if (session != null) updateSavedFileTokens(session.getSessionToken());


			boolean aborted = false;

			while (!aborted) {
				
				Options tempOptions = options;
				// Sends only when no request is in flight, offline mode is off, and Wi-Fi-only is
				// unset or Wi-Fi is connected; otherwise memory goes to disk, and while a request
				// is in flight the pass does nothing.
				if (!uploading && !offlineMode && (tempOptions == null || !tempOptions.isWifiOnly() || ServerSettings.isWifiConnected())) {
					sendPersistedBatch();
				} else if (!uploading) {
					saveMemoryBatchToDisk();
				}

				// A quit request alone does not stop the loop; it ends only once no flush is
				// pending and the Vector is empty.
				aborted = quitRequested && !flushRequested && pendingEvents.isEmpty();
				
				if (!aborted) {
					// Pausing by the shared retry delay means failures slow every pass, not only
					// retries.
					pause(retryDelayMs);
				}
			}
		}

		private void sendSavedFile(String path) {

			try {
				String json = FileStorage.readString(path);
				// The token comes from the file name, so each file is uploaded under the session
				// it was saved for.
				String token = extractToken(path);
                String collector = parseCollector(json);
                // Set before the call so the loop starts no other request;
                // SavedFileCallback.onFinish clears it, and the catch clears it if reading or the
                // call throws.
                uploading = true;

				if (collector == null) {
                    collectorConfig.uploadSession("20220519-2173b98", token, json, new SavedFileCallback(path));
                } else {
                    collectorConfig.uploadSessionTo("20220519-2173b98", token, collector, json, new SavedFileCallback(path));
                }
			} catch (Exception e) {
                uploading = false;
				Log.e(AppConstants.LOG_TAG, "Exception while reading persistent file " + path, e);
			}
		}

		private void flushAll() {
			while (!pendingEvents.isEmpty()) {
				saveMemoryBatchToDisk();
			}
		}

		/**
		 * Removes from the front, so events leave in the order they were added; with fewer than
		 * batchSize waiting, it takes them all.
		 */
		private List<Event> takeBatch(int batchSize) {
			Vector<Event> list = new Vector<Event>(batchSize);

			while (batchSize > 0 && pendingEvents.size() > 0) {
				list.add(pendingEvents.remove(0));
				batchSize--;
			}

			return list;
		}

		private void sendBatch(List<Event> list) {
			try {
				if (list.size() == 0) {
					return;
				}

				// E.g. 4000 events left in memory plus a 100-event batch gives 4100, at least
				// 4096, so a QueueFullEvent carrying the first event's time is appended.
				if (pendingEvents.size() + list.size() >= EventQueue.MAX_PENDING_EVENTS){
					// The queue is full; a meta event tells the server
					// that events were dropped.
					Log.i(AppConstants.LOG_TAG, "Event queue is full, reporting with a meta event");
					Event metaEvent = new QueueFullEvent(list.get(0).getEventTime());
					list.add(metaEvent);
				}

				JSONArray events = EventQueue.toJsonArray(list);
				JSONObject parent = new JSONObject();
				parent.put(EVENTS_KEY, events);

                if (collectorConfig != null) {

                    if (collectorConfig.baseUrl != null) {
                        parent.put(COLLECTOR_KEY, collectorConfig.baseUrl);
                    }
                }

				String eventBatch = parent.toString();

				// Without a session the batch is saved under Session.ANONYMOUS_ID, and
				// sendPersistedBatch holds such files back until they are renamed to a real token.
				if (session == null) {
					Log.v(AppConstants.LOG_TAG, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_ID);
					saveToDisk(Session.ANONYMOUS_ID, eventBatch);
					return;
				}

				uploading = true;
				MemoryBatchCallback callback = new MemoryBatchCallback(session.getSessionToken(), eventBatch);
				collectorConfig.uploadSession("20220519-2173b98", session.getSessionToken(), eventBatch, callback);

			} catch (Exception e) {
				Log.e(AppConstants.LOG_TAG, "Failed to send events over the wire", e);
				uploading = false;
			}
		}

		public void requestQuit() {
			quitRequested = true;
		}

		/**
		 * The flag is set outside the lock; the lock only covers reading the size for the log.
		 */
		public void requestFlush() {
			flushRequested = true;

			synchronized (lock) {
				Log.d(AppConstants.LOG_TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
			}
		}

		/**
		 * An interrupt ends the sleep early and is otherwise ignored.
		 */
		private void pause(long milli) {
			try {
				Thread.sleep(milli);
			} catch (InterruptedException e) {
			}
		}

		public void updateSavedFileTokens(String token) {

			Log.v(AppConstants.LOG_TAG, "Update saved file names with new token (" + NameUtils.sanitize(token) + ")");

			synchronized (lock) {
				for (int i=0; i<savedFiles.size(); i++){
					String oldName = NameUtils.sanitize(savedFiles.get(i));
					if (oldName.contains("anonymous")) {
						File oldFile = new File(oldName);
						String[] parts = oldName.split("\\.");
						// Keeps the counter suffix and swaps in the token, for example
						// ".../lanviza-events.anonymous.000002" becomes
						// ".../lanviza-events.<token>.000002".
						String newName = NameUtils.sanitize(oldFile.getParent() + "/lanviza-events." + token + "." + parts[parts.length - 1]);
						Log.v(AppConstants.LOG_TAG, "Found matching event file, renaming to " + NameUtils.sanitize(newName));
						oldFile.renameTo(new File(newName));
						// Replacing the entry at the same index keeps the send order of savedFiles
						// unchanged.
						savedFiles.remove(i);
						savedFiles.add(i, newName);
					}
				}
			}

		}
	
	
	}
    
    /**
     * Keeps the token and JSON of one memory batch so a failed upload can be written to disk
     * unchanged.
     */
    private class MemoryBatchCallback extends HttpCallback {

        private String token;
        private String payload;
        
        public MemoryBatchCallback(String token, String payload) {
            this.token = token;
            this.payload = payload;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Clearing uploading lets the worker start its next request, since it tests this flag
            // before each send.
            uploading = false;
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            Log.d(AppConstants.LOG_TAG, "Successfully sent events from memory over the wire");
            retryDelayMs = INITIAL_RETRY_DELAY_MS;
        }
        
        @Override
        public void onFailure(Throwable t, String data) {
            super.onFailure(t, data);
            Log.d(AppConstants.LOG_TAG, "Failed to send some events over the wire, saving to disk");
            // A failed memory batch is kept on disk under its session's token, also after quit(),
            // so no events are lost, and it joins the saved-file retry path.
            saveToDisk(token, payload);
            retryDelayMs = Math.min(2 * retryDelayMs, MAX_RETRY_DELAY_MS);
        }

    }
    
    /**
     * Ties one upload to its file: success deletes the file, and failure puts its path back at the
     * head of savedFiles so it is retried before any other file.
     */
    private class SavedFileCallback extends HttpCallback {
        
        private String filePath;
        
        private SavedFileCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            uploading = false;
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            Log.d(AppConstants.LOG_TAG, "Successfully sent " + filePath + " over the wire");
            new File(filePath).delete();
            retryDelayMs = INITIAL_RETRY_DELAY_MS;
        }
        
        @Override
        public void onFailure(Throwable t, String data) {
            Log.d(AppConstants.LOG_TAG, "Failed to send " + filePath + " over the wire, adding back to queue");
            super.onFailure(t, data);
            synchronized (lock) {
                savedFiles.add(0, filePath);
            }
            retryDelayMs = Math.min(2 * retryDelayMs, MAX_RETRY_DELAY_MS);
        }
        
    }

	/**
	 * Gives a read-only view of the live Vector, so later adds and removals show through; it keeps
	 * the Vector held at call time, not one swapped in by a later quit.
	 */
	public List<Event> getPendingEvents() {
		return Collections.unmodifiableList(this.pending);
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	public void setPersistentLocation(String path) {
		this.persistentLocation = path;
	}

}
