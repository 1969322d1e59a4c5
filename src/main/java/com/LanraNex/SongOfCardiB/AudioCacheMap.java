/*
 * In-memory record of cached audio downloads, keyed by the source uri string. Getters never add
 * entries, while setters create an entry on first use through item(). setStatus also tells the
 * listener. The same binary layout serves both file storage (write and read, used by the saver and
 * loader services) and parcelling (the byte array in writeToParcel and CREATOR). File names for
 * cached copies come from the uri: an 8-digit hex hash of the whole uri followed by the sanitised
 * last path segment, inside the audio folder of the app cache directory.
 */
package com.LanraNex.SongOfCardiB;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: a CacheItem per uri. Reads of an untracked uri give an empty item; setters
 * create the entry. The methods are synchronized because the cache sync task and the saver
 * touch the map off the main thread. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements ProgressTask, Parcelable {
    /**
     * A shared instance with no entries.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private ProgressTask.Listener listener;

    /**
     * Looks up an entry and creates one if it is missing. Callers hold the map's lock, or own a
     * map that is still private, as read does.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null)
            items.put(uri, item = CacheItem.empty());
        return item;
    }

    /**
     * This is called from setStatus while the lock is held, so the listener runs under the map's
     * lock.
     */
    private void notifyStatus(String uri, CacheItem.Status status) {
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    /** A folder in the app's own cache storage. */
    @Override
    public String cacheDir() {
        // This depends on AndromoApplication.appContext being set before the first call.
        return AndromoApplication.appContext.getCacheDir() + "/audio";
    }

    /** The uri's last path segment, made safe, behind a hash of the whole uri. */
    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x always prints eight hex digits, and a negative hash prints as its two's-complement
        // value. Keeping the last 100 characters preserves the extension, and the hash keeps
        // different uris with the same tail apart.
        return String.format(Locale.US, "%08x_", fromUri.hashCode()) + name.substring(Math.max(0, name.length() - 100));
    }

    @Override
    public String createPath(String fromUri) {
        return cacheDir() + "/" + getFileName(fromUri);
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // These unsynchronized readers take the lock only for the lookup inside getItem; the field
        // is read afterwards.
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public CacheItem.State getState(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized void setProgress(String from, int percentage) {
        item(from).progress = percentage;
    }

    @Override
    public synchronized void setCached(String fromUri, boolean value) {
        item(fromUri).cached = value;
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public synchronized void setState(String fromUri, CacheItem.State state) {
        item(fromUri).state = state;
    }

    @Override
    public synchronized void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public synchronized void setProgressAndStatus(String from, int percentage, CacheItem.Status status) {
        item(from).progress = percentage;
        setStatus(from, status);
    }

    @Override
    public void setListener(ProgressTask.Listener listener) {
        this.listener = listener;
    }

    /** Writes the entries (not the listener); read gives them back. */
    synchronized void write(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.cached);
            data.writeUTF(item.state.name());
            data.writeUTF(item.path);
            data.writeInt(item.progress);
            data.writeUTF(item.status.name());
            data.writeInt(item.position);
        }
        // The stream is flushed but not closed; the caller owns it.
        data.flush();
    }

    /**
     * Fields are read in exactly the order write uses. An unknown state or status name makes
     * valueOf throw IllegalArgumentException. A repeated key overwrites the same entry, and a
     * count of zero or less gives an empty map.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        final AudioCacheMap map = new AudioCacheMap();
        for (int count = data.readInt(); count > 0; count--) {
            final CacheItem item = map.item(data.readUTF());
            item.cached = data.readBoolean();
            item.state = CacheItem.State.valueOf(data.readUTF());
            item.path = data.readUTF();
            item.progress = data.readInt();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.position = data.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Any IOException is rethrown unchecked, because writeToParcel cannot declare it.
            write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The whole map travels as one byte array that createFromParcel decodes with read.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
