/*
 * Writes the AudioCacheMap registered with AudioCacheService under a file name into that private
 * file, on the worker thread, while the service runs in the foreground with a download-icon
 * notification. Each request ends in one local broadcast, SAVED, CANCELLED or ERROR, with the
 * request's extras copied on.
 */
package com.zenvitia.newoff;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes a map registered with AudioCacheService to its cache file. */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Also used by AudioCacheUpdater; both pass the same notification id on the "audio_cache"
	 * channel, so they share one notification.
	 */
	static void showNotification(Service service)
	{
		service.startForeground(NOTIFICATION_ID,
			new NotificationCompat.Builder(service,"audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.zenvitia.newoff.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			stopSelf();
		}
		else
			showNotification(this);
		return super.onStartCommand(intent,flags,startId);
	}

	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || "com.zenvitia.newoff.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
			return;

		String name = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		// ERROR is the default and stays when no map is registered or write throws.
		String action = "com.zenvitia.newoff.AudioCacheSaver.broadcast.ERROR";
		if(cancelled)
			action = "com.zenvitia.newoff.AudioCacheSaver.broadcast.CANCELLED";
		else if(map != null)
		{
			try
			{
				map.write(this,name);
				action = "com.zenvitia.newoff.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException ex)
			{
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
