/*
 * Shows a playlist as a plain list and lets the user open nested playlists and view track info.
 * onCreate registers playlistReceiver for the playlist manager's local broadcasts, then starts a
 * load of the private file "playlist". A PLAYLIST_NOT_LOADED reply makes expandShippedPlaylist ask
 * the manager to build and save the playlist from resource arrays; any other reply shows the
 * manager's current playlist. Tapping an item of type "playlist" fetches it and replaces the list.
 * A long press looks up track info, from the item alone for playlists or through
 * MediaMetadataRetriever on a worker thread otherwise, showing progress dialog 3 and then text
 * dialog 2 or a toast, while gettingTrackInfo allows only one lookup at a time.
 */
package com.zenvitia.newoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The playlist screen: lists the current playlist's items, opens remote playlists and shows track
 * info.
 */
public class Audio435513 extends Activity {
    /**
     * Name of the private file loaded at start and saved to after expansion; it is also the id of
     * the playlist built from the shipped arrays.
     */
    private static final String PLAYLIST_FILE = "playlist";
    /**
     * An item whose track type equals this opens as a nested playlist on tap, and on long press
     * gets its info from title and description alone.
     */
    private static final String TRACK_TYPE_PLAYLIST = "playlist";
    /**
     * Joined with suffixes such as "broadcast.PLAYLIST_LOADED" to form the full action strings of
     * the manager's intents and broadcasts.
     */
    private static final String MANAGER = "com.zenvitia.newoff.Audio435513.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.zenvitia.newoff.PlaylistManager.extra.";

    /**
     * Set by ItemPlaylistListener.onError, and only for status codes -3 and -1.
     */
    String lastFailedPage;
    /**
     * Parts of the track-info text; both info callbacks fill all six before composeTrackInfoText
     * joins them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Message for dialog 2, built by composeTrackInfoText and read when onCreateDialog creates
     * that dialog.
     */
    private String trackInfoText;
    /**
     * True from the start of a long-press lookup until a callback calls endTrackInfoLookup; while
     * it is set, further long presses are swallowed.
     */
    private boolean gettingTrackInfo;
    /**
     * Kept index-aligned with the adapter's rows, so a click position maps straight to its
     * AudioItem.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    /**
     * Runs on the main thread through LocalBroadcastManager. NOT_LOADED starts building the
     * playlist from resources; LOADED and EXPANDED both redraw from whatever
     * Audio435513_PlaylistManager.getCurrentPlaylist() returns at that moment.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandShippedPlaylist();
            } else {
                showPlaylist(Audio435513_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list = new ListView(this);
        list.setAdapter(adapter);
        // A tap opens only playlist-type items; a long press always starts a lookup and returns
        // true, so the press is consumed.
        list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> lookUpTrackInfo(items.get(position)));
        setContentView(list);

        // An intent that carries categories matches only a filter that lists all of them, so the
        // default category is added to match broadcasts that include it, as the other services
        // here do.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so a fast reply is not missed; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio435513_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandShippedPlaylist() {
        // Makes an empty playlist, with id "playlist" and the app name, the current one before the
        // expand request goes out.
        Audio435513_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
        // Explicit intent to the manager service; the next four extras are resource ids of
        // parallel arrays of files, titles, descriptions and track types.
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio435513_PlaylistManager.class);
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Requests that the expanded result be saved under PLAYLIST_FILE, the same name onCreate
        // loads from.
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(expand);
    }

    /**
     * Turns the playlist's four parallel arrays into AudioItems by index; every array must be at
     * least as long as files, or this throws ArrayIndexOutOfBoundsException.
     */
    private void showPlaylist(Playlist playlist) {
        List<AudioItem> playlistItems = new ArrayList<>();
        for (int i = 0; i < playlist.files.length; i++) {
            playlistItems.add(new AudioItem(playlist.files[i], playlist.titles[i], playlist.descriptions[i],
                    playlist.trackTypes[i]));
        }
        showItems(playlistItems);
    }

