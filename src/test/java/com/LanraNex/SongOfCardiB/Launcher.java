/*
 * Boots the app through Host, then reads the launcher screen: the action bar title, each track
 * row, the now-playing title and which control buttons are visible, printing each one. Finally it
 * draws the content view into an ARGB bitmap and saves it as a PNG.
 */
package com.LanraNex.SongOfCardiB;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app as a device would (see Host), opens the launcher screen,
 * prints what it shows and writes target/launcher.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		Audio180730 screen = host.launch().get();
		System.out.println("Title: " + screen.getActionBar().getTitle());
		// The rows are the children of the recycler's first child, not of the recycler itself.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.track_row_description)).getText());
		}
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		StringBuilder buttons = new StringBuilder("Buttons shown:");
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			View button = screen.findViewById(id);
			// Buttons missing from the layout or not visible are left out of the list.
			if (button != null && button.getVisibility() == View.VISIBLE)
			{
				// getResourceEntryName gives the id's name, e.g. "play", as declared in the
				// layout.
				buttons.append(' ').append(screen.getResources().getResourceEntryName(id));
			}
		}
		System.out.println(buttons);
		View content = screen.findViewById(android.R.id.content);
		// The bitmap takes the content view's laid-out size, so the image matches the screen's
		// layout.
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/launcher.png");
	}
}
