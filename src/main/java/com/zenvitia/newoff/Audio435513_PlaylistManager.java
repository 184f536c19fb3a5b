/*
 * Runs playlist work in the background as an IntentService: a load intent reads a playlist file
 * and checks its age, an expand intent adds entries from string-array resources to the current
 * playlist and may save it, and a save intent writes the current playlist to a file. Each job
 * records its progress as a PlaylistStatus, both in a field and in SharedPreferences, so other
 * components can poll it through the static isX helpers. Results go out as local broadcasts, and
 * the playlist that was loaded or expanded becomes the static current playlist. A cancel intent is
 * acted on in onStartCommand, on the main thread, so that it can stop a job the worker thread is
 * still running.
 */
package com.zenvitia.newoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a worker thread, so the
 * load, expand and save jobs never overlap within one instance.
 */
public class Audio435513_PlaylistManager extends IntentService {
    
    // Class that deals with the loading, expanding and saving of playlists on a background thread

    // actions

    private static final String ACTION_LOAD = "com.zenvitia.newoff.Audio435513.PlaylistManager.action.LOAD";
    /**
     * The four action strings are matched with equals() in onHandleIntent and onStartCommand; an
     * intent with any other action does nothing.
     */
    private static final String ACTION_EXPAND = "com.zenvitia.newoff.Audio435513.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenvitia.newoff.Audio435513.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenvitia.newoff.Audio435513.PlaylistManager.action.CANCEL";
    
    // prefix returned by getExtraPrefix(), also the base of the shared preferences name

    private static final String EXTRA_PREFIX = "com.zenvitia.newoff.Audio435513.PlaylistManager.";

    // action parameters (extras)

    private static final String EXTRA_KEY_PREFIX = "com.zenvitia.newoff.PlaylistManager.";
    /**
     * Extra keys use EXTRA_KEY_PREFIX, not EXTRA_PREFIX. Senders and broadcast receivers must
     * build them the same way.
     */
    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    // module-level instance of the current playlist. Loading and expanding replace it,
    // and it is this Playlist instance that gets saved
    
    private static Playlist currentPlaylist = null;
    
    // broadcast messages

