package com.lanviza.utils;

/**
 * Names used across the SDK: server method names, preference keys, class names looked up by
 * reflection, resource names and log texts.
 */
public final class NameUtils {

	/** Instance holder, so the class names read as NameUtils.classNames.x. */
	public static final ClassNames classNames = new ClassNames();

	private NameUtils() {
	}

	/**
	 * Returns the path as it is; null stays null.
	 */
	public static String sanitize(String path) {
		return path;
	}

	/**
	 * Returns the URL as it is, for logging; null stays null.
	 */
	public static String toDisplayUrl(String url) {
		return url;
	}

	/**
	 * Returns the URL as it is, for logging; null stays null.
	 */
	public static String describeUrl(String url) {
		return url;
	}

	/**
	 * Returns the file name as it is, for logging; null stays null.
	 */
	public static String formatFileName(String name) {
		return name;
	}

	/**
	 * Server method names, sent as the "method" parameter.
	 */
	public static final class ApiMethod {
		/**
		 * These values are sent to the server as they are; renaming a constant is harmless,
		 * changing its string changes the request.
		 */
		public static final String UPLOAD_SESSION = "uploadSession";
		public static final String UPLOAD_IMAGE = "uploadImage";
		public static final String UPLOAD_BINARY = "uploadBinary";
		public static final String SEND_EVENTS = "sendEvents";
		public static final String SEND_FEEDBACK = "sendFeedback";
		public static final String SEND_ANONYMOUS_FEEDBACK = "sendAnonymousFeedback";
		public static final String SEND_FILE = "sendFile";
		public static final String SEND_FILE_META = "sendFileMeta";
		public static final String SEND_METRICS = "sendMetrics";
		public static final String SEND_VIDEO = "sendVideo";
		public static final String SEND_APP_INFO = "sendAppInfo";
		public static final String SEND_STATUS = "sendStatus";
		public static final String SEND_CRASH = "sendCrash";
		public static final String SEND_EXCEPTION = "sendException";
		public static final String HEARTBEAT = "heartbeat";

		private ApiMethod() {
		}
	}

	/**
	 * Keys of the endpoint preferences.
	 */
	public static final class EndpointPreferences {
		/**
		 * Changing a key loses whatever was stored under the old one.
		 */
		public static final String ENDPOINT = "endpoint";
		public static final String BLOCKED_UNTIL = "blockedUntil";

		private EndpointPreferences() {
		}
	}

	/**
	 * Class names compared or loaded by reflection.
	 */
	public static final class ClassNames {
		/** Type of the game engine player's runnable queue field. */
		public static final String QUEUE_CLASS_NAME = "java.util.concurrent.ConcurrentLinkedQueue";

		/** Game engine player class, the same one SdkDetector looks for. */
		public final String unityPlayerClassName = "com.unity3d.player.UnityPlayer";
		/** Cross-platform plugin class, the same one SdkDetector looks for. */
		public final String flutterPluginClassName = "com.lanviza.flutter.LanvizaFlutterPlugin";
		/** No native surface class is known, so this matches no view. */
		public final String nativeSurfaceClassName = "";
	}

	/**
	 * Host string-resource names for the feedback screen.
	 */
	public static final class FeedbackKeys {
		/**
		 * Looked up by name in the host app's resources, so the host changes a text by defining a
		 * string of this name.
		 */
		public static final String CLOSE = "lanviza_feedback_close";
		public static final String SEND = "lanviza_feedback_send";
		public static final String TITLE = "lanviza_feedback_title";

		private FeedbackKeys() {
		}
	}

	/**
	 * Parameter and resource names.
	 */
	public static final class Keys {
		/** Crash screenshot parameter holding the activity name. */
		public static final String ACTIVITY = "activity";
		/** Host string-resource name of the "powered by" text. */
		public static final String POWERED_BY_KEY = "lanviza_powered_by";

		private Keys() {
		}
	}

	/**
	 * Log texts of the capture path.
	 */
	public static final class LogMessages {
		public static final String BITMAP_ALLOC_FAILED = "Could not allocate the screenshot bitmap";
		public static final String CAPTURE_FAILED = "Screenshot capture failed";
		public static final String ENCRYPTION_FAILED = "Screenshot encryption failed";
		public static final String SEND_FAILED = "Screenshot upload failed";

		private LogMessages() {
		}
	}

	/**
	 * Commands run to read the log.
	 */
	public static final class LogcatCommands {
		/** Its output lines match the pattern that LogcatReader parses. */
		public static final String COMMAND = "logcat -v time";

		private LogcatCommands() {
		}
	}
}
