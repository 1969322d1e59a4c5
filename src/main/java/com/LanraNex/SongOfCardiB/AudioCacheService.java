/*
 * Runs an Android service that owns an audio download cache map and hands downloads, deletions,
 * cache saves and cache loads to other services, then turns their result broadcasts into this
 * service's own AudioCache broadcasts. onCreate registers three receivers for FileDownloader,
 * AudioCacheSaver and AudioCacheLoader results, and onStartCommand routes each action to
 * saveCache, loadCache, download or delete. The saving and loading flags and the pendingSaveName
 * and pendingLoadName fields tie each result broadcast to the request in flight. nextFileName
 * holds a load that was asked for while a save was running. The ProgressTask methods forward to
 * the map, and status changes from the map reach broadcastStatus and the optional external
 * listener.
 */
package com.LanraNex.SongOfCardiB;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ProgressTask by delegating to the cache field, so a client bound through onBind can
 * query and update item state through the service itself, even after a load has swapped in a new
 * map.
 */
public class AudioCacheService
        extends Service
        implements ProgressTask
{
    /**
     * Holds the name of the last file whose load completed; only the LOADED branch of
     * AudioCacheLoaderReceiver sets it. onDestroy saves back to this name, and while it is still
     * empty saveCache ignores the request, so nothing is written.
     */
    String cacheFileName     = "";
    /**
     * Holds a load request deferred because a save was in progress; only the latest one is kept,
     * so a second deferred loadCache call replaces the first. It is cleared when that load starts
     * or by the saver receiver after it retries.
     */
    String nextFileName      = "";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service, which gives the client
        // access to the ProgressTask methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * The map that holds per-URI status, path and cached flags. A completed load replaces it,
     * onDestroy sets it to null, and that is why every delegating method checks it for null.
     */
    ProgressTask cache = new AudioCacheMap();

    /**
     * Optional external observer set through setListener; it sees the same status changes that go
     * out as STATUS_CHANGE broadcasts.
     */
    private ProgressTask.Listener listener;

    /**
     * Lifecyle init event for the Service.
     *
     */
    @Override
    public void onCreate()
    {
        //.----------------------------------------------------------------------
        //.                   Init the ProgressTask System.
        //.----------------------------------------------------------------------
        /*
         *  Make sure we have a valid instance of the cache map.
         */
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE )
            this.cache = new AudioCacheMap();
        /*
         *  Forward cache status changes as broadcasts and to the registered listener.
         */
        this.cache.setListener (new ProgressTask.Listener()
        {
            // The map calls this on each status change; the service relays that change both as a
            // broadcast and to the external listener.
            @Override
            public final void onStatusChanged(final String file, final CacheItem.Status status)
            {
                    AudioCacheService.this.broadcastStatus(file, status);
                    // The external listener is read on each call, so a listener set after onCreate
                    // still receives later changes.
                    if (AudioCacheService.this.listener != null)
                    {
                        AudioCacheService.this.listener.onStatusChanged(file, status);
                    }
            }
        });

        //.----------------------------------------------------------------------
        //.               Register this service to receive broadcasts.
        //.----------------------------------------------------------------------
        /*
         * Register FileDownloader broadcasts.
         */
        if (this.downloaderReceiver == null)
        {
            // Listens for the four FileDownloader result actions. The null check on the receiver
            // field keeps a receiver from being registered twice. Every category on an intent must
            // appear in the filter, so adding CATEGORY_DEFAULT lets broadcasts that carry that
            // category still match.
            final IntentFilter intentFilter =
                    new IntentFilter("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.DOWNLOADED"	);
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.DOWNLOADING"	);
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.CANCELLED"	);
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.ERROR"		);
            intentFilter.addCategory    (Intent.CATEGORY_DEFAULT										    );

            this.downloaderReceiver = new FileDownloaderReceiver();
            // Registered through the helper so that the RECEIVER_NOT_EXPORTED flag is used where
            // the platform supports it.
            registerPrivateReceiver( this.downloaderReceiver,	intentFilter   	);
        }

        /*
         * Register AudioCacheSaver broadcasts.
         */
        if (this.saverReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter( "com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.ERROR"	  );
            intentFilter.addCategory    (Intent.CATEGORY_DEFAULT										  );

            this.saverReceiver = new AudioCacheSaverReceiver();
            registerPrivateReceiver( this.saverReceiver, intentFilter );
            // The save bookkeeping is reset only when the receiver is first registered, so no save
            // is counted as pending before any has been requested.
            this.saving = false;
            this.pendingSaveName = "";
        }

        /*
         * Register AudioCacheLoader broadcasts.
         */
        if (this.loaderReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter( "com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.CANCELLED"	);
            intentFilter.addAction		("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.ERROR"	    );
            intentFilter.addCategory    (Intent.CATEGORY_DEFAULT										    );

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            registerPrivateReceiver( this.loaderReceiver, intentFilter );
            // Same reset for load bookkeeping; pendingLoadName becomes an empty string instead of
            // null, which keeps equals comparisons defined.
            this.loading    = false;
            this.pendingLoadName = "";
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED needs API 33 (TIRAMISU), so on that level and later the flag keeps
     * other apps' broadcasts out; older levels fall back to the two-argument registerReceiver.
     */
    private void registerPrivateReceiver (final BroadcastReceiver receiver, final IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        else
            registerReceiver( receiver, filter );
    }

    /*
     *  Saving support.
     */
    private boolean saving = false;
    /**
     * Kept in a field so that onDestroy can unregister the same instance and so that onCreate can
     * tell that it is already registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /*
     *  Loading support.
     */
    private boolean loading = false;
    private AudioCacheLoaderReceiver loaderReceiver;
    /*
     *  File downloading support.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /*
     * Pending requests.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight; loader broadcasts whose FILENAME differs are ignored, and
     * loadCache refuses a second request for the same name while this one is pending.
     */
    private String pendingLoadName;

    /**
     * Service startup handler.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Each start intent carries one action. START and SET_ITEM only make sure the service is
        // started; the others read their extras and delegate.
        final String action = intent.getAction();
        if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.SAVE_CACHE"))
        {
            // SAVE_CACHE and LOAD_CACHE take an optional FILENAME extra.
            String file = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
            // A missing or empty name falls back to the default file. For example, a SAVE_CACHE
            // intent with FILENAME "" saves to com.LanraNex.SongOfCardiB_cache.dat.
            if (file == null || file.length() == 0) file = "com.LanraNex.SongOfCardiB_cache.dat";

            this.saveCache(file);
        }
        else if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.LanraNex.SongOfCardiB_cache.dat";

            this.loadCache(file);
        }
        else if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.DOWNLOAD"))
        {
            final String from_url    = intent.getStringExtra ("com.LanraNex.SongOfCardiB.extra.FROM_URI");
            // Both flags default to false when the extras are absent. overwrite decides whether an
            // existing cached copy is reused; autoplay is passed along and echoed back in the
            // completion broadcasts.
            final boolean overwrite  = intent.getBooleanExtra("com.LanraNex.SongOfCardiB.extra.OVERWRITE", false);
            final boolean autoplay   = intent.getBooleanExtra("com.LanraNex.SongOfCardiB.extra.AUTOPLAY",  false);

            this.download(from_url, overwrite, autoplay);
        }
        else if (action.equals("com.LanraNex.SongOfCardiB.AudioCache.action.DELETE"))
        {
            // DELETE only needs the source URI; delete looks up the local path from the map.
            final String from_url  = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI");
            this.delete(from_url);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Service teardown handler.
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first and their flags reset, so the broadcasts that follow no
        // longer reach this instance.
        if (this.downloaderReceiver != null)
        {
            this.unregisterReceiver (this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.unregisterReceiver (this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null)
        {
            this.unregisterReceiver (this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.pendingLoadName = "";
        }

        // Asks for a final save to the last loaded file name. The saver receiver is gone by now,
        // so this instance does not observe the result, and pendingSaveName was just reset, so the
        // duplicate check does not block the request. If no load ever completed, the name is empty
        // and saveCache does nothing.
        this.saveCache(this.cacheFileName);

        // Detaching the listener stops the map from calling back into a destroyed service; later
        // delegating calls then return their defaults.
        if (this.cache != null)
            this.cache.setListener (null);
        this.cache = null;
    }

    /**
     * Starts AudioCacheSaver with the whole map as an extra, plus the target name. It ignores null
     * or empty names, a null cache, and a name equal to the save already pending. For example, two
     * calls with "a.dat" before SAVED arrives start only one save. The receiver clears saving and
     * pendingSaveName when SAVED, CANCELLED or ERROR arrives for that name.
     */
    final void saveCache (final String file)
    {
        if (file != null &&
                file.length() > 0 &&
                this.cache !=null &&
                !file.equals(this.pendingSaveName ))
        {
            final Intent intent = new Intent (this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap, the same type the loader result
            // is cast back to when a load completes.
            intent.putExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.LanraNex.SongOfCardiB.extra.FILENAME",    file								);

            this.saving = true;
            this.pendingSaveName = file;

            this.startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file, with the same guards as saveCache but checked against
     * pendingLoadName. The loading flag is not checked, so a load for a different name can start
     * while one is pending; pendingLoadName then moves to the newer name and only its result is
     * handled.
     */
    final void loadCache (final String file)
    {
        if (file != null &&
                file.length() > 0 &&
                this.cache !=null &&
                !file.equals(this.pendingLoadName ))
        {
            // While a save is pending, the load waits in nextFileName until that save ends.
            if (this.saving)
            {
                // For example, while "a.dat" is being saved, loadCache("b.dat") stores "b.dat"
                // here and returns. When the save result for "a.dat" arrives, the receiver calls
                // loadCache("b.dat") again, which now starts the loader.
                this.nextFileName = file;
                return;
            }

            final Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra("com.LanraNex.SongOfCardiB.extra.FILENAME",    file);

            this.loading = true;
            this.pendingLoadName = file;

            this.startService(intent);

            // Once the deferred name is actually started, clearing it keeps the saver receiver
            // from retrying it.
            if (file.equals(this.nextFileName))
                this.nextFileName ="";
        }
    }

    /**
     * Returns true when a usable cached copy exists, or when a download was queued and started. It
     * returns false for a null cache, a null or empty URI, or when the device is offline and no
     * cached copy was found.
     */
    public final boolean download( final String fromUri, boolean overwrite, boolean autoplay )
    {
        if (cache !=  null && fromUri != null && fromUri.length() > 0)
        {
            //
            // If no need to overwrite or re-download then notify listeners and bail out.
            //
            if (!overwrite && cache.isCached(fromUri))
            {
                // The cached flag alone is not trusted; if the file at the recorded path is gone,
                // control falls through and the item is downloaded again.
                final String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists())
                {
                    // Setting READY goes through the map's listener, so a STATUS_CHANGE broadcast
                    // goes out before ALREADY_IN_CACHE.
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.LanraNex.SongOfCardiB.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI", fromUri);
                    intent.putExtra("com.LanraNex.SongOfCardiB.extra.TO_PATH", toPath);
                    intent.putExtra("com.LanraNex.SongOfCardiB.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }
            //
            // Do we have Internet?
            //
            if (NetworkUtils.isOnline())
            {
                //
                // Predetermine the cache pathname and queue the file.
                //
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File (cache.cacheDir())).mkdirs();
                // The path is chosen and stored before the download starts. The TO_PATH extra
                // below reads it back from the map, and the receiver's isTracked check depends on
                // the item already being in the map.
                cache.setPath(fromUri, cache.createPath (fromUri));
                //
                // Fire up an asynchronous intent.
                //
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra ("com.LanraNex.SongOfCardiB.extra.FROM_URI",  			   fromUri       );
                intent.putExtra ("com.LanraNex.SongOfCardiB.extra.TO_PATH",   			   cache.getPath(fromUri));
                // The download asks for any audio type, and the list below marks text/html as
                // unacceptable, so an HTML page served in place of audio is not accepted as the
                // file.
                intent.putExtra ("com.LanraNex.SongOfCardiB.extra.ACCEPT_HEADER",   	   "audio/*"     );
                intent.putExtra ("com.LanraNex.SongOfCardiB.extra.AUTOPLAY",              autoplay);
                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // controls the cached-copy check above.
                intent.putExtra ("com.LanraNex.SongOfCardiB.extra.OVERWRITE",             false    );

                final ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");

                intent.putStringArrayListExtra("com.LanraNex.SongOfCardiB.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts FileDownloader results into AudioCache broadcasts and map updates. Each branch acts
     * only for a non-empty URI that the map tracks, so results for items that were never queued
     * here are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String	fromUri;
            String	toPath;
            String	msg;
            boolean	autoplay;

            final String action = intent.getAction();
            /*
             *  Downloading object?
             */
            if ("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                //
                // Item is being actively downloaded.
                //
                fromUri = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri) )
                {
                    toPath = intent.getStringExtra( "com.LanraNex.SongOfCardiB.extra.TO_PATH" );

                    // The status update triggers STATUS_CHANGE through the map's listener; the
                    // DOWNLOADING broadcast that follows adds the target path.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    final Intent _intent = new Intent();
                    _intent.setAction ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.DOWNLOADING");
                    _intent.addCategory     (Intent.CATEGORY_DEFAULT );
                    _intent.putExtra  ("com.LanraNex.SongOfCardiB.extra.FROM_URI", fromUri         );
                    _intent.putExtra  ("com.LanraNex.SongOfCardiB.extra.TO_PATH",  toPath            );

                    AudioCacheService.this.sendBroadcast(_intent);
                }
            }
            /*
             *  Downloaded object?
             */
            if ("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                //
                // Item has been cached.
                //
                fromUri = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri) )
                {
                    toPath = intent.getStringExtra( "com.LanraNex.SongOfCardiB.extra.TO_PATH" );

                    // The cached flag is set before the status, so code that reacts to DOWNLOADED
                    // through the listener already sees isCached as true.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // The autoplay flag that download passed in comes back from the downloader and
                    // is forwarded, so the receiver of DOWNLOADED can decide whether to play.
                    autoplay = intent.getBooleanExtra( "com.LanraNex.SongOfCardiB.extra.AUTOPLAY", false );

                    final Intent _intent = new Intent();
                    _intent.setAction       ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.DOWNLOADED");
                    _intent.addCategory     (Intent.CATEGORY_DEFAULT );
                    _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.FROM_URI", fromUri  );
                    _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.TO_PATH",  toPath     );
                    _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.AUTOPLAY", autoplay );

                    AudioCacheService.this.sendBroadcast(_intent);
                }
            }
            else
            if ("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                //
                // Item downloading was cancelled.
                //
                fromUri = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && cache.isTracked (fromUri) )
                {
                    // A cancellation only updates the status, which reaches observers as a
                    // STATUS_CHANGE broadcast and through the listener.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else
            if ("com.LanraNex.SongOfCardiB.FileDownloader.broadcast.ERROR".equals(action))
            {
                //
                // Item downloading or caching failed.
                //
                fromUri = intent.getStringExtra( "com.LanraNex.SongOfCardiB.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && cache.isTracked (fromUri) )
                {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    msg = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.ERROR_MESSAGE");
                    // A downloader message is relayed with the URI in FILE; without one,
                    // broadcastError sends a generic error with an empty FILE.
                    if (msg != null && msg.length() > 0)
                    {
                        //
                        // Broadcast the error message.
                        //
                        final Intent _intent = new Intent();
                        _intent.setAction       ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.ERROR");
                        _intent.addCategory     (Intent.CATEGORY_DEFAULT);
                        _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.ERROR_MESSAGE", msg     );
                        _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.FILE",  fromUri             );

                        AudioCacheService.this.sendBroadcast(_intent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Class to deal with broadcasts received for cache save events.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheSaver results. A result counts only if its FILENAME equals
         * pendingSaveName, so late results for an older save are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String	fileName;

            final String action = intent.getAction();
            /*
             *  Service Completed Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName) )
                {
                    final Intent _intent = new Intent();
                    _intent.setAction       ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.SAVED");
                    _intent.addCategory     (Intent.CATEGORY_DEFAULT);
                    _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.FILENAME",  fileName);

                    AudioCacheService.this.sendBroadcast(_intent);

                    // Clearing saving before retrying the deferred load matters: loadCache returns
                    // early while saving is true, so in the other order the deferred load would
                    // only be stored again.
                    AudioCacheService.this.saving        = false;
                    AudioCacheService.this.pendingSaveName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        // Starts the load that was deferred while this save ran. All three
                        // outcomes retry it, so a failed or cancelled save does not block it.
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else
            /*
             *  Service Cancelled Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName) )
                {
                    // The CANCELLED broadcast carries the cache file name in FILENAME.
                    broadcastCancelled(fileName);

                    AudioCacheService.this.saving        = false;
                    AudioCacheService.this.pendingSaveName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else
            /*
             *  Service Errored Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingSaveName) )
                {
                    // The error goes out without a message or a file name.
                    broadcastError();

                    AudioCacheService.this.saving        = false;
                    AudioCacheService.this.pendingSaveName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Class to deal with broadcasts received for cache load events.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results, matched against pendingLoadName as the saver receiver
         * matches saves.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String        fileName;

            final String action = intent.getAction();
            /*
             *  Service Completed Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingLoadName) )
                {
                    // Recording the name lets onDestroy save the map back to the same file.
                    cacheFileName   = fileName;
                    // The loaded map replaces the current one as a whole, including every item's
                    // status and paths.
                    cache  = (AudioCacheMap)intent.getParcelableExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_CACHE");
                    if (fileName.equals(nextFileName))
                        nextFileName = "";

                    // The new map needs the same forwarding listener that onCreate installs;
                    // without it, its status changes would reach neither the broadcasts nor the
                    // external listener.
                    cache.setListener (new ProgressTask.Listener()
                    {
                        @Override
                        public final void onStatusChanged(final String file, final CacheItem.Status status)
                        {
                            AudioCacheService.this.broadcastStatus(file, status);
                            if (AudioCacheService.this.listener != null)
                            {
                                AudioCacheService.this.listener.onStatusChanged(file, status);
                            }
                        }
                    });

                    final Intent _intent = new Intent();
                    _intent.setAction       ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.LOADED");
                    _intent.addCategory     (Intent.CATEGORY_DEFAULT);
                    _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.FILENAME",  fileName);

                    AudioCacheService.this.sendBroadcast(_intent);

                    AudioCacheService.this.loading       = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
            else
            /*
             *  Service Cancelled Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                // A cancelled or failed load leaves the current map and cacheFileName unchanged
                // and only clears the load bookkeeping.
                if ( fileName != null && fileName.equals(pendingLoadName) )
                {
                    broadcastCancelled(fileName);

                    AudioCacheService.this.loading       = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
            else
            /*
             *  Service Errored Work Request?
             */
            if ("com.LanraNex.SongOfCardiB.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.FILENAME");
                if ( fileName != null && fileName.equals(pendingLoadName) )
                {
                    broadcastError();

                    AudioCacheService.this.loading       = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Removes the local copy of a cached URI. It returns true whenever the map says the URI is
     * cached, even if the path is empty and nothing changes. It returns false for a null cache, a
     * null or empty URI, an offline device, or an item not marked as cached.
     */
    public final boolean delete (final String fromUri)
    {
        if (cache !=  null && fromUri != null && fromUri.length() > 0)
        {
            //
            // Do we have Internet?
            //
            if (NetworkUtils.isOnline())
            {
                //
                // Is file supposedly cached?
                //
                if (cache.isCached(fromUri))
                {
                    //
                    // Is it actually cached?
                    //
                    final String path = cache.getPath(fromUri);
                    // An empty or null recorded path leaves the item untouched, yet the method
                    // still reports true.
                    if ( path != null && path.length() > 0)
                    {
                        // The file is deleted on a FileDeleteTask, so the map update and the
                        // broadcasts happen later in the callback, after delete has returned.
                        if ((new File(path)).exists() )
                        {
                            (new FileDeleteTask( new FileDeleteTask.Callback()
                            {
                                @Override
                                public final void onDeleted(boolean isDeleted)
                                {
                                    // On success the item is marked as no longer cached and set
                                    // back to READY, which produces a STATUS_CHANGE broadcast
                                    // before DELETED.
                                    if ( isDeleted)
                                    {
                                        // onDestroy clears cache if the service ends first.
                                        if (cache != null)
                                        {
                                            cache.setCached(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                        }

                                        final Intent intent = new Intent();
                                        intent.setAction        ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.DELETED");
                                        intent.addCategory      (Intent.CATEGORY_DEFAULT );
                                        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.FROM_URI", fromUri );
                                        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.TO_PATH", path     );

                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                    else
                                    {
                                        // The error message is built from a string resource with
                                        // the path as its format argument and is broadcast with
                                        // the URI in FILE.
                                        final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                                        final Intent intent = new Intent();
                                        intent.setAction        ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.ERROR");
                                        intent.addCategory      (Intent.CATEGORY_DEFAULT );
                                        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.ERROR_MESSAGE", msg );
                                        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.FILE", fromUri      );

                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                }
                            })).execute(path);
                        }
                        else
                        {
                            // When the file is already missing, the flags are reset at once and no
                            // DELETED broadcast is sent.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String cacheDir()
    {
        // This and the following ProgressTask methods forward to the current map. When the cache
        // is null, getters return neutral defaults ("", false, NONE, STOPPED, or
        // CacheItem.empty()) and setters do nothing.
        return this.cache != null ? this.cache.cacheDir() : "";
    }

    @Override
    public final String getFileName(String fromUri)
    {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri)
    {
        return this.cache != null ? this.cache.isTracked(fromUri) : false;
    }

    @Override
    public final void setProgress(String from, int percentage)
    {
        // Progress updates are applied to whichever map is current, so updates that arrive after a
        // load go to the replacement map.
        if (this.cache != null)
            this.cache.setProgress(from, percentage);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    @Override
    public final void setCached(String fromUri, boolean value)
    {
        if (this.cache != null)
            this.cache.setCached(fromUri, value);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri)
    {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    @Override
    public final void setProgressAndStatus(String from, int percentage, CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.setProgressAndStatus(from, percentage, status);
    }

    @Override
    public final String createPath(String fromUri)
    {
        return this.cache != null ? this.cache.createPath(fromUri) : "";
    }

    @Override
    public final void setPath(String fromUri, String path)
    {
        if (this.cache != null)
            this.cache.setPath(fromUri, path);
    }

    @Override
    public final String getPath(String fromUri)
    {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    @Override
    public final CacheItem.State getState(String fromUri)
    {
        return this.cache != null ? this.cache.getState(fromUri) : CacheItem.State.STOPPED;
    }

    @Override
    public final void setState(String fromUri, CacheItem.State state)
    {
        if (this.cache != null)
            this.cache.setState(fromUri, state);
    }

    @Override
    public final void setPosition(String fromUri, int position)
    {
        if (this.cache != null)
            this.cache.setPosition(fromUri, position);
    }

    @Override
    public final void setListener(ProgressTask.Listener listener)
    {
        // Only one external listener is kept; a new call replaces the previous one, and null stops
        // the relay. The map's own listener is not changed.
        this.listener = listener;
    }

    /**
     * Status changes are broadcast as STATUS_CHANGE. The enum constant's name is sent as a string,
     * so receivers can turn it back with valueOf; status must not be null, because name() is
     * called on it.
     */
    final void broadcastStatus (final String file, CacheItem.Status status)
    {
        final Intent intent = new Intent();
        intent.setAction        ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory      (Intent.CATEGORY_DEFAULT );
        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.STATUS", status.name());
        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.FILE", file              );

        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations, so receivers see the same action either way and
     * only FILENAME identifies the file.
     */
    final void broadcastCancelled (final String fileName)
    {
        final Intent _intent = new Intent();
        _intent.setAction       ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.CANCELLED");
        _intent.addCategory     (Intent.CATEGORY_DEFAULT);
        _intent.putExtra        ("com.LanraNex.SongOfCardiB.extra.FILENAME",  fileName);

        this.sendBroadcast(_intent);
    }

    /**
     * Sends a generic error with an empty FILE and no ERROR_MESSAGE, used where no message or file
     * is available.
     */
    final void broadcastError ()
    {
        final Intent intent = new Intent();
        intent.setAction        ("com.LanraNex.SongOfCardiB.AudioCache.broadcast.ERROR");
        intent.addCategory      (Intent.CATEGORY_DEFAULT );
        intent.putExtra         ("com.LanraNex.SongOfCardiB.extra.FILE", "" );

        sendBroadcast(intent);
    }
}
