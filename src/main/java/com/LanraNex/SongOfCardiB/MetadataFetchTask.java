/*
 * Looks up a stream's listener figures and current title off the main thread. doInBackground
 * builds the status page address from the stream uri, fetches it with FileFetchTask.readText and
 * turns the body into a TrackMetadata with parse. Every failure, from a bad uri to an unreadable
 * body, ends as TrackMetadata.empty(), so the listener never gets null.
 */
package com.LanraNex.SongOfCardiB;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its SHOUTCAST status page (/7.html beside the stream's address) and
 * hands the figures to the listener, TrackMetadata.empty() when the page can't be had or read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata>
{
	public interface OnMetadataFetchTaskListener
	{
		void onPostExecute(TrackMetadata metadata);
	}

	public interface ResultListener
	{
		void onResult(TrackMetadata result);

		void onError(String description, int errorCode);
	}

	private static final int TIMEOUT_MILLIS = 5000;
	/**
	 * SHOUTCAST servers answer a browser with the HTML page, other clients with the stream.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private final OnMetadataFetchTaskListener listener;

	public MetadataFetchTask(OnMetadataFetchTaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return TrackMetadata.empty();
			}
			return parse(FileFetchTask.readText(connection.getInputStream()));
		}
		catch (IOException e)
		{
			return TrackMetadata.empty();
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
	protected void onPostExecute(TrackMetadata metadata)
	{
		listener.onPostExecute(metadata);
	}

	/**
	 * Reads a 7.html body such as "&lt;html&gt;&lt;body&gt;12,1,30,100,9,128,Artist - Song&lt;/body&gt;&lt;/html&gt;":
	 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, then the
	 * song title (which may hold commas). Anything shorter or not numeric gives empty().
	 */
	static TrackMetadata parse(String html)
	{
		if (html == null)
		{
			return TrackMetadata.empty();
		}
		// Strips tags, then splits at most 7 ways, so commas inside the title stay in the last
		// field: "12,1,30,100,9,128,A, B" yields the title "A, B". HTML entities are left as they
		// are.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return TrackMetadata.empty();
		}
		try
		{
			TrackMetadata metadata = new TrackMetadata();
			// Numbers are trimmed first, so " 12" parses to 12; a non-numeric field throws
			// NumberFormatException and yields empty().
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields[6].trim();
			return metadata;
		}
		catch (NumberFormatException e)
		{
			return TrackMetadata.empty();
		}
	}
}
