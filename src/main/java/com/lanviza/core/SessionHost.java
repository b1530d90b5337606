package com.lanviza.core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.AudioSample;
import com.lanviza.Consumer;
import com.lanviza.SessionStateListener;
import com.lanviza.audio.AudioSampleSender;
import com.lanviza.buildinfo.BuildInfoReporter;
import com.lanviza.config.Options;
import com.lanviza.crash.CrashHandlerInstaller;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReportSender;
import com.lanviza.crash.CrashSessionState;
import com.lanviza.crash.ScreenshotCollector;
import com.lanviza.data.json.DataMap;
import com.lanviza.developer.DeveloperLogger;
import com.lanviza.device.BatteryMonitor;
import com.lanviza.device.ManifestChecker;
import com.lanviza.device.PeriodicSensorTask;
import com.lanviza.e.network.CollectorConfig;
import com.lanviza.e.network.ReportClientFactory;
import com.lanviza.e.network.ServerSettings;
import com.lanviza.engine.BackgroundCapTask;
import com.lanviza.engine.DeferredEventTask;
import com.lanviza.engine.EventBuffer;
import com.lanviza.engine.HeartbeatTask;
import com.lanviza.engine.PeriodicEventTask;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionLengthTask;
import com.lanviza.engine.SessionListeners;
import com.lanviza.engine.SessionParams;
import com.lanviza.engine.SessionPreferences;
import com.lanviza.engine.StatusReportTask;
import com.lanviza.engine.SystemServices;
import com.lanviza.engine.TouchInstallTask;
import com.lanviza.engine.UserData;
import com.lanviza.engine.update.AutoUpdater;
import com.lanviza.engine.update.NoopUpdateController;
import com.lanviza.engine.update.UpdateCallback;
import com.lanviza.engine.update.UpdateController;
import com.lanviza.engine.window.ActivityFlagsStore;
import com.lanviza.events.Event;
import com.lanviza.events.LogMessageEvent;
import com.lanviza.events.MetaReasonEvent;
import com.lanviza.events.StateEvent;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.logcat.DefaultLogEventFilter;
import com.lanviza.logcat.LogReader;
import com.lanviza.logcat.LogReaderListener;
import com.lanviza.logcat.LogcatReader;
import com.lanviza.logcat.LogfileReader;
import com.lanviza.modules.capture.HiddenViewRegistry;
import com.lanviza.modules.capture.NoOpFrameListener;
import com.lanviza.modules.capture.ScreenshotDispatcher;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.modules.sensors.scheduledSensors.ConnectivitySensor;
import com.lanviza.modules.sensors.scheduledSensors.CpuPerformanceSensor;
import com.lanviza.modules.sensors.scheduledSensors.DiskSpaceSensor;
import com.lanviza.modules.sensors.scheduledSensors.ForegroundAppSensor;
import com.lanviza.modules.sensors.scheduledSensors.LocationSensor;
import com.lanviza.modules.sensors.scheduledSensors.MemoryUsageSensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkThroughputSensor;
import com.lanviza.modules.sensors.scheduledSensors.TelephonySignalSensor;
import com.lanviza.modules.sensors.scheduledSensors.ViewTreeSensor;
import com.lanviza.modules.sensors.scheduledSensors.WifiSensor;
import com.lanviza.queue.EventQueue;
import com.lanviza.session.ActivityProvider;
import com.lanviza.util.constants.Keys;
import com.lanviza.util.system.AppInfo;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.utils.format.ThrowableFormatter;
import com.lanviza.utils.lifecycle.LogControl;
import com.lanviza.utils.lifecycle.LogSink;
import com.lanviza.utils.process.ProcessUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one core object: holds the running SDK's state, runs the start request and the flows that
 * follow it (background, foreground, expiry, stop, crash).
 */
