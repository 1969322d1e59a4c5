/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and sound type from extras and picks the public folder. copy then streams the bytes
 * there, after which the file gets a MediaStore row and becomes the system default. An
 * IOException, SecurityException or IllegalArgumentException at any step ends the job with the
 * error broadcast instead.
 */
package com.LanraNex.SongOfCardiB;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset from the playlist folder, or a web file) into the shared Ringtones,
 * Notifications or Alarms folder, enters it in MediaStore as that kind of sound and makes it the
 * default of its type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every action and extra name is this prefix plus a suffix, so senders and receivers must
	 * build the same full strings.
	 */
	private static final String PREFIX = "com.LanraNex.SongOfCardiB.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try
		{
			// Thrown as an IOException so the single catch below reports it like any other
			// failure.
			if (item == null || item.uri == null)
			{
				throw new IOException("No track");
			}
			// Notification and alarm types get their own folders, and any other int, TYPE_RINGTONE
			// included, lands in Ringtones.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; if the folder cannot be made, opening the
			// output file in copy throws an IOException instead.
			dir.mkdirs();
			// Only the last uri segment is kept, e.g. "songs/a.mp3" gives "a.mp3", so a later
			// track with the same file name overwrites the earlier copy.
			String name = Uri.parse(item.uri).getLastPathSegment();
			if (name == null)
			{
				throw new IOException("No file name in " + item.uri);
			}
			File file = new File(dir, name);
			copy(item, folder, file);

			String path = file.getAbsolutePath();
			// Chooses the internal or external audio table from where the path lies.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			// Each kind flag is true only for its own type, so the sound shows up in that one
			// picker.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// A row left from an earlier copy to the same path is replaced.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri newUri = getContentResolver().insert(contentUri, values);
			if (newUri == null)
			{
				throw new IOException("MediaStore refused " + path);
			}
			// Points the system default for this type at the new row; a refused settings write
			// surfaces as SecurityException and goes to the error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
			// Every category of an intent must appear in a receiver's filter, so receivers of this
			// broadcast must list CATEGORY_DEFAULT.
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | SecurityException | IllegalArgumentException e)
		{
			e.printStackTrace();
			Intent error = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT);
			// String.valueOf turns a null exception message into the text "null" instead of
			// throwing.
			error.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.set_ringtone_failed, String.valueOf(e.getMessage())));
			sendBroadcast(error);
		}
	}

	/**
	 * Streams the whole source into file in 8 KB chunks. An asset track is opened under folder
	 * when one is given, and a web track is fetched over HttpURLConnection.
	 */
	private void copy(AudioItem item, String folder, File file) throws IOException
	{
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// The AudioItem decides whether the uri is an asset path or a web address.
			if (item.isAsset())
			{
				in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
			}
			else
			{
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				// Both connect and read get FileFetchTask's limit; without a limit a stalled
				// server could hold this worker thread indefinitely.
				connection.setConnectTimeout(FileFetchTask.TIMEOUT_MILLIS);
				connection.setReadTimeout(FileFetchTask.TIMEOUT_MILLIS);
				in = connection.getInputStream();
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at end of stream, and shorter reads are written at exactly
			// their count.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// The finally releases the stream, the file and the connection also when the copy
			// throws part way.
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Takes the text after the last dot, e.g. "Tone.OGG" gives "ogg" and "audio/ogg"; a name with
	 * no dot is taken whole, and anything unlisted is given audio/mpeg.
	 */
	private static String getMimeType(String name)
	{
		// Locale.US keeps lower-casing independent of the device language, where rules such as the
		// Turkish dotless i would change the letters.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.US);
		switch (extension)
		{
			case "wav":
				return "audio/x-wav";
			case "ogg":
				return "audio/ogg";
			case "m4a":
				return "audio/mp4";
			case "aac":
				return "audio/aac";
			default:
				return "audio/mpeg";
		}
	}
}