    private static final String broadcastMessagePrefix = "com.zenvitia.newoff.Audio435513.PlaylistManager.broadcast.";
    /**
     * The broadcast action names receivers must register for; each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String broadcastPlaylistLoaded = broadcastMessagePrefix + "PLAYLIST_LOADED"; 
    private static final String broadcastPlaylistExpanded = broadcastMessagePrefix + "PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved = broadcastMessagePrefix + "PLAYLIST_SAVED";
    private static final String broadcastPlaylistNotLoaded = broadcastMessagePrefix + "PLAYLIST_NOT_LOADED"; 
    private static final String broadcastError = broadcastMessagePrefix + "ERROR";

    // keys for data extras in broadcast messages
    
    private static final String keyStatus = EXTRA_KEY_PREFIX + "extra.STATUS";
    private static final String keyPlaylistId = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // fields related to loading playlists from file and expanding them

    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Written by the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, so all three are volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    // broadcaster (sends intents to UI so they can react to playlist loading events)
    
    private LocalBroadcastManager broadcaster;
    
    public Audio435513_PlaylistManager() {
        super("Audio435513_PlaylistManager");
    }
    
    public static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist. Any readable
     * file is then accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio435513_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
            // handler for intents passed to this service
            
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
               
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // the maximum age for an acceptable Playlist loaded from its file; an older
                // Playlist is reported as stale and not loaded. If zero there is no age limit

                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                // A null or empty file name never reaches loadPlaylist; it ends as ERROR_LOADING,
                // and the error broadcast leaves out the file name when it is null.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // check if it was cancelled in the meantime: do not proceed if PlaylistManager
                // was instructed not to
                
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                if (playlist != null) {
                    // notify user of load; the loaded Playlist becomes the current one
                    
                    notifyPlaylistLoaded(playlist, fileName);
                } else {
                    // The playlist is always null here. The broadcast carries the status
                    // loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                    notifyPlaylistNotLoaded(playlist, fileName);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // expansion builds on top of existing current Playlist. It will fail if the user
                // has not loaded a Playlist first
                
                Playlist currentPlaylist = Audio435513_PlaylistManager.currentPlaylist;
                // The current playlist is read once into a local, so a setCurrentPlaylist call
                // from elsewhere does not change the playlist this job expands.
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    Playlist loadedFromRaw = null;

                    // load Playlist entries from string-array resources
                    
                    int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag only matters when the file name is not the empty string. A null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                    // check if it was cancelled in the meantime: do not proceed if PlaylistManager
                    // was instructed not to
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            
                            // The builder is kept in a field rather than a local so that
                            // onStartCommand and onDestroy can cancel it while addItems or build
                            // is running.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            String[] items      = res.getStringArray(filesResId);
                            String[] titles     = res.getStringArray(titlesResId);
                            String[] details    = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // prime it with information from the current Playlist
                            
                            playlistExpander.files = currentPlaylist.files;
                            playlistExpander.descriptions = currentPlaylist.descriptions;
                            playlistExpander.titles = currentPlaylist.titles;
                            playlistExpander.trackTypes = currentPlaylist.trackTypes;
                            
                            loadedFromRaw = playlistExpander.addItems(items, titles, details, trackTypes).build();

                        }
                    }
                    
                    // Checked after build because a cancel can arrive while the resources are
                    // being added; in that case the built result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    
                    // AudioService receives the expanded playlist, which notifyPlaylistExpanded
                    // makes current. The save, if any, happens after that broadcast.
                    if (loadedFromRaw != null) {
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        // The save runs only after the broadcast, so receivers hear of the
                        // expansion before any SAVED or ERROR_SAVING status appears.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(loadedFromRaw);
                        notifyPlaylistExpanded(loadedFromRaw);
                        if (saveAfterExpanding) {
                            savePlaylist(loadedFromRaw, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    return;
                }
                
                // Reached only when no playlist has been loaded or set, so there is neither a file
                // name nor a playlist id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = Audio435513_PlaylistManager.currentPlaylist;
                // Saves whatever playlist is current at this moment. If none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }   
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is the only point where a
        // running job can be reached. The flag and the loader state are set first, so checks on
        // the worker thread see them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; 
                if (playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but the branch for it in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio435513_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the status field, so they work from any
     * component that holds a ContextWrapper, whether or not this service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The SAVING guard keeps a save from being cancelled, because savePlaylist reuses the
     * fileLoader field for writing. Only loads or expansions still PENDING or RUNNING are stopped.
     */
    @Override
    public void onDestroy() {

        // cancel any file load or expansion that is still in progress

        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING || playlistExpander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING)) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    // helper methods for doing the actual work

    private Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        try {
            // The clock is read before the load so that the age is measured against the moment
            // loading began; the file's timestamp is subtracted from it.
            final long fileLoadedFrom = System.currentTimeMillis(); 
            fileLoader.load(this, fileName);
            // A FAILED state without an exception reports ERROR_LOADING and returns null.
            if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                long age = fileLoadedFrom - fileLoader.timestamp;
                // A zero or negative limit accepts any file. Otherwise the age must fall between 0
                // and the limit inclusive, so a timestamp later than the start time counts as
                // STALE.
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                    playlist = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // Both a playlist and a non-empty file name are required. If either is missing, or the
        // write throws IOException, the method falls through to ERROR_SAVING and an error
        // broadcast; only success returns early.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one that wraps the playlist being written.
            // onDestroy relies on the SAVING status to leave this one alone.
            fileLoader = new Playlist.PlaylistFile(playlist);
            try {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                notifyPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    // helpers for persisting status to SharedPreferences so other components can read it
    
    private void saveStatus(String key, PlaylistStatus value) {
        // The preferences file name is EXTRA_PREFIX without its trailing dot. readStatus derives
        // the same name, so the two must stay in step.
        SharedPreferences sharedPreferences = this.getSharedPreferences(EXTRA_PREFIX.substring(0, EXTRA_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so by the time a broadcast goes out, readStatus
                // in other components already sees the new status.
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here, which keeps the field, used by the broadcasts, and
     * the persisted copy, used by the static readers, equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(EXTRA_PREFIX.substring(0, EXTRA_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // Returns UNKNOWN until some job has stored a status, for example on a first run.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
   
    private void notifyPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent notify = new Intent();
            notify.setAction(broadcastPlaylistLoaded);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(playlist);
            notify.putExtra(EXTRA_FILENAME, fileName);
            notify.putExtra(keyPlaylistId, playlist.id);
            broadcaster.sendBroadcast(notify);
        }
    }
    
    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent notify = new Intent();
            notify.setAction(broadcastPlaylistExpanded);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            notify.putExtra(keyPlaylistId, playlist.id);
            broadcaster.sendBroadcast(notify);
        }
    }
    
    private void notifyPlaylistSaved(String playlistFileName) {
        Intent notify = new Intent();
        notify.setAction(broadcastPlaylistSaved);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(notify);
    }

    private void notifyPlaylistNotLoaded(Playlist playlist, String fileName) {
        // notify caller because they did ask for a load
        Intent notify = new Intent();
        notify.setAction(broadcastPlaylistNotLoaded);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent here is the one loadPlaylist stored last, which lets receivers tell a
        // stale file from a missing or unreadable one.
        notify.putExtra(keyStatus, status.name());
        notify.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(notify);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent notify = new Intent();
        notify.setAction(broadcastError);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present. The file name and playlist id are added only when
        // they are non-null, so receivers must allow for either being missing.
        notify.putExtra(keyStatus, status.name());
        if (fileName != null) {
            notify.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            notify.putExtra(keyPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(notify);
    }
    
}
