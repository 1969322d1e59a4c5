/*
 * Launches the audio screen through Host and checks its title, rows, control colours and time
 * label. It then opens the About screen from the toolbar menu and checks that screen's texts and
 * its Up behaviour. The nested Named subclass overrides getParentClassNamesArray so ParentChecker
 * can be given any list of parent names. ShadowMediaPlayer supplies a track length where a test
 * needs one.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app's start, its audio screen's base (toolbar, colours, Up) and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Test
	public void appStartsOnTheAudioScreenInTheToolbarColours()
	{
		// The running application is AndromoApplication, and its static appContext is that same
		// object.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.appContext);
		Audio180730 screen = new Host().launch().get();
		assertEquals("Songs", screen.getActionBar().getTitle());
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertEquals(3, rows.getChildCount());
		String[] titles = { "Low Tone", "Middle Tone", "High Tone" };
		for (int i = 0; i < 3; i++)
		{
			TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.track_row_title);
			assertEquals(titles[i], title.getText().toString());
			// Only the first row's title is bold. A null typeface counts as not bold.
			assertEquals(i == 0, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
		}
		// music_controls take colorPrimary, the buttons the toolbar theme's primary text colour
		assertEquals(0xFF1A3A6B, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		PorterDuffColorFilter white = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		assertEquals(white, ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
		assertEquals(white, ((ImageView) screen.findViewById(R.id.pause)).getColorFilter());
		// The audio screen shows no Up arrow.
		assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals("0:03", text(screen, R.id.time_total));
	}

	/** TimeFormatter's hour form, as the screen shows a track of an hour or more. */
	@Test
	public void longTrackShowsHours()
	{
		Host host = new Host();
		// 3_723_000 ms is 1 h 2 min 3 s, which shows as 1:02:03.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_723_000, 0));
		assertEquals("1:02:03", text(host.launch().get(), R.id.time_total));
	}

	@Test
	public void aboutItemOpensAboutAndUpClosesIt()
	{
		Audio180730 screen = new Host().launch().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// Choosing the About item starts AndromoAboutActivity, which is then built from that same
		// intent.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
		assertEquals("About Audio Player", about.getActionBar().getTitle());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		Spanned developer = (Spanned) ((TextView) about.findViewById(R.id.app_developer)).getText();
		assertEquals("Developed by Developer", developer.toString());
		// The developer line holds one bold span, and it covers only the name.
		StyleSpan[] spans = developer.getSpans(0, developer.length(), StyleSpan.class);
		assertEquals(1, spans.length);
		assertEquals(Typeface.BOLD, spans[0].getStyle());
		assertEquals("Developer", developer.subSequence(developer.getSpanStart(spans[0]), developer.getSpanEnd(spans[0])).toString());
		assertEquals("Build 5.0.6/411", text(about, R.id.build_version));
		assertEquals("Copyright \u00a9 2017", text(about, R.id.copyright));

		assertFalse(about.isFinishing());
		// Home, the Up arrow, finishes the About screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	/** ParentChecker (the Up arrow's rule): reachable only when the names hold a screen other than its own. */
	@Test
	public void parentReachableOnlyThroughAnotherScreen()
	{
		// The parent names must hold a screen other than the one asking. {"ScreenTest$Named"} is
		// only the screen's own name and gives false, while adding Audio180730 after it gives
		// true.
		String[][] names = { { "Audio180730" }, { "ScreenTest$Named" }, {}, { "ScreenTest$Named", "Audio180730" } };
		boolean[] reachable = { true, false, false, true };
		for (int i = 0; i < names.length; i++)
		{
			Named screen = Robolectric.buildActivity(Named.class).get();
			screen.names = names[i];
			assertEquals(i + "", reachable[i], new AndromoActivity.ParentChecker().isReachable(screen, "material"));
		}
	}

	/**
	 * An Audio180730 whose parent names come from names, which is set before each check.
	 */
	public static class Named extends Audio180730
	{
		String[] names;

		@Override
		public String[] getParentClassNamesArray()
		{
			return names;
		}
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
