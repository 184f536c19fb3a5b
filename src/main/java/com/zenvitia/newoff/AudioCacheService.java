/*
 * Keeps the live audio cache map in memory and coordinates the helper services that load, save,
 * update and download into it, exchanging results with them only through local broadcasts.
 * Requests arrive as start commands or as direct calls through the binder; a load or save records
 * its file in loadingFile or savingFile and starts a helper, and the matching inner receiver
 * clears that record when the helper reports back, then rebroadcasts the outcome under the
 * AudioCache actions. Downloads are counted in activeDownloads and tracked in pendingDownloads
 * while the service runs in the foreground; when the count falls to zero the cache is saved if it
 * changed and the notification is removed. Maps are also held in a static table keyed by file
 * name: startSaver stores the map there before starting the saver, and the load handlers read it
 * back through getCache. lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.zenvitia.newoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenvitia.newoff.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Handles loader results. An ordinary load only counts when its file name equals loadingFile;
	 * a merge-and-delete result instead folds a segment map into the live cache and removes the
	 * segment file, without touching loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;

			if("com.zenvitia.newoff.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");

				if(key != null && key.length() > 0)
				{
					// Becomes true only when a segment map was found and folded in; it alone
					// decides whether LOADED is rebroadcast.
					boolean merged = false;

					// If the 'merge and delete' flag is set, then
					//  we only need to merge the cache segment into
					//  current cache, and then delete it.
					boolean mergeAndDelete
						= intent.getBooleanExtra("com.zenvitia.newoff.extra.MERGE_AND_DELETE", false);

					if(mergeAndDelete)
					{
						// Merge current cache with cache segment:
						AudioCacheMap mapToMerge;

						// A segment named like the current file is skipped, since the steps below
						// would delete the file that backs the live cache and mark it as never
						// loadable.
						if(key.length() > 0
							&& !key.equals(currentFile))
						{
							// The segment map is taken from the static table; if it is absent
							// nothing is merged, deleted or broadcast.
							mapToMerge = getCache(key);

							if(mapToMerge != null)
							{
								// switch to cache we want to merge into:
								// The segment map was not created by this service, so its
								// listeners are rebound; otherwise its delete and status
								// events would go unreported.
								mapToMerge.deleteListener = deleteListener;
								mapToMerge.statusListener = statusListener;
								// The live cache is merged into the segment map, not the reverse;
								// the segment map then becomes the live cache and is stored under
								// currentFile, so later saves of currentFile write the combined
								// entries.
								if(mapToMerge != cache
										&& cache != null)
										mapToMerge.merge(cache);
								cache = mapToMerge;
								putCache(currentFile,cache);

								// Delete map segment from our cache:

								String absolutePath
									= getFileStreamPath(key).getAbsolutePath();
								// The segment file is deleted on a background task only when it
								// exists; the callback ignores the outcome.
								File fileToDelete = new File(absolutePath);
								if(fileToDelete.exists())
									new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
										public void onComplete(boolean success)
										{
											// not much we can do anyway
										}
										}).execute(absolutePath);

								// Make sure file will never be loaded again as a cache:
								markNotFound(AudioCacheService.this,key);

								// remove from caches map:
								if(caches != null)
									caches.remove(key);

								merged = true;
							}
						}

						if(merged)
						{
							// mark the cache as changed:
							lastChangeTime = System.currentTimeMillis();
							// LOADED is sent with the segment's name, not with currentFile.
							broadcastLoaded(key);
							// We do not clear loadingFile when merging/deleting segments.
						}
					}
					else
					{
						// A result for any file other than the latest requested load is ignored,
						// so a late result from an earlier request cannot replace the cache chosen
						// since.
						if(key.equals(loadingFile))
						{
							// switch to cache:
							switchCache(key,true);

							// Clearing this stops the saver receiver from starting the same load
							// again once a running save reports back.
							if(key.equals(pendingLoad))
								pendingLoad = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
							// Cleared only after the switch, so loadFile can start a fresh load of
							// this same name later; loadFile skips a name equal to loadingFile.
							loadingFile = "";
						}
					}

				}
			}
			else if("com.zenvitia.newoff.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
				if(key != null && key.equals(loadingFile))
				{
					// Notify listeners that load was cancelled:
					broadcastCancelled(key);
					loadingFile = "";
				}
			}
			else if("com.zenvitia.newoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");

				// If the 'merge and delete' flag is set
				//  and the file was not found, there is
				//  no warning to be given about this.
				boolean mergeAndDelete
					= intent.getBooleanExtra("com.zenvitia.newoff.extra.MERGE_AND_DELETE", false);

				// A missing segment is flagged in preferences so it is not loaded again, and no
				// error is broadcast for it.
				if(mergeAndDelete)
					AudioCacheService.markNotFound(AudioCacheService.this,key);
				else
				{
					// Only the file currently loading produces an ERROR broadcast; a stale result
					// is dropped silently.
					if(key != null && key.equals(loadingFile))
					{
						// Notify listeners that there was an error:
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if("com.zenvitia.newoff.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");

				// If the 'merge and delete' flag is set, then
				//  and there was an error, do nothing

				if(!intent.getBooleanExtra("com.zenvitia.newoff.extra.MERGE_AND_DELETE", false))
				{
					if(key != null && key.equals(loadingFile))
					{
						// Notify listeners that there was an error:
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results. Each of the three outcomes counts only for the file in savingFile; it
	 * clears savingFile and then starts a load deferred in pendingLoad, so a deferred load begins
	 * after the save ends whether it succeeded or not.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;
			
			if("com.zenvitia.newoff.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");

				if(key != null && key.equals(savingFile))
				{
					// lastSaveTime moves only on success, so after a cancelled or failed save
					// hasChanged stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					// Notify listeners that cache has been saved:
					broadcastSaved(key);
					savingFile = "";

					// Start load for pending file, if any:
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						// loadFile clears pendingLoad itself when names match; the next line
						// clears it anyway, for the case where loadFile skipped because that file
						// is already loading.
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if("com.zenvitia.newoff.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
				if(key != null && key.equals(savingFile))
				{
					// Notify listeners that save was cancelled:
					broadcastCancelled(key);
					savingFile = "";

					// Start load for pending file, if any:
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if("com.zenvitia.newoff.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
				if(key != null && key.equals(savingFile))
				{
					// Notify listeners that there was an error:
					broadcastError();
					savingFile = "";

					// Start load for pending file, if any:
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Static, so it outlives a single service instance; created on first putCache as a
	 * ConcurrentHashMap and keyed by cache file name.
	 */
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file the live cache belongs to; empty until switchCache sets it. Used as the
	 * default for save and load requests and to match download results.
	 */
	String currentFile = "";
	/**
	 * Name of the file the loader is working on, or empty when idle; onCreate resets it when the
	 * loader receiver is registered.
	 */
	private String loadingFile;
	/**
	 * Name of the file the saver is working on, or empty when idle; startSaver uses it to drop a
	 * second save of the same name.
	 */
	private String savingFile;
	/**
	 * A load to start once the running save reports back; the saver receiver starts it and clears
	 * it.
	 */
	private String pendingLoad = "";
	/**
	 * Optional direct listener, called after the STATUS_CHANGE broadcast; when null only the
	 * broadcast is sent.
	 */
	private AudioCacheApi.StatusListener listener;
	/**
	 * Both timestamps are in milliseconds; a change newer than the last successful save means the
	 * cache has unsaved changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Given to each map this service adopts, so a deletion performed by the map is reported as a
	 * DELETED broadcast with the path, or as an error message naming the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		public void onDeleted(String key, String path, boolean success)
		{
			if(success)
				broadcastDeleted(key,path);
			else
				broadcastErrorMessage(key,
					AudioCacheService.this.getString(R.string.unable_to_delete_file,path));
		}
	};
	/**
	 * Fields initialise in declaration order, so deleteListener is already set here while
	 * statusListener is still null; onCreate attaches the status listener afterwards.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanged true until the next
	 * successful save, then sends STATUS_CHANGE with the status name and key.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		public void onStatusChanged(String key, CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			// Notify listeners of the new status:
			Intent intent = new Intent();
			intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zenvitia.newoff.extra.STATUS",status.name());
			intent.putExtra("com.zenvitia.newoff.extra.FILE",key);
			broadcastManager.sendBroadcast(intent);

			if(listener != null)
				listener.onStatusChanged(key,status);
		}
	};

	/**
	 * The size passed to each new AudioCacheMap created in this class.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	
	
	/**
	 * Each bind gets a new ServiceBinder wrapping this service, through which callers use the
	 * AudioCacheApi methods directly.
	 */
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Prepares the notification channel used by getNotificationBuilder, makes sure a live cache
	 * exists with the status listener attached, and registers the four receivers; each null check
	 * keeps a receiver from being registered twice.
	 */
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; on older versions the channel id given to
		// the builder is not needed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel
				= new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			// hide this notification on the lock screen:
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// do not badge the icon this notification points to:
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing or shared empty map so the calls below always act on a map of this
		// service's own.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
		cache.statusListener = statusListener;

		if(downloaderReceiver==null)
		{
			// register broadcast receiver:
			IntentFilter intentFilter
				= new IntentFilter("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zenvitia.newoff.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zenvitia.newoff.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenvitia.newoff.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);

		}

		if(saverReceiver==null)
		{
			// register broadcast receiver:
			IntentFilter intentFilter
				= new IntentFilter("com.zenvitia.newoff.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.zenvitia.newoff.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zenvitia.newoff.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Reset here so the first save request is not mistaken for a duplicate.
			savingFile = "";
		}

		if(loaderReceiver==null)
		{
			// register broadcast receiver:
			IntentFilter intentFilter
				= new IntentFilter("com.zenvitia.newoff.AudioCacheLoader.broadcast.LOADED");

			intentFilter.addAction("com.zenvitia.newoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.zenvitia.newoff.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenvitia.newoff.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}

		if(updaterReceiver==null)
		{
			// register broadcast receiver:
			IntentFilter intentFilter
					= new IntentFilter("com.zenvitia.newoff.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.zenvitia.newoff.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.zenvitia.newoff.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	
	/**
	 * Receivers are unregistered first so no helper result touches the cache during teardown; then
	 * unsaved changes are handed to the saver, and only after that are the listeners detached and
	 * the live cache dropped.
	 */
	public void onDestroy()
	{
		if(downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if(loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver!=null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, because startSaver skips a null map; the saver
		// receiver is already gone, so this instance does not handle the outcome of this save.
		saveIfChanged();

		if(cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the action; START and SET_ITEM do nothing. START_NOT_STICKY keeps the system
	 * from recreating the service after it is killed unless new start requests arrive.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals("com.zenvitia.newoff.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.zenvitia.newoff.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty file name falls back to currentFile; if both are empty,
			// startSaver does nothing.
			String fileName = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
			if((fileName == null || fileName.length() == 0)
				&& currentFile != null && currentFile.length() > 0)
				fileName = currentFile;

			boolean mustSave;
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// successful save.
			if(intent.getBooleanExtra("com.zenvitia.newoff.extra.ONLY_IF_CHANGED", false))
			{
				// only save if changes were made:
				mustSave = hasChanged();
			}
			else
				mustSave = true;

			if(mustSave)
				save(fileName);
		}
		else if(action.equals("com.zenvitia.newoff.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as saving; loadFile ignores an empty name and a file that is already
			// loading.
			String fileName = intent.getStringExtra("com.zenvitia.newoff.extra.FILENAME");
			if((fileName == null || fileName.length() == 0)
					&& currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			loadFile(fileName);
		}
		else if(action.equals("com.zenvitia.newoff.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.zenvitia.newoff.AudioCache.action.DOWNLOAD"))
		{
			// The download key is the source URI; overwrite, autoplay and the autoplay
			// PendingIntent come from extras, with both flags false when absent.
			String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");

			download(key,
			  intent.getBooleanExtra("com.zenvitia.newoff.extra.OVERWRITE", false),
			  intent.getBooleanExtra("com.zenvitia.newoff.extra.AUTOPLAY", false),
			  intent.getParcelableExtra("com.zenvitia.newoff.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.zenvitia.newoff.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");
			deleteItem(key);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Example: a change at 5000 and a save at 4000 gives true; a successful save at 6000 then
	 * gives false. Both start at 0, so a fresh service reports no change.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Always writes the live cache, under whatever name is given.
	 */
	final void save(String fileName)
	{
		startSaver(fileName,cache);
	}

	/**
	 * The name is recorded in loadingFile before the loader starts, so the LOADED result can be
	 * matched against it; a request for the file already loading is ignored.
	 */
	final void loadFile(String fileName)
	{
		if(fileName != null
				&& fileName.length() > 0
				&& !fileName.equals(loadingFile))
		{
			Intent loaderServiceIntent
					= new Intent(this,AudioCacheLoader.class);
			loaderServiceIntent.putExtra("com.zenvitia.newoff.extra.FILENAME",fileName);
			loadingFile = fileName;
			startService(loaderServiceIntent);

			if(fileName.equals(pendingLoad))
				pendingLoad = "";
		}
	}

	/**
	 * False when no downloads are tracked, since pendingDownloads is null then.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null
			&& pendingDownloads.contains(key);
	}

	/**
	 * Returns true at once for a download already in flight, and true without downloading when the
	 * item is cached and its file still exists. Otherwise storage must be available: then the item
	 * is queued, given a file name and handed to FileDownloader, and the result is true. It is
	 * false when there is no cache, the key is empty, or storage is unavailable.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if(isPending(key))
			return true;

		boolean ok = false;
		if(cache != null)
		{
			if(key != null && key.length() > 0)
			{
				// With overwrite set this check is skipped; if the cached file has vanished from
				// disk the item is downloaded again.
				if(!overwrite && cache.isCached(key))
				{
					String f = cache.getPath(key);
					if(new File(f).exists())
					{
						// report a success here:
						cache.setStatus(key,CacheStatus.READY);
						broadcastAlreadyInCache(key,f);
						return true;
					}
				}

				ok = StorageUtils.isStorageAvailable();
				if(ok)
				{
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText("");
					// showNotification increments activeDownloads, and each download started here
					// is matched by one decrement when a receiver sees it end.
					showNotification(builder.build());

					// mark item as queued:
					cache.setStatus(key,CacheStatus.QUEUED);

					File dir = new File(cache.getDirectory());
					dir.mkdirs();

					// The file name is assigned before getPath is read below, so TO_PATH points at
					// the new name.
					String filename = cache.createFileName(key);
					cache.setFileName(key,filename);

					Intent downloaderServiceIntent
						= new Intent(this,FileDownloader.class);

					// Download items to the cache directory:
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.FROM_URI",key);
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.TO_PATH",cache.getPath(key));
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.ACCEPT_HEADER","audio/*");
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.AUTOPLAY",autoplay);
					// The cache file this download belongs to travels with it, so the receiver can
					// tell whether a result is for the live cache or for one switched away from
					// since.
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.AUDIO_CACHE_FILENAME",currentFile);
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.TIMESTAMP",System.currentTimeMillis());
					if(pendingIntent != null)
						downloaderServiceIntent
							.putExtra("com.zenvitia.newoff.extra.AUTOPLAY_INTENT",pendingIntent);

					// do not overwrite existing files:
					downloaderServiceIntent
						.putExtra("com.zenvitia.newoff.extra.OVERWRITE",false);

					ArrayList<String> unacceptable = new ArrayList<String>();
					// reject HTML responses:
					unacceptable.add("text/html");
					downloaderServiceIntent
						.putStringArrayListExtra("com.zenvitia.newoff.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);

					startService(downloaderServiceIntent);

					// Added after the downloader starts; from then on isPending makes repeated
					// requests for this key return true without a new download.
					addPendingDownload(key);
				}
			}
		}

		return ok;
	}

	final void broadcastAlreadyInCache(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FROM_URI",key);
		intent.putExtra("com.zenvitia.newoff.extra.TO_PATH",filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Empty when there is no live cache.
	 */
	public final String getCacheDirectory()
	{
		String path = "";
		if(cache != null)
			path = cache.getDirectory();
		return path;
	}

	final void broadcastDownloaded(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FROM_URI",key);
		intent.putExtra("com.zenvitia.newoff.extra.TO_PATH",filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FILENAME",key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.zenvitia.newoff.extra.FILE",key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FROM_URI",key);
		intent.putExtra("com.zenvitia.newoff.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FILENAME",key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * If no map is stored for the name, an empty one is created, stored and a load of that file is
	 * started; the old cache is not merged in that case. If a map exists, its listeners are
	 * rebound and, when asked, the old cache is merged into it. currentFile is updated in both
	 * cases.
	 */
	final void switchCache(String newCacheId, boolean mergeOldCache)
	{
		AudioCacheMap oldCache = cache;

		// Get new cache:
		cache = getCache(newCacheId);

		if(cache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;

			putCache(newCacheId, cache);

			loadFile(newCacheId);
		}
		else
		{
			// make sure the delete listener is set correctly:
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;

			// Update new cache from current cache:
			if(mergeOldCache)
				if(oldCache != null && cache != oldCache)
					cache.merge(oldCache);
		}
		currentFile = newCacheId;
	}

	final void broadcastSaved(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenvitia.newoff.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenvitia.newoff.extra.FILENAME",key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same as download without overwrite, autoplay or a PendingIntent.
	 */
	public final boolean requestDownload(String key)
	{
		return download(key,false,false,null);
	}

	public final boolean isCached(String key)
	{
		boolean cached;
		if(cache != null)
			cached = cache.isCached(key);
		else
			cached = false;
		return cached;
	}

	public final boolean hasItem(String key)
	{
		boolean found;
		if(cache != null)
			found = cache.contains(key);
		else
			found = false;
		return found;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no live cache.
	 */
	public final CacheItem getItem(String key)
	{
		CacheItem item;
		if(cache != null)
			item = cache.getItem(key);
		else
			item = CacheItem.empty();
		return item;
	}

	/**
	 * Returns true once the item is found marked as cached, even though the file is removed on a
	 * background task whose failure is reported later by broadcast. A missing file resets the
	 * item's state at once; an existing file has it reset only after deletion succeeds. With an
	 * empty path the result is true but nothing is reset.
	 */
	public final boolean deleteItem(final String key)
	{
		boolean ok = false;
		if(cache != null && key != null && key.length() > 0
			&& StorageUtils.isStorageAvailable())
		{
			if(cache.isCached(key))
			{
				ok = true;

				final String path = cache.getPath(key);
				if(path != null && path.length() > 0)
				{
					boolean deleted = false;
					File file = new File(path);
					if(!file.exists())
						deleted = true;
					else
					{
						// Captured so the callback updates the map that held the item, even if the
						// live cache is switched or dropped before the task finishes.
						final AudioCacheMap map = cache;
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							public void onComplete(boolean success)
							{
								if(success)
								{
									// Reset cache status:
									map.setCached(key,false);
									// Reset download status:
									map.setStatus(key,CacheStatus.READY);

									broadcastDeleted(key,path);
								}
								else
									broadcastErrorMessage(key,
										AudioCacheService.this.getString(R.string.unable_to_delete_file,path));
							}
						}).execute(path);
					}

					if(deleted)
					{
						// Reset cache status:
						cache.setCached(key,false);
						// Reset download status:
						cache.setStatus(key,CacheStatus.READY);
					}
				}
			}
		}
		return ok;
	}

	public final void setItemPinned(String key, boolean pinned)
	{
		if(cache != null)
			cache.setCached(key,pinned);
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(key,status);
	}

	public final void setItemProgress(String key, int progress)
	{
		if(cache != null)
			cache.setProgress(key,progress);
	}

	public final void setItemProgressAndStatus(String key, int progress, CacheStatus status)
	{
		if(cache != null)
			cache.setProgressAndStatus(key,progress,status);
	}

	public final String getItemPath(String key)
	{
		String path;
		if(cache != null)
			path = cache.getPath(key);
		else
			path = "";
		return path;
	}

	public final String getItemName(String key)
	{
		String name;
		if(cache != null)
			name = cache.getName(key);
		else
			name = "";
		return name;
	}

	/**
	 * Needs a name, a map, and no running save of that same name. The map is stored in the static
	 * table under the name before the saver starts, so it can be found through getCache by that
	 * name; ContextCompat starts the saver as a foreground service on newer platforms.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if(fileName != null
				&& fileName.length() > 0
				&& map != null)
		{
			// A second save of the same name while one is running is dropped, not queued.
			if(!fileName.equals(savingFile))
			{
				Intent saverServiceIntent
						= new Intent(this, AudioCacheSaver.class);
				putCache(fileName,map);
				saverServiceIntent.putExtra("com.zenvitia.newoff.extra.FILENAME", fileName);
				savingFile = fileName;
				ContextCompat.startForegroundService(this,saverServiceIntent);
			}
		}
	}

	/**
	 * Reads the flag markNotFound writes, from preferences named after this class. A null key
	 * throws; an empty key returns false without reading preferences.
	 */
	static boolean wasNotFound(Context context, String key)
	{
		boolean notFound = false;
		if(key.length() > 0)
		{
			SharedPreferences prefs
				= context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if(prefs != null)
				notFound = prefs.getBoolean("notfound_"+key,false);
		}
		return notFound;
	}

	/**
	 * The flag is written with apply, so the write finishes in the background.
	 */
	private static void markNotFound(Context context, String key)
	{
		// Make sure file will never be loaded again as a cache:
		if(key != null && key.length() > 0)
		{
			SharedPreferences prefs
					= context.getSharedPreferences(
						AudioCacheService.class.getSimpleName(),
						Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_"+key,true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A null map removes the entry; a null or empty key is ignored.
	 */
	public static void putCache(String key, AudioCacheMap map)
	{
		if(key != null && key.length() > 0)
		{
			if(caches == null)
				caches = new ConcurrentHashMap<String,AudioCacheMap>();
			if(map != null)
				caches.put(key,map);
			else
				caches.remove(key);
		}
	}

	/**
	 * Null when the key is empty, nothing was ever stored, or the name has no map.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap map = null;
		if(key != null && key.length() > 0)
		{
			if(caches != null)
				map = caches.get(key);
		}
		return map;
	}

	/**
	 * Saves the live cache under currentFile; nothing happens when currentFile is empty.
	 */
	private void saveIfChanged()
	{
		if(hasChanged())
		{
			startSaver(currentFile,cache);
		}
	}

	/**
	 * Keys of downloads in flight; reset to null whenever it becomes empty.
	 */
	private Set<String> pendingDownloads;
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Number of downloads shown in the notification and not yet finished; clamped at zero when it
	 * would go below.
	 */
	private int activeDownloads;

	/**
	 * Each call restarts the foreground state with the same notification id, so the one
	 * notification is replaced rather than duplicated.
	 */
	private void showNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification,notification);
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so download and progress updates only change its text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles downloader results. A result belongs to the live cache when its cache file name
	 * equals currentFile or when the live map already contains the key; results for other cache
	 * files are passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheStreamId
				= intent.getStringExtra("com.zenvitia.newoff.extra.AUDIO_CACHE_FILENAME");
			boolean currentStream = (cacheStreamId != null
				&& cacheStreamId.equals(currentFile));

			if("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Is the cache still active?
				String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");
				// An unknown key from another cache is not marked as downloading here.
				if(key != null && key.length() > 0
					&& (currentStream || cache.contains(key)))
				{
					// mark item as downloading:
					String filename = intent.getStringExtra("com.zenvitia.newoff.extra.TO_PATH");

					cache.setStatus(key,CacheStatus.DOWNLOADING);

					addPendingDownload(key);

					Intent audioCacheIntent = new Intent();

					audioCacheIntent.setAction("com.zenvitia.newoff.AudioCache.broadcast.DOWNLOADING");
					audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					audioCacheIntent.putExtra("com.zenvitia.newoff.extra.FROM_URI",key);
					audioCacheIntent.putExtra("com.zenvitia.newoff.extra.TO_PATH",filename);

					broadcastManager.sendBroadcast(audioCacheIntent);
				}
			}

			if("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Is the cache still active?
				String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(currentStream || cache.contains(key))
					{
						String filename = intent.getStringExtra("com.zenvitia.newoff.extra.TO_PATH");

						// mark item as downloaded:
						cache.setCached(key,true);
						cache.setStatus(key,CacheStatus.DOWNLOADED);

						boolean autoplay = intent
							.getBooleanExtra("com.zenvitia.newoff.extra.AUTOPLAY",false);

						if(autoplay)
						{
							// Execute any pending intent:
							PendingIntent pendingIntent
								= intent.getParcelableExtra("com.zenvitia.newoff.extra.AUTOPLAY_INTENT");

							if(pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// Read before the key is removed below, since removal would make isPending
						// false.
						boolean wasPending
							= currentStream || isPending(key);

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key,filename);

						// Only a download counted by this service lowers activeDownloads; when the
						// last one ends, pending changes are saved and the notification is
						// removed.
						if(wasPending)
						{
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								// Work is all done, so leave the foreground:
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs whenever the result was started for another cache file, even if the
					// block above already updated the same key in the live map.
					if(!currentStream)
					{
						String file = intent
							.getStringExtra("com.zenvitia.newoff.extra.TO_PATH");
						if(cacheStreamId != null && !cacheStreamId.isEmpty()
							&& key != null && !key.isEmpty()
							&& file != null && !file.isEmpty())
						{
							Intent updateCacheIntent
								= new Intent("com.zenvitia.newoff.AudioCacheUpdater.action.SET_DOWNLOADED",null,
									getApplicationContext(),AudioCacheUpdater.class);

							updateCacheIntent.putExtras(intent.getExtras());

							// these must override any bundled extras:
							updateCacheIntent
								.putExtra("com.zenvitia.newoff.extra.AUDIO_CACHE_FILENAME",cacheStreamId);
							updateCacheIntent
								.putExtra("com.zenvitia.newoff.extra.KEY",key);
							updateCacheIntent
								.putExtra("com.zenvitia.newoff.extra.PATH",file);

							ContextCompat
									.startForegroundService(AudioCacheService.this,updateCacheIntent);
						}
					}
				}
			}

			if("com.zenvitia.newoff.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Is the cache still active?
				String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(currentStream || cache.contains(key))
					{
						long loadedBytes = intent
								.getLongExtra("com.zenvitia.newoff.extra.PROGRESS_BYTES", 0);

						long totalBytes = intent
								.getLongExtra("com.zenvitia.newoff.extra.TOTAL_BYTES", 0);

						String file = intent
							.getStringExtra("com.zenvitia.newoff.extra.TO_PATH");
						// Keeps only the part after the last separator, trying '/' first and '\'
						// only when no '/' exists; for "dir/sub/track.ogg", sep is 7, becomes 8,
						// and the text is "track.ogg".
						if(file == null)
							file = "";
						else
						{
							// keep only the file name:
							int sep = file.lastIndexOf('/');
							if(sep < 0)
								sep = file.lastIndexOf('\\');
							if(sep >= 0)
							{
								++sep;
								file = file.substring(sep);
							}
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(file);
						// Byte counts are narrowed to int for the progress bar, so counts above
						// Integer.MAX_VALUE do not keep their value.
						builder.setProgress((int) totalBytes, (int) loadedBytes, false);
						Notification notification = builder.build();
						// Reusing the foreground notification id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}

				}
			}

			// Same bookkeeping as a finished download, but the item is marked CANCELLED and
			// nothing is rebroadcast.
			if("com.zenvitia.newoff.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Is the cache still active?
				String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(currentStream || cache.contains(key))
					{
						// Notify listeners that download was cancelled:
						cache.setStatus(key,CacheStatus.CANCELLED);

						if(currentStream || isPending(key))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								// Work is all done, so leave the foreground:
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if("com.zenvitia.newoff.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(currentStream || cache.contains(key))
					{
						// Notify listeners that download caused an error:
						cache.setStatus(key,CacheStatus.ERROR);

						// The downloader's own message is preferred; without one a generic error
						// is sent.
						String message
							= intent.getStringExtra("com.zenvitia.newoff.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.zenvitia.newoff.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.zenvitia.newoff.extra.ERROR_MESSAGE",message);
							errorIntent.putExtra("com.zenvitia.newoff.extra.FILE",key);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();

						if(currentStream || isPending(key))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								// Work is all done, so leave the foreground:
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A saved
	 * update fires any autoplay intent and broadcasts DOWNLOADED; for every outcome, only a key
	 * still in pendingDownloads lowers activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;

			if("com.zenvitia.newoff.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.zenvitia.newoff.extra.PATH");

					boolean autoplay = intent
							.getBooleanExtra("com.zenvitia.newoff.extra.AUTOPLAY", false);

					if(autoplay)
					{
						// Execute any pending intent:
						PendingIntent pendingIntent
								= intent.getParcelableExtra("com.zenvitia.newoff.extra.AUTOPLAY_INTENT");

						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// Read before the key is removed, since removal would make isPending false.
					boolean wasPending = isPending(key);

					if(wasPending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key,path);

						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Work is all done, so leave the foreground:
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key,path);
				}
			}
			else if("com.zenvitia.newoff.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Work is all done, so leave the foreground:
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.zenvitia.newoff.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.zenvitia.newoff.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Work is all done, so leave the foreground:
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
