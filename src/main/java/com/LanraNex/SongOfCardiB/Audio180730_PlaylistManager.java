/*
 * An IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents for playlists and reports
 * each outcome with a broadcast. Loading and expanding run one at a time on the worker thread. A
 * cancel is caught in onStartCommand on the main thread, which marks the current loader and
 * expander so the worker sees it when its step returns. The playlist that was loaded or expanded
 * goes into a static field shared with other components, and EXPAND and SAVE both work on that
 * field. Every status change is also written to SharedPreferences, so the static status helpers
 * can answer without binding to the service.
 */
package com.LanraNex.SongOfCardiB;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, saving, and otherwise handling
 * background operations on Playlists.
 */
public class Audio180730_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcastError sends this value to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Replaced by each load and each save; the main thread may set its state to CANCELLED while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so after a cancel any later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio180730_PlaylistManager() {
        super("Audio180730_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted here, so the file write can finish; otherwise a
        // loader that is reading or writing is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.LoaderState.READING || loader.state == Playlist.PlaylistLoader.LoaderState.WRITING)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

            // The expander is cancelled whatever the status is, as long as it is still pending or
            // running.
            if(expander != null) {
                if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                {
                    expander.cancel();
                }
            }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action  = intent != null ? intent.getAction() : null;
        // Handled here, before super queues the intent, because onHandleIntent would only see the
        // cancel after the current intent has finished; the queued CANCEL intent itself does
        // nothing there.
        if("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.CANCEL".equals(action))
        {
            cancelled = true;

            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if(expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A missing or empty filename skips loading and reports ERROR_LOADING;
                // broadcastError leaves out a null filename.
                if(filename != null && !"".equals(filename) ) {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // All three cancel signals are checked after loadPlaylist returns, because a
                    // cancel can arrive from the main thread at any point during the load.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = p;
                            broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Here the status tells receivers why nothing loaded: NOT_FOUND, STALE
                            // or ERROR_LOADING, or still LOADING when the loader reported FAILED
                            // without an exception.
                            broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else // cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // A local copy, so every later step of this expansion uses the same playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist incompletePlaylist = currentPlaylist;

                if(incompletePlaylist != null) {
                    String incompletePlaylistId = incompletePlaylist.id;

                    // Callers must supply all four ids; 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, which is not
                    // caught here.
                    int filesResid = intent.getIntExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResid = intent.getIntExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResid = intent.getIntExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResid = intent.getIntExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME");

                    // An empty filename disables saving, but a null filename passes this test when
                    // the flag is true. savePlaylist then rejects it and broadcasts ERROR_SAVING
                    // after PLAYLIST_EXPANDED has been sent.
                    boolean updateExistingFile = !"".equals(filename) && intent.getBooleanExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The field is set before expand runs, so a CANCEL or onDestroy on the
                            // main thread can reach this expander while it runs.
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);

                            String[] files = resources.getStringArray(filesResid);
                            String[] titles = resources.getStringArray(titlesResid);
                            String[] descriptions = resources.getStringArray(descriptionsResid);
                            String[] trackTypes = resources.getStringArray(trackTypesResid);

                            // Copies the playlist's metadata onto the expander so that the
                            // expanded playlist keeps it.
                            expander.source = incompletePlaylist.source;
                            expander.version = incompletePlaylist.version;
                            expander.category = incompletePlaylist.category;
                            expander.options = incompletePlaylist.options;

                            p = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();

                        }
                    }

                    // Cancellation is checked first, so it wins over any playlist that expand
                    // still returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The broadcast goes out before the optional save. Receivers therefore see
                        // EXPANDED first, and then the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        currentPlaylist = p;

                        broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        sendBroadcast(broadcast);

                        if (updateExistingFile) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompletePlaylistId);
                    }
                }
                else
                {
                    // No current playlist exists, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or too old, and sets
     * the status for each case except a FAILED or cancelled loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();

        try {

            // The time is taken before the load, so the age is measured from the start of the
            // load. For example, a file saved 1,000 ms earlier with maxAge 86,400,000 is FRESH.
            long nowMillis = System.currentTimeMillis();

            loader.load(this, filename);

            if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
            {
            }
            else
            {
                long ageMillis = nowMillis - loader.savedAtMillis;

                // A maxAge of zero or less turns off the age check. A negative age, meaning the
                // saved time is later than now, counts as STALE when the check is on.
                if(maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
                    p = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        if(p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a new loader for writing, and the field is replaced so
            // that a CANCEL can see it.
            loader = new Playlist.PlaylistLoader(p);

            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.WRITING;

                    DataOutputStream d = null;

                    try {
                        // MODE_PRIVATE creates or overwrites a file in the app's private storage.
                        d = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        this.loader.write(d);
                        loader.state = Playlist.PlaylistLoader.LoaderState.WRITTEN;
                    } catch (IOException e) {
                        // The state is marked FAILED and the exception rethrown, so the outer
                        // catch leads to ERROR_SAVING.
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        throw e;
                    }
                    finally {
                        // Flushing is needed because the BufferedOutputStream may still hold
                        // bytes; the stream is closed even when flush fails. An IOException from
                        // flush or close reaches the outer catch and gives ERROR_SAVING even after
                        // the state is WRITTEN.
                        if (d != null) {
                            try {
                                d.flush();
                            } finally {
                                d.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                // Reached only after a successful write and broadcast; returning here skips the
                // error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException during
        // writing, flushing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated before the preference is written, because broadcastError reads the
        // field right after this call.
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager", Context.MODE_PRIVATE);

        if(sp != null)
        {
            if(sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read only the stored status, so they go on reporting LOADING, EXPANDING or
     * SAVING until the next setStatus call, even if the service is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = getStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The error broadcast carries the current status so receivers can tell a cancel from a
     * failure; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", fileName);

        if(playlistId != null)
            broadcast.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
}
