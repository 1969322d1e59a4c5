/*
 * Runs in the background to turn an asset's file descriptor into text through
 * FileFetchTask.readText. The result, or null on an IOException, goes to a FileFetchTask listener.
 */
package com.LanraNex.SongOfCardiB;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the start of an asset track into a String and hands it to the listener, null when it
 * can't be read. The descriptor is closed.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, String>
{
	private final FileFetchTask.OnFileFetchTaskListener listener;

	public AssetFetchTask(FileFetchTask.OnFileFetchTaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String doInBackground(AssetFileDescriptor... descriptors)
	{
		// Only the first descriptor passed in is read; any others are ignored.
		AssetFileDescriptor descriptor = descriptors[0];
		try
		{
			return FileFetchTask.readText(descriptor.createInputStream());
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// A failure while closing is swallowed, so the value returned from the try block or
			// the catch block still stands.
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(String text)
	{
		// The text is forwarded unchanged, so the listener must handle null.
		listener.onPostExecute(text);
	}
}
