package com.lanviza.crash;

import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.util.io.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * Puts one shared default uncaught exception handler in front of the one that was there before and
 * keeps up to two earlier handlers for chaining.
 */
public class CrashHandlerInstaller {

    private static CrashListener listener = null;

    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler chainedHandler;
    private static boolean crashDispatched = false;

    private static Runnable cleanupTask = null;

    /* The default handler responsible for determining which handler to use (previous or chained) */
    private static final Thread.UncaughtExceptionHandler defaultHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            dispatchCrash(thread, throwable);
        }
    };

    /**
     * Exports the Session exception handler to the native library.
     * @param listener The Session object, which implements CrashListener
     * @param sessionToken The session token to be used during crash.
     */
    public static void install(CrashListener listener, String sessionToken) {
        CrashHandlerInstaller.listener = listener;

        // Do nothing if our handler is already the default one
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installing again while our handler is already the default must not capture it as the
        // previous handler, or a crash would dispatch back into itself.
        if (currentHandler != defaultHandler) {
            // Keep the previous handler for the crash call chain;
            // the handler before it moves to the second level.
            chainedHandler = previousHandler;
            // Read after chainedHandler is assigned, so the old previous handler shifts down one
            // level instead of being lost.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            initNativeHandler(listener, sessionToken);
        }
    }

    public static boolean hasCrashed() {
        return crashDispatched;
    }

    /**
     * The native handler is deinitialized first so it no longer holds the old session token, then
     * set up again with the new one.
     */
    public static void refresh(String sessionToken, String tag) {
        // Uninstalls previous native exception handler to drop
        // the reference for session token, and initiates a new one.

        if (cleanupTask != null) {
            cleanupTask.run();
        }

        initNativeHandler(listener, sessionToken);
    }

    private static void initNativeHandler(final CrashListener crashListener, String sessionToken) {
        Class c = null;
        try {
            // attempt to get native crash handler object
            c = Class.forName("com.lanviza.modules.crash.NativeCrashHandler");

            Log.v(AppConstants.TAG, "Native crash handler was found in app, initializing C++ handler");

            Method loadNativeLibraryMethod = ReflectionUtils.findMethod(c, "loadNativeLibrary");
            final Method initializeCrashHandlerMethod = ReflectionUtils.findMethod(c, "initializeCrashHandler");
            final Method deinitializeCrashHandlerMethod = ReflectionUtils.findMethod(c, "deinitializeCrashHandler");
            final Method logInitializationResultMethod = ReflectionUtils.findMethod(c, "logInitializationResult");

            // The native library must be loaded before its crash handler can be initialized.
            loadNativeLibraryMethod.invoke(null);
            Object result = initializeCrashHandlerMethod.invoke(null, crashListener, sessionToken);
            logInitializationResultMethod.invoke(null, result);

            cleanupTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        deinitializeCrashHandlerMethod.invoke(null);
                        // Cleared only when deinitialization succeeds, so a failed run leaves the
                        // task in place to be tried again.
                        cleanupTask = null;
                    } catch (Throwable t) {

                        // Ignore failure to clean up native handler

                    }
                }
            };
        } catch (ClassNotFoundException e) {
            // No native crash handler in the app; safe to ignore
        } catch (Throwable t) {
            Log.e(AppConstants.TAG, "Failed to initialize native crash handler", t);
        }
    }

    public static void uninstall() {
    	// The default handler is restored only if one was captured; when there was none, ours
    	// stays installed.
    	if (previousHandler != null) {
    		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    	}

        // Notify native library that it should de-init, too
        if (cleanupTask != null) {
            cleanupTask.run();
        }
    }

    private static void dispatchCrash(Thread thread, Throwable throwable) {
        // If a crash was already dispatched, there is call chain coming from the next handler;
        // So in that case we should only notify the next level before terminating
        if (crashDispatched) {
            if (chainedHandler != null) {
                chainedHandler.uncaughtException(thread, throwable);
            }
            return;
        }

        crashDispatched = true;

        // Notify the listener about the crash
        if (listener != null) {
            listener.didCrash(thread, throwable);
        }

        // Call the original crash handler, if there was one when we installed
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
