/*
 * Reads a saved AudioCacheMap from a private file on the worker thread and registers it with
 * AudioCacheService under the file's name. Each request is answered by one local broadcast,
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the request's extras so listeners can tell
 * which file it concerns.
 */
package com.zenvitia.newoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Reads a cache file into a map registered with AudioCacheService. */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written on the main thread and read on the worker thread; once set it stays set, so every
	 * later request this instance handles reports CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.zenvitia.newoff.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || "com.zenvitia.newoff.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
			return;

		String name = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
		String action;
		// A missing file is reported before cancellation is checked.
		if(AudioCacheService.wasNotFound(this,name) || !getFileStreamPath(name).exists())
			action = "com.zenvitia.newoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		else if(cancelled)
			action = "com.zenvitia.newoff.AudioCacheLoader.broadcast.CANCELLED";
		else
		{
			try
			{
				AudioCacheService.putCache(name,AudioCacheMap.read(this,name));
				action = "com.zenvitia.newoff.AudioCacheLoader.broadcast.LOADED";
			}
			catch(IOException ex)
			{
				action = "com.zenvitia.newoff.AudioCacheLoader.broadcast.ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
