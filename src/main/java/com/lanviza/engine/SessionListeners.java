/*
 * Forwards activity, pause/resume, metadata, crash, error, message and file notifications to every
 * registered ExceptionReporter. Reporters are notified in the order they were added. Null
 * reporters are ignored, and a reporter added twice is notified twice.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.ExceptionReporter;
import com.lanviza.utils.views.ScreenshotData;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SessionListeners {

	ArrayList<ExceptionReporter> listeners;

	public SessionListeners(){
		listeners = new ArrayList<ExceptionReporter>();
	}

	/**
	 * Null is silently skipped, so every notify loop can call listeners without null checks.
	 */
	public void addListener(ExceptionReporter l){
		if(l != null)
			this.listeners.add(l);
	}


	public void notifyActivityResumed(Activity activity){
		for(ExceptionReporter l: this.listeners)
			l.onActivityResumed(activity);
	}

	public void notifyContextReady(Context context){
		for(ExceptionReporter l: this.listeners)
			l.onContextReady(context);
	}

	public void notifyPause(){
		for(ExceptionReporter l: this.listeners)
			l.onPause();
	}

	public void notifyMetadata(Context context, JSONObject metadata){
		for(ExceptionReporter l: this.listeners)
			l.onMetadata(context, metadata);
	}

	public void notifyCrash(Context context, ScreenshotData screenshot){
		for(ExceptionReporter l: this.listeners)
			l.onCrash(context, screenshot);
	}

	public void notifyActivityPaused(Activity activity){
		for(ExceptionReporter l: this.listeners)
			l.onActivityPaused(activity);
	}
	public void notifyError(Throwable t){
		for(ExceptionReporter l: this.listeners)
			l.onError(t);
	}

	public void notifyMessage(String message){
		for(ExceptionReporter l: this.listeners)
			l.onMessage(message);
	}

	public void notifyFile(File file){
		for(ExceptionReporter l: this.listeners)
			l.onFile(file);
	}

	public void notifyResume(){
		for(ExceptionReporter l: this.listeners)
			l.onResume();
	}
}