    /**
     * Replaces both lists together: items is cleared and refilled first, then the adapter gets one
     * title row per item, in the same order.
     */
    private void showItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.clear();
        for (AudioItem item : items) {
            adapter.add(item.title);
        }
    }

    /**
     * Non-playlist items are ignored on tap. PlaylistFetcher reports back to ItemPlaylistListener,
     * which swaps the shown list for the fetched entries.
     */
    private void open(AudioItem item) {
        if (TRACK_TYPE_PLAYLIST.equals(item.trackType)) {
            new PlaylistFetcher(item.file, new ItemPlaylistListener(this, item)).start();
        }
    }

    private boolean lookUpTrackInfo(AudioItem item) {
        // A lookup is already running, so the press is swallowed rather than starting a second
        // dialog and thread.
        if (gettingTrackInfo) {
            return true;
        }
        gettingTrackInfo = true;
        // Progress dialog 3 stays up until a callback removes it.
        showDialog(3);
        if (TRACK_TYPE_PLAYLIST.equals(item.trackType)) {
            // Posted rather than run inline, so it runs on the main thread after the current touch
            // event has been handled.
            list.post(new ShowPlaylistItemInfo(this, item));
        } else {
            // Metadata extraction from a URL or file can block, so it runs on a new thread and
            // every result goes back through runOnUiThread.
            new Thread(() -> {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // item.file is passed as a URI string with no extra headers; a failure here
                    // throws a RuntimeException such as IllegalArgumentException, which is handled
                    // below.
                    retriever.setDataSource(item.file, new HashMap<>());
                    // extractMetadata yields null for a missing key; label later turns those into
                    // null, and composeTrackInfoText drops them.
                    TrackInfo trackInfo = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    runOnUiThread(() -> new ItemTrackInfoListener(this, item).onTrackInfo(trackInfo));
                } catch (RuntimeException ex) {
                    // Clears the busy flag first, then TrackInfoFailed removes dialog 3 and shows
                    // a toast.
                    runOnUiThread(() -> {
                        endTrackInfoLookup(this);
                        new TrackInfoFailed(this).run();
                    });
                } finally {
                    try {
                        // Release runs on success and on failure alike.
                        retriever.release();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is fixed when the dialog is first created, and showDialog reuses a
            // created dialog, so callers remove dialog 2 before each showDialog(2) to get the
            // current trackInfoText.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Returns null for a null or empty value, so composeTrackInfoText skips the line; otherwise it
     * fills the format resource with the value.
     */
    private String label(int format, String value) {
        return value == null || value.isEmpty() ? null : getString(format, value);
    }

    /**
     * Called when a nested playlist arrives: the window title becomes the opened item's title and
     * the list shows the fetched entries.
     */
    static void showLoadedPlaylist(Audio435513 audio, AudioItem item, LoadedPlaylist loadedPlaylist) {
        audio.setTitle(item.title);
        audio.showItems(loadedPlaylist.items);
    }

    /**
     * Joins the six parts in a fixed order: title, labelled artist, album and year, shoutcast,
     * description. Null or empty parts are skipped, and a newline goes only between kept parts.
     * Example: title "Song", artist null, album "LP" and the rest empty give "Song", a newline,
     * then the album label filled with "LP".
     */
    static void composeTrackInfoText(Audio435513 audio) {
        StringBuilder text = new StringBuilder();
        for (String line : new String[] {audio.trackInfoTitle,
                audio.label(R.string.track_info_artist, audio.trackInfoArtist),
                audio.label(R.string.track_info_album, audio.trackInfoAlbum),
                audio.label(R.string.track_info_year, audio.trackInfoYear),
                audio.trackInfoShoutcast, audio.trackInfoDescription}) {
            if (line != null && !line.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        audio.trackInfoText = text.toString();
    }

    /**
     * Dropping dialog 2 makes the next showDialog(2) call onCreateDialog again with fresh text.
     */
    static void removeTrackInfoDialog(Audio435513 audio) {
        audio.removeDialog(2);
    }

    /**
     * Clears the flag that blocks new long-press lookups.
     */
    static void endTrackInfoLookup(Audio435513 audio) {
        audio.gettingTrackInfo = false;
    }

    /**
     * Playlist callback bound to one item. A loaded playlist is passed back to the activity together
     * with that item.
     */
    static final class ItemPlaylistListener implements PlaylistFetcher.PlaylistListener {

        final Audio435513 audio;

        final AudioItem item;

        ItemPlaylistListener(Audio435513 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // implementation of PlaylistListener interface

        @Override
        public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist) {
            showLoadedPlaylist(audio, item, loadedPlaylist);
        }

        @Override
        public final void onError(String error, int statusCode) {
            // Only codes -3 and -1 store the error text as the last failed page. Other codes are
            // ignored.
            switch (statusCode) {
                case -3:
                case -1:
                    audio.lastFailedPage = error;
                    break;
            }
        }

    }

    /**
     * Track-info callback for one item. It fills the activity's track-info fields, then shows dialog
     * 2.
     */
    static final class ItemTrackInfoListener implements TrackInfoListener {

        final Audio435513 audio;

        final AudioItem item;

        ItemTrackInfoListener(Audio435513 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // implementation of TrackInfoListener interface

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);
            // Dropping dialog 2 forces it to be rebuilt with the text composed below.
            removeTrackInfoDialog(audio);
            audio.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year set to empty strings
            // rather than null.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Shoutcast text is always empty on this path.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Must come after all the field assignments above, since it reads them.
            composeTrackInfoText(audio);
            audio.showingTrackInfo = true;
            // Cleared before showDialog, so a new long press is allowed once the info is shown.
            endTrackInfoLookup(audio);
            audio.showDialog(2);
        }

    }

    /**
     * Shows the track-info dialog for an item using only its title and description. Artist, album,
     * year and shoutcast are left empty.
     */
    static final class ShowPlaylistItemInfo implements Runnable {

        final Audio435513 audio;

        final AudioItem item;

        ShowPlaylistItemInfo(Audio435513 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // implementation of Runnable interface

        @Override
        public final void run() {
            // Same steps as ItemTrackInfoListener.onTrackInfo without metadata: the spinner goes,
            // the old dialog 2 is dropped, the flag is cleared, the fields are filled, the text is
            // composed, then dialog 2 is shown.
            audio.removeDialog(3);
            removeTrackInfoDialog(audio);
            endTrackInfoLookup(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            composeTrackInfoText(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

    }

    /**
     * Failure path of a lookup: removes progress dialog 3 and shows a long toast. It does not
     * clear gettingTrackInfo; the caller calls endTrackInfoLookup first.
     */
    static final class TrackInfoFailed implements Runnable {

        final Audio435513 audio;

        TrackInfoFailed(Audio435513 audio) {
            this.audio = audio;
        }

        // implementation of Runnable interface

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
