/*
 * One URL's cache record: file name, downloaded flag, status and progress, defaulting to an empty
 * name, not cached, READY and 0. copy gives a separate instance, so maps can merge without sharing
 * records.
 */
package com.zenvitia.newoff;

/** One downloadable item of an AudioCacheMap. */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String fileName = "";
	boolean cached;
	CacheStatus status = CacheStatus.READY;
	int progress;

	static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.cached = cached;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
