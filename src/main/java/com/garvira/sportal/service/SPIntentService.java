/*
 * Routes Intents by their action string to handlers in a shared static map, and runs them on the
 * IntentService worker thread. performAction starts this service with the action set on the given
 * Intent or a new one. putDoer registers a handler, or removes it when given null. Actions with no
 * registered handler are ignored.
 */
package com.garvira.sportal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SPIntentService extends IntentService implements Runnable {

	public interface Doer {
		void onHandleIntent(Context context, Intent intent);
	}

	public static void performAction(Context context, String action, Intent dataIntent) {
		if (dataIntent == null)
			dataIntent = new Intent();
		context = context.getApplicationContext();
		dataIntent.setClass(context, SPIntentService.class);
		dataIntent.setAction(action);
		context.startService(dataIntent);
	}

	public static void putDoer(String action, Doer doer) {
		if (doer != null)
			doers.put(action, doer);
		else
			doers.remove(action);
	}

	/**
	 * Synchronized because putDoer and the worker thread in onHandleIntent may reach the map from
	 * different threads.
	 */
	public static Map<String, Doer> doers = Collections.synchronizedMap(new HashMap<String, Doer>());

	public SPIntentService() {
		super(SPIntentService.class.getCanonicalName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Doer doer = doers.get(action);
		if (doer != null)
			doer.onHandleIntent(getApplicationContext(), intent);
	}

	@Override
	public void run() {

	}
}
