/*
 * Runs one download at a time on the IntentService worker thread and reports each step as a
 * broadcast keyed by the source uri. Cancelling takes two paths: onStartCommand marks the uri at
 * once on the main thread, the copy loop notices the mark between reads, and the queued CANCEL
 * later reaches onHandleIntent to clear any leftover mark. Extras in requests and broadcasts share
 * the EXTRA prefix.
 */
package com.LanraNex.SongOfCardiB;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH.part), broadcasting DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.LanraNex.SongOfCardiB.extra.";
    private static final String ACTION_CANCEL = "com.LanraNex.SongOfCardiB.FileDownloader.action.CANCEL";

    /** Uris whose download is to stop; marked on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL must act at once, while onHandleIntent is busy with the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has ended, so a mark left now is stale.
            cancelled.remove(from);
            return;
        }
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        final File file = new File(to);
        // An existing file is reported as DOWNLOADED without any network access unless OVERWRITE
        // is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendDownloaded(intent, from, to);
            return;
        }
        sendBroadcast(broadcast("DOWNLOADING", from).putExtra(EXTRA + "TO_PATH", to));

        // Bytes go to the .part file and reach TO_PATH only by the final rename, so TO_PATH never
        // holds half a download.
        final File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            // A uri that is not http or https fails the URL parse or the cast; the catch below
            // turns either into ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + ": " + from);
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without parameters, lower-cased: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", so the list must hold lower-case bare types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type + ": " + from);

            boolean stopped;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                // The mark is tested and consumed before each read, so a cancel stops the copy at
                // the next read and can't also stop a later download of the same uri.
                for (int n; !(stopped = cancelled.remove(from)) && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            if (stopped) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", from));
                return;
            }
            if (!part.renameTo(file))
                throw new IOException("Cannot write " + to);
            sendDownloaded(intent, from, to);
        } catch (Exception e) {
            // Catches every exception, HTTP errors, unacceptable types and a failed rename
            // included, so the worker moves on to the next request; ERROR_MESSAGE carries
            // e.toString().
            part.delete();
            sendBroadcast(broadcast("ERROR", from).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendDownloaded(Intent intent, String from, String to) {
        sendBroadcast(broadcast("DOWNLOADED", from).putExtra(EXTRA + "TO_PATH", to)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }

    private static Intent broadcast(String name, String from) {
        // FROM_URI is on every broadcast so receivers can tell which download it concerns; the
        // action is the fixed prefix plus the step, e.g. ...broadcast.ERROR.
        return new Intent("com.LanraNex.SongOfCardiB.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", from);
    }
}
