/*
 * Declares the listener through which an AudioCacheMap reports status changes of its items.
 */
package com.zenvitia.newoff;

/** What AudioCacheService offers its clients. */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
