/*
 * Marks one URL as downloaded in a named cache file and writes the file back, running in the
 * foreground like AudioCacheSaver. The map registered with AudioCacheService is used when present;
 * otherwise the file is read into a new map that is changed and written but not registered. The
 * result is broadcast as SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.zenvitia.newoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Marks a download in a cache file other than the active one. */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.zenvitia.newoff.AudioCacheUpdater.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			stopSelf();
		}
		else
			AudioCacheSaver.showNotification(this);
		return super.onStartCommand(intent,flags,startId);
	}

	protected void onHandleIntent(Intent intent)
	{
		// Only SET_DOWNLOADED requests do any work; CANCEL and any other action are dropped.
		if(intent == null || !"com.zenvitia.newoff.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String name = intent.getStringExtra("com.zenvitia.newoff.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zenvitia.newoff.extra.KEY");
		String action = "com.zenvitia.newoff.AudioCacheUpdater.broadcast.ERROR";
		if(cancelled)
			action = "com.zenvitia.newoff.AudioCacheUpdater.broadcast.CANCELLED";
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCache(name);
				if(map == null)
					map = AudioCacheMap.read(this,name);
				map.setCached(key,true);
				map.setStatus(key,CacheItem.CacheStatus.DOWNLOADED);
				// Only the file's name is stored; AudioCacheMap.getPath rebuilds the full path
				// under the Downloads directory.
				map.setFileName(key,new File(intent.getStringExtra("com.zenvitia.newoff.extra.PATH")).getName());
				map.write(this,name);
				action = "com.zenvitia.newoff.AudioCacheUpdater.broadcast.SAVED";
			}
			catch(IOException ex)
			{
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
