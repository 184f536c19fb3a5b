/*
 * Keeps download state for audio URLs in an access-ordered LinkedHashMap capped at maxItems, so
 * each get or put marks an entry as recently used. An insert past the cap evicts the least recent
 * entry and deletes its downloaded file from the public Downloads directory. Setters create
 * entries on demand; status changes go to statusListener and eviction deletions to deleteListener.
 * read and write store the map as a header line plus one tab-separated line per entry, eldest
 * first, for AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
package com.zenvitia.newoff;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Cache items by URL, at most maxItems of them, the least recently used going first. */
public class AudioCacheMap
{
	interface CacheDeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxItems 0 every put is evicted at once, so this map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

	CacheDeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;
	private final int maxItems;
	private final LinkedHashMap<String,CacheItem> items;

	AudioCacheMap(int maxItems, CacheDeleteListener deleteListener)
	{
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
		// With accessOrder true, get and put move an entry to the end, so the head is always the
		// least recently used; containsKey does not count as an access.
		items = new LinkedHashMap<String,CacheItem>(16,0.75f,true)
		{
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
			{
				// Example: with maxItems 2 and entries A and B, inserting C makes the size 3, so A
				// is evicted and removed.
				boolean remove = size() > maxItems;
				if(remove)
					evicted(eldest.getKey(),eldest.getValue());
				return remove;
			}
		};
	}

	private void evicted(String key, CacheItem item)
	{
		String path = getDirectory()+"/"+item.fileName;
		File file = new File(path);
		// Only a cached entry whose file name is non-empty and whose file exists is deleted, and
		// only then is deleteListener told, with success false if the delete failed.
		if(item.cached && item.fileName.length() > 0 && file.exists())
		{
			boolean success = file.delete();
			if(deleteListener != null)
				deleteListener.onDeleted(key,path,success);
		}
	}

	/**
	 * Returns the entry for key, creating and inserting a default one if it is absent; that insert
	 * can evict the eldest entry.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key,item);
		}
		return item;
	}

	synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * A missing key yields a fresh default CacheItem that is not in the map, so changes to it do
	 * not reach the map.
	 */
	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	/**
	 * The listener fires only on a real change, and it runs while this map's lock is held.
	 */
	synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = item(key);
		if(item.status != status)
		{
			item.status = status;
			if(statusListener != null)
				statusListener.onStatusChanged(key,status);
		}
	}

	synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		setProgress(key,progress);
		setStatus(key,status);
	}

	synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}

	synchronized String getName(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	synchronized String getPath(String key)
	{
		String name = getName(key);
		return name.length() > 0 ? getDirectory()+"/"+name : "";
	}

	/**
	 * Takes the last path segment of the URL without its query and, if a file of that name already
	 * exists in the Downloads directory, inserts -1, -2 and so on before the last dot. Example:
	 * ".../song.mp3?x=1" gives "song.mp3", or "song-1.mp3" if that is taken; a name without a dot,
	 * "track", becomes "track-1".
	 */
	String createFileName(String key)
	{
		String name = key;
		int query = name.indexOf('?');
		if(query >= 0)
			name = name.substring(0,query);
		name = name.substring(name.lastIndexOf('/')+1);
		int dot = name.lastIndexOf('.');
		if(dot < 0)
			dot = name.length();
		String fileName = name;
		for(int n = 1; new File(getDirectory(),fileName).exists(); n++)
			fileName = name.substring(0,dot)+"-"+n+name.substring(dot);
		return fileName;
	}

	String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	/**
	 * Adds the entries only other has, and replaces an uncached entry here with other's cached
	 * one; in every other case this map's entry wins. Entries are copied, so the two maps share no
	 * CacheItem.
	 */
	synchronized void merge(AudioCacheMap other)
	{
		synchronized(other)
		{
			for(Map.Entry<String,CacheItem> entry : other.items.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				if(mine == null || !mine.cached && entry.getValue().cached)
					items.put(entry.getKey(),entry.getValue().copy());
			}
		}
	}

	static AudioCacheMap read(Context context, String name) throws IOException
	{
		try(BufferedReader reader = new BufferedReader(
			new InputStreamReader(context.openFileInput(name),StandardCharsets.UTF_8)))
		{
			// String.valueOf turns a missing first line into "null", so an empty file fails the
			// header check; a valid header is "AudioCacheMap" followed by a space and maxItems.
			String[] header = String.valueOf(reader.readLine()).split(" ");
			if(header.length != 2 || !header[0].equals("AudioCacheMap"))
				throw new IOException(name+" is not an audio cache file");
			AudioCacheMap map = new AudioCacheMap(Integer.parseInt(header[1]),null);
			String line;
			while((line = reader.readLine()) != null)
			{
				// Limit -1 keeps trailing empty fields, such as an empty file name. A line with
				// fewer than five fields, or with a bad number or status, throws an unchecked
				// exception rather than IOException.
				String[] fields = line.split("\t",-1);
				CacheItem item = new CacheItem();
				item.fileName = fields[1];
				item.cached = Boolean.parseBoolean(fields[2]);
				item.status = CacheItem.CacheStatus.valueOf(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
				// These puts go through removeEldestEntry, so lines beyond maxItems evict the
				// earliest ones read and delete their files.
				map.items.put(fields[0],item);
			}
			return map;
		}
	}

	synchronized void write(Context context, String name) throws IOException
	{
		try(Writer writer = new OutputStreamWriter(
			context.openFileOutput(name,Context.MODE_PRIVATE),StandardCharsets.UTF_8))
		{
			// Entries are iterated in access order, eldest first, so read restores the same order.
			writer.write("AudioCacheMap "+maxItems+"\n");
			for(Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				writer.write(entry.getKey()+"\t"+item.fileName+"\t"+item.cached+"\t"
					+item.status.name()+"\t"+item.progress+"\n");
			}
		}
	}
}
