/*
 * Fetches the first bytes of one web file off the main thread and passes them, as text, to a
 * listener. doInBackground opens the connection and calls readText, which MetadataFetchTask
 * reuses; any failure becomes null.
 */
package com.LanraNex.SongOfCardiB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the start of a web file into a String (ISO-8859-1) and hands it to the listener, null
 * when it can't be read.
 */
public class FileFetchTask extends TrackInfoTask<String, String>
{
	public interface OnFileFetchTaskListener
	{
		void onPostExecute(String text);
	}

	static final int TIMEOUT_MILLIS = 10000;
	/**
	 * Only the start of a file is read; tags sit there, and a whole track would keep the progress
	 * dialog up for its full download.
	 */
	static final int MAX_BYTES = 256 * 1024;

	private final OnFileFetchTaskListener listener;

	public FileFetchTask(OnFileFetchTaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			// Only the first uri is used.
			connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any other code, such as 206 or an unfollowed redirect, yields null rather than a
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			return readText(connection.getInputStream());
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String text)
	{
		listener.onPostExecute(text);
	}

	/**
	 * Reads up to MAX_BYTES of the stream as ISO-8859-1 text and closes it.
	 */
	static String readText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Each read asks for at most the bytes still allowed, so the total never passes
			// MAX_BYTES: after 260000 bytes the next read is capped at 2144.
			while (out.size() < MAX_BYTES && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1)
			{
				out.write(buffer, 0, count);
			}
			// ISO-8859-1 maps each byte to one char, so binary tag bytes come through unchanged,
			// one char per byte.
			return out.toString("ISO-8859-1");
		}
		finally
		{
			in.close();
		}
	}
}