public class SessionHost implements CrashListener, ActivityProvider, LogReaderListener,
		SessionLengthTask.LengthCallback, AnrSensor.AnrSensorStateProvider, UpdateCallback,
		Application.ActivityLifecycleCallbacks, ComponentCallbacks {

	/**
	 * All periods are in milliseconds, and every task's first run has no delay. For example, the
	 * screenshot task runs four times a second.
	 */
	private static final long HEARTBEAT_PERIOD_MS = 30000;
	private static final long SNAPSHOT_PERIOD_MS = 10000;
	private static final long DEFERRED_PERIOD_MS = 1000;
	private static final long STATUS_PERIOD_MS = 10000;
	private static final long SENSOR_PERIOD_MS = 2000;
	private static final long SCREENSHOT_PERIOD_MS = 250;
	private static final long TOUCH_PERIOD_MS = 1000;
	private static final int LOGCAT_MAX_LINES = 1000;

	private final EventBuffer methodUse;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * This is a copy-on-write list because the app adds listeners on its own thread while the
	 * length task reads them on the timer thread.
	 */
	private final List<SessionStateListener> stateListeners = new CopyOnWriteArrayList<SessionStateListener>();
	private final DefaultLogEventFilter logFilter = new DefaultLogEventFilter();

	private Context app;
	private String appToken;
	private String endpoint;
	private String resolvedEndpoint;
	private SystemServices services;
	/**
	 * options and encryptor are replaced by the start reply on the HTTP thread and read from other
	 * threads.
	 */
	private volatile Options options;
	private volatile Encryptor encryptor;
	private ReportClientFactory factory;
	private HiddenViewRegistry captureContext;
	private String storagePath;

	private SessionListeners listeners;
	private CrashSessionState crashState;
	private final UserData userData;
	private AudioSampleSender audioSender;
	private ActivityFlagsStore activityFlagsStore;

	private volatile EventQueue eventQueue;
	private volatile Session session;
	private volatile CollectorConfig restClient;
	private volatile UpdateController updateController;
	private volatile ScreenshotTask screenshotTask;
	/** The host's last mask rects source and external capture, handed to each ScreenshotTask made. */
	private volatile Consumer<Consumer<Rect[]>> rectsSource;
	private volatile Runnable externalCapture;
	private volatile LocationSensor locationSensor;
	private CrashReportSender crashReportSender;
	private SessionLengthTask lengthTask;
	private BackgroundCapTask bg;
	/**
	 * This counts log reader stops within one session and is reset by startRecording.
	 */
	private int readersStopped = 0;

	private volatile Activity currentActivity;
	/**
	 * This is the number of started minus stopped activities; 0 means the app is in the
	 * background.
	 */
	private int startedActivities = 0;
	/**
	 * inBackground keeps the very first activity start from being taken as a return to the
	 * foreground.
	 */
	private boolean inBackground = false;
	/**
	 * This is when the app last went to the background; it is sent as the checkpoint with the next
	 * start request.
	 */
	private long checkpointTime = 0;
	/**
	 * paused outlives a session, and startRecording applies it again to the tasks of a new one.
	 */
	private volatile boolean paused = false;
	private volatile boolean stopped = false;

	/** The identity is kept from here on, so that what the app sets before the start is sent. */
	public SessionHost(EventBuffer methodUse) {
		this.methodUse = methodUse;
		// UserData is made here, before start, so identity calls through LanviZa.pending() have a
		// place to go.
		userData = new UserData(this);
	}

	/**
	 * Sets up the SDK and sends the start request; the rest runs when the start reply arrives.
	 */
	public synchronized void start(Context ctx, String appToken, String endpoint) {
		// Context, token, endpoint and system services
		app = ctx.getApplicationContext();
		this.appToken = appToken;
		this.endpoint = endpoint;
		services = new SystemServices(app);
		ServerSettings.init(services.connectivityManager, services.wifiManager);
		// Stored options and the objects made from them
		options = new Options(SessionPreferences.getStoredOptions(app));
		encryptor = new Encryptor(options);
		factory = new ReportClientFactory();
		captureContext = new HiddenViewRegistry();
		// storagePath must be set before newSession, which gives it to the queue.
		storagePath = app.getFilesDir().getAbsolutePath();
		// Reporters
		listeners = new SessionListeners();
		crashState = new CrashSessionState();
		listeners.addListener(crashState);
		listeners.addListener(userData);
		listeners.addListener(new DeveloperLogger(this));
		listeners.addListener(new BatteryMonitor(this));
		listeners.addListener(new ScreenshotCollector(this));
		listeners.addListener(new BuildInfoReporter(this));
		listeners.notifyContextReady(app);
		audioSender = new AudioSampleSender(this);
		// newSession runs before the manifest checks because they add their events to eventQueue.
		newSession();
		// Activity and configuration callbacks
		activityFlagsStore = new ActivityFlagsStore();
		((Application) app).registerActivityLifecycleCallbacks(this);
		app.registerComponentCallbacks(this);
		// Manifest checks
		ManifestChecker manifestChecker = new ManifestChecker();
		manifestChecker.checkNetworkPermission(app, eventQueue);
		manifestChecker.checkFeedbackActivity(app, eventQueue);
		// The request goes last. The reply may arrive at once on another thread, but onStartReply
		// locks this host and so waits until start returns.
		sendStart(null, 0);
	}

	/** A new queue and a new, not yet started, session. */
	private void newSession() {
		eventQueue = new EventQueue();
		eventQueue.setPersistentLocation(storagePath);
		eventQueue.setOptions(options);
		// Method-use events follow the new queue from here on.
		methodUse.setQueue(eventQueue);
		session = new Session();
		session.resetStartTime();
		session.setOptions(options);
	}

	/** The start (or checkpoint) request; the reply arrives on an HTTP thread. */
	private void sendStart(String oldToken, long checkpoint) {
		// The endpoint is resolved again for every start or checkpoint request.
		resolvedEndpoint = SessionPreferences.resolveEndpoint(app, endpoint);
		restClient = factory.createClient(resolvedEndpoint);
		// The encryptor goes into the request only when the last session crashed.
		boolean crashed = crashState.didLastSessionCrash(app);
		SessionParams p = SessionParams.create(app, appToken, this, services.packageManager,
				new HashSet<String>(AppInfo.getPermissions(app)), oldToken);
		RequestParams req = p.buildRequest(options, session, userData, !ProcessUtils.isAppInForeground(app),
				checkpoint, crashed ? encryptor : null, options.getBoolean("ignore-auto-update", false), false);
		// The session is captured so a late reply can be matched to the session it was sent for.
		final Session requested = session;
		restClient.sendHeartbeat(req, new HttpCallback() {
			@Override
			public void onSuccess(String body) {
				onStartReply(requested, body);
			}

			@Override
			public void onFailure(Throwable error, String body) {
				super.onFailure(error, body);
				onStartFailed(requested);
			}
		});
	}

	/** Starts the session from the reply. A reply for a session that was replaced or stopped meanwhile is dropped. */
	private synchronized void onStartReply(Session requested, String body) {
		// session differs from requested when a return to the foreground has made a new session
		// meanwhile.
		if (requested != session || stopped) {
			return;
		}
		DataMap json;
		SessionPreferences prefs;
		String token;
		// Any error while reading the reply takes the same offline path as a failed request.
		try {
			json = new DataMap(body);
			prefs = new SessionPreferences(app, json, appToken);
			token = json.getString(Keys.SESSION_TOKEN);
		} catch (Exception e) {
			Log.w(AppConstants.TAG, "Unreadable start reply", e);
			onStartFailed(requested);
			return;
		}
		// Options from the reply
		options = new Options(prefs.getOptions());
		encryptor = new Encryptor(options);
		session.setOptions(options);
		eventQueue.setOptions(options);
		prefs.savePreviousSessionToken(token, appToken);
		session.setSessionId(json.optString("sessionId", null));
		session.start(token, factory, prefs.getEndpoint());
		startRecording();
		listeners.notifyMetadata(app, json);
		// Update offer
		updateController = options.getBoolean("ignore-auto-update", false) ? new NoopUpdateController() : new AutoUpdater(this);
		if (json.has(Keys.DOWNLOAD_KEY)) {
			updateController.parseData(json);
			// The reply comes on the HTTP thread, so the offer is shown from the main thread.
			// currentActivity is read when the post runs.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateController.show(currentActivity, false);
				}
			});
		}
		// App updated since the last session
		try {
			long lastUpdateTime = services.packageManager.getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
			Long last = SessionPreferences.getAutoUpdateTime(app);
			// A StateEvent is added only when a stored time exists and is older; the first run
			// only stores the time.
			if (last != null && last < lastUpdateTime) {
				eventQueue.add(new StateEvent());
			}
			SessionPreferences.saveAutoUpdateInfo(app, lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(AppConstants.TAG, "No package info", e);
		}
		sendPendingCrashes();
	}

	/** Start failure: an offline session under the anonymous token; events go to disk. */
	private synchronized void onStartFailed(Session requested) {
		if (requested != session || stopped) {
			return;
		}
		// The offline session uses the endpoint resolved for the failed request.
		session.start(Session.ANONYMOUS_ID, factory, resolvedEndpoint);
		eventQueue.setOfflineMode();
		eventQueue.addMetaEvent(Event.META_TYPE_OFFLINE_MODE);
		startRecording();
		sendPendingCrashes();
	}

	/** Pending crash reports, sent once per SessionHost (a new session does not repeat it). */
	private void sendPendingCrashes() {
		if (crashReportSender == null) {
			// Crash reports wait in a folder under the app's files directory.
			crashReportSender = new CrashReportSender(restClient, storagePath + "/lanviza-crashes");
			crashReportSender.sendPendingReports();
		}
	}

	/** The queue, the scheduled tasks and the log readers of a started session. */
	private void startRecording() {
		// Queue
		final EventQueue queue = eventQueue;
		queue.setSession(session);
		queue.start();
		session.addQuitListener(queue);
		// Scheduled tasks and sensors
		Timer timer = session.getTimer();
		schedule(timer, new HeartbeatTask(queue), HEARTBEAT_PERIOD_MS);
		schedule(timer, new PeriodicEventTask(queue), SNAPSHOT_PERIOD_MS);
		schedule(timer, new DeferredEventTask(queue), DEFERRED_PERIOD_MS);
		// StatusReportTask is scheduled directly, so unlike the other tasks it is neither a quit
		// nor a mute listener of the session.
		timer.schedule(new StatusReportTask(this, this), 0, STATUS_PERIOD_MS);

		final PeriodicSensorTask sensors = new PeriodicSensorTask();
		sensors.addCollector(new AnrSensor(queue, this));
		sensors.addCollector(new ConnectivitySensor(queue, services.connectivityManager));
		sensors.addCollector(new CpuPerformanceSensor(queue));
		sensors.addCollector(new DiskSpaceSensor(queue));
		sensors.addCollector(new ForegroundAppSensor(queue, services.activityManager, services.packageManager));
		locationSensor = new LocationSensor(queue);
		session.addQuitListener(locationSensor);
		session.addMuteListener(locationSensor);
		sensors.addCollector(locationSensor);
		sensors.addCollector(new MemoryUsageSensor(queue, services.activityManager));
		sensors.addCollector(new NetworkThroughputSensor(queue));
		if (isGranted(Manifest.permission.READ_PHONE_STATE)) {
			// Its PhoneStateListener needs a Looper thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					sensors.addCollector(new TelephonySignalSensor(queue, services.telephonyManager));
				}
			});
		} else {
			// A missing permission is recorded as a meta event in place of the sensor.
			queue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE);
		}
		if (options.isRecordingViewTree()) {
			sensors.addCollector(new ViewTreeSensor(queue));
		}
		if (isGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
			sensors.addCollector(new WifiSensor(queue, services.wifiManager));
		} else {
			queue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE);
		}
		schedule(timer, sensors, SENSOR_PERIOD_MS);

		if (options.isVideoEnabled()) {
			ScreenshotTask task = new ScreenshotTask(queue, options, this, this, new NoOpFrameListener());
			if (externalCapture != null) {
				task.setRunnable(externalCapture);
			}
			if (rectsSource != null) {
				task.setRectsSourceFor(rectsSource);
			}
			schedule(timer, task, SCREENSHOT_PERIOD_MS);
			screenshotTask = task;
		} else {
			screenshotTask = null;
		}
		// Last: Session.isMuted() is true while no other mute listener is registered.
		schedule(timer, new TouchInstallTask(session, queue, options, captureContext), TOUCH_PERIOD_MS);

		lengthTask = new SessionLengthTask(queue, options, timer, stateListeners, this);
		session.addQuitListener(lengthTask);
		// The length task is made even without a limit, because BackgroundCapTask is given it.
		if (options.getSessionLengthLimit() > 0) {
			lengthTask.schedule();
		}
		// Log readers
		readersStopped = 0;
		startReader(new LogcatReader(this, LOGCAT_MAX_LINES));
		// A pause made before this session started holds for its new tasks too.
		if (paused) {
			session.mute();
		}
	}

	/** Schedules a task from now at a fixed period, as a quit and mute listener of the session. */
	private <T extends TimerTask & LogControl & LogSink> void schedule(Timer timer, T task, long period) {
		// The listeners are added before scheduling, so a quit or mute reaches the task from its
		// first run.
		session.addQuitListener(task);
		session.addMuteListener(task);
		timer.schedule(task, 0, period);
	}

	private void startReader(LogReader reader) {
		session.addQuitListener(reader);
		session.addMuteListener(reader);
		reader.start();
	}

	private boolean isGranted(String permission) {
		return app.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onLogEntry(long timestamp, String level, String tag, String text) {
		if (logFilter.accept(level, tag, text)) {
			// The entry is queued with its own timestamp, not the time it was read.
			eventQueue.add(new LogMessageEvent(Event.NO_VALUE, level, tag, text), timestamp);
		}
	}

	/** The first stop starts the log file reader; when it stops too, the log is missing. */
	@Override
	public synchronized void onReaderStopped() {
		// Readers report from their own threads, hence the lock. A third or later stop does
		// nothing.
		readersStopped++;
		if (readersStopped == 1) {
			startReader(new LogfileReader(this));
		} else if (readersStopped == 2) {
			eventQueue.addMetaEvent(Event.META_TYPE_LOG_FILE_MISSING);
		}
	}

	/** Expiry, from SessionLengthTask or BackgroundCapTask. */
	@Override
	public void onExpired() {
		session.quit();
		if (bg != null) {
			bg.quit();
		}
		// The crash handler goes at expiry as well as at stop.
		CrashHandlerInstaller.uninstall();
	}

	/** Stop: as expiry, and the lifecycle hooks are removed so no later foreground restarts it. */
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		// The meta event is added before the queue is quit, so it still gets in.
		eventQueue.addMetaEvent(Event.META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY);
		// stopped is set under the lock, so a start reply handled after this is dropped.
		stopped = true;
		onExpired();
		((Application) app).unregisterActivityLifecycleCallbacks(this);
		app.unregisterComponentCallbacks(this);
	}

	/** Crash: reporters told, report saved and sent, events written to disk. */
	@Override
	public void didCrash(Thread thread, Throwable throwable) {
		reportCrash(ThrowableFormatter.format(throwable));
	}

	/** The native path; nothing in the tree calls it. */
	@Override
	public void didCrash(String format, String guid) {
		reportCrash(format);
	}

	private void reportCrash(String stackTrace) {
		// The order matters: the reporters get the last frame first, then the report is sent, and
		// the queue goes to disk last.
		listeners.notifyCrash(app, ScreenshotDispatcher.getLastFrame());
		String token = session.getSessionToken();
		// The anonymous token is unknown to the server, so the crash is sent without one.
		if (Session.ANONYMOUS_ID.equals(token)) {
			token = null;
		}
		// crashReportSender is null until the first start reply or failure; a crash before that
		// reaches only the reporters and the queue.
		if (crashReportSender != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("stackTrace", stackTrace);
			crashReportSender.sendCrash(token, params);
		}
		eventQueue.didCrash();
	}

	/** The last started activity was stopped. */
	private synchronized void onBackground() {
		listeners.notifyPause();
		eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_BACKGROUND);
		// The queue is flushed on entering the background, while the process may still be killed.
		eventQueue.flush();
		// Each background gets its own timer, firing once after the session timeout unless the
		// foreground quits it first.
		Timer bgTimer = new Timer();
		bg = new BackgroundCapTask(session, bgTimer, eventQueue, lengthTask);
		bgTimer.schedule(bg, session.getTimeout());
		checkpointTime = System.currentTimeMillis();
	}

	/** The first activity was started again; an ended session is followed by a new one. */
	private synchronized void onForeground() {
		listeners.notifyResume();
		eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_FOREGROUND);
		if (bg != null) {
			bg.quit();
		}
		// A session still waiting for its start reply has not ended.
		if (session.getSessionToken() != null && !session.isActive()) {
			// The old token and the background time go with the new start request.
			String oldToken = session.getSessionToken();
			session.quit();
			newSession();
			eventQueue.addMetaEvent(Event.META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND);
			// Reporters are told as for a fresh start.
			listeners.notifyContextReady(app);
			sendStart(oldToken, checkpointTime);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// A counter is used because the next activity starts before the previous one stops, so a
		// switch between activities never reaches 0.
		startedActivities++;
		if (startedActivities == 1 && inBackground) {
			inBackground = false;
			onForeground();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
		// Window flags are restored on resume and saved on pause.
		activityFlagsStore.restoreFlags(activity);
		listeners.notifyActivityResumed(activity);
		if (updateController != null) {
			updateController.show(activity, false);
		}
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.onResume();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		activityFlagsStore.saveFlags(activity);
		listeners.notifyActivityPaused(activity);
		if (updateController != null) {
			updateController.dismiss();
		}
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.onPause();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		if (startedActivities == 0) {
			inBackground = true;
			onBackground();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the current activity clears the field; destroying an activity behind it leaves it
		// set.
		if (activity == currentActivity) {
			currentActivity = null;
			if (updateController != null) {
				updateController.dismiss();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.onConfigChanged();
		}
	}

	@Override
	public void onLowMemory() {
	}

	/** Nothing calls it. */
	@Override
	public void onFinished() {
	}

	@Override
	public void onFailed(int status) {
		eventQueue.add(new MetaReasonEvent(status));
	}

	// Facade calls

	public void pauseRecording() {
		// The flag is set first, so a session started later is muted too.
		paused = true;
		session.mute();
		eventQueue.addMetaEvent(Event.META_TYPE_SESSION_RECORDING_PAUSED);
	}

	public void resumeRecording() {
		paused = false;
		session.unmute();
		eventQueue.addMetaEvent(Event.META_TYPE_SESSION_RECORDING_RESUMED);
	}

	public void logException(Throwable throwable) {
		listeners.notifyError(throwable);
	}

	public void logStackTrace(String stackTrace) {
		listeners.notifyMessage(stackTrace);
	}

	public void attachFile(File file) {
		eventQueue.addMetaEvent(Event.META_TYPE_SESSION_FILE_ATTACHMENT);
		listeners.notifyFile(file);
	}

	public void addSessionStateListener(SessionStateListener listener) {
		stateListeners.add(listener);
	}

	public boolean didLastSessionCrash() {
		return crashState.didLastSessionCrash(app);
	}

	public long lastSessionCrashTime() {
		return crashState.getLastCrashTime(app);
	}

	public void setRectsSource(Consumer<Consumer<Rect[]>> source) {
		rectsSource = source;
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.setRectsSourceFor(source);
		}
	}

	public void setExternalCapture(Runnable runnable) {
		// The runnable is set globally as well as stored for the ScreenshotTask of each later
		// session.
		ScreenshotTask.setGlobalRunnable(runnable);
		externalCapture = runnable;
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.setRunnable(runnable);
		}
	}

	public void publishBitmap(Bitmap bitmap) {
		ScreenshotTask task = screenshotTask;
		if (task != null) {
			task.captureExternal(bitmap);
		} else {
			ScreenshotTask.publishBitmap(bitmap);
		}
	}

	public void setLocation(Location location) {
		LocationSensor sensor = locationSensor;
		if (sensor != null) {
			sensor.onLocation(location);
		}
	}

	public void sendAudioSample(AudioSample sample) {
		// Before the session starts, a sample is dropped.
		if (isSessionStarted()) {
			audioSender.sendSample(sample);
		}
	}

	// Getters

	public UserData getUserData() {
		return userData;
	}

	public Context getContext() {
		return app;
	}

	public Session getSession() {
		return session;
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}

	public Options getOptions() {
		return options;
	}

	/** A session exists, has a token and was started (and has not quit since). */
	public boolean isSessionStarted() {
		Session s = session;
		return s != null && s.getSessionToken() != null && s.getTimer() != null;
	}

	public boolean isSessionActive() {
		Session s = session;
		return s != null && s.isActive();
	}

	/** Own flag: Session.isMuted() is true for an empty mute set. */
	public boolean isRecording() {
		return isSessionStarted() && !paused;
	}

	public CollectorConfig getRestClient() {
		return restClient;
	}

	public ReportClientFactory getClientFactory() {
		return factory;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public String getCurrentActivityName() {
		Activity activity = currentActivity;
		return activity != null ? activity.getClass().getName() : null;
	}

	@Override
	public Activity getActivity() {
		return currentActivity;
	}

	public Encryptor getEncryptor() {
		return encryptor;
	}

	public String getSessionId() {
		Session s = session;
		return s != null ? s.getSessionId() : null;
	}

	public HiddenViewRegistry getCaptureContext() {
		return captureContext;
	}

	@Override
	public boolean hasAppCrashed() {
		return CrashHandlerInstaller.hasCrashed();
	}

	@Override
	public long getSessionStartTime() {
		Session s = session;
		return s != null ? s.getStartTime() : 0;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getAppToken() {
		return appToken;
	}

	/** A random id, kept in the preferences once made. */
	public String getDeviceId() {
		SharedPreferences prefs = app.getSharedPreferences(SessionPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is returned.
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getScreenResolution() {
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// The result is in the current orientation, for example "1080x2400".
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
