/*
 * Checks InterstitialHelperBase through TestAd, whose state, show result and state after showing
 * are set by each case, by counting how often the pending action runs. With the whole app hosted,
 * it then checks that the ad flow pauses playback and later resumes the same track.
 */
package com.LanraNex.SongOfCardiB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** InterstitialHelperBase through a test ad: when the pending action runs, and pausing/resuming playback. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest
{
	/**
	 * Stands in for an ad: getState reads state, show moves it to stateAfterShow and returns
	 * shows, and the pending action increments runs.
	 */
	static class TestAd extends InterstitialHelperBase
	{
		int state;
		int stateAfterShow;
		boolean shows;
		int runs;

		TestAd(int state, boolean shows, int stateAfterShow)
		{
			this.state = state;
			this.shows = shows;
			this.stateAfterShow = stateAfterShow;
		}

		int tryShow()
		{
			// The activity passed is null, which works because canShow accepts any activity.
			tryShow(null, () -> runs++);
			return runs;
		}

		@Override protected int getState() { return state; }
		@Override protected boolean canShow(Activity visibleActivity) { return true; }
		/**
		 * isLoaded follows state, so a show that changes state also changes what isLoaded reports
		 * afterwards.
		 */
		@Override protected boolean isLoaded() { return state == AdState.LOADED; }

		@Override
		protected boolean show(Activity visibleActivity)
		{
			state = stateAfterShow;
			return shows;
		}

		/** A later callback of the ad in callbackState; gives the runs so far. */
		int close(int callbackState, boolean failed)
		{
			// state is set before the callback so the base class reads the state the ad would be
			// in at that moment.
			state = callbackState;
			if (failed)
			{
				onAdFailed();
			}
			else
			{
				onAdCompleted();
			}
			return runs;
		}
	}

	@Test
	public void pendingActionRunsOnceWhenTheStatesSay()
	{
		// Loading: runs at once, before the show; later callbacks do not run it again.
		TestAd ad = new TestAd(AdState.LOADING, true, AdState.LOADING);
		assertEquals(1, ad.tryShow());
		// The later completion leaves runs at 1.
		assertEquals(1, ad.close(AdState.CLOSED, false));
		// Shown and still LOADED: at once. Not shown: at once.
		assertEquals(1, new TestAd(AdState.LOADED, true, AdState.LOADED).tryShow());
		assertEquals(1, new TestAd(AdState.LOADED, false, AdState.LOADED).tryShow());
		// Shown, no longer LOADED: waits for a closed or failed ad, then runs once.
		ad = new TestAd(AdState.LOADED, true, AdState.CLOSED);
		// show left the state CLOSED, no longer LOADED, so the action waits.
		assertEquals(0, ad.tryShow());
		// A completion while the state reads LOADED does not release it.
		assertEquals(0, ad.close(AdState.LOADED, false));
		// Neither does onAdFailed while the state reads CLOSED; the next onAdCompleted with CLOSED
		// does.
		assertEquals(0, ad.close(AdState.CLOSED, true));
		assertEquals(1, ad.close(AdState.CLOSED, false));
		// A later callback does not run it a second time.
		assertEquals(1, ad.close(AdState.FAILED, true));
		ad = new TestAd(AdState.LOADED, true, AdState.CLOSED);
		assertEquals(0, ad.tryShow());
		// onAdCompleted with the state FAILED also runs it.
		assertEquals(1, ad.close(AdState.FAILED, false));
		ad = new TestAd(AdState.LOADED, true, AdState.CLOSED);
		assertEquals(0, ad.tryShow());
		// onAdFailed runs it when the state itself reads FAILED.
		assertEquals(1, ad.close(AdState.FAILED, true));
	}

	@Test
	public void adPausesPlaybackAndResumesTheSameTrack()
	{
		Host host = new Host();
		host.launch();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());

		// The run below delivers this start, after which playback is paused and the helper holds
		// the track that was playing.
		InterstitialHelperBase.startAudioService(host.app);
		host.run();
		// The helper's state receiver, like every receiver of the app, takes this app's broadcasts only.
		List<ShadowApplication.Wrapper> receivers = shadowOf(host.app).getRegisteredReceivers();
		// Seven receivers registered by this point across the app and the helper; adding or
		// removing one changes this count.
		assertEquals(7, receivers.size());
		for (ShadowApplication.Wrapper wrapper : receivers)
		{
			// Masking the flags leaves only the RECEIVER_NOT_EXPORTED bit, which every
			// registration must carry.
			assertEquals(wrapper.broadcastReceiver + "", Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
		}
		assertTrue(service.isPaused());
		assertEquals("Low Tone", InterstitialHelperBase.currentItem.title);
		// No resume is pending right after the pause.
		assertFalse(InterstitialHelperBase.resumePending);

		// resumePlayback restarts the remembered track and clears currentItem.
		InterstitialHelperBase.resumePlayback();
		host.run();
		assertTrue(service.isPlaying());
		assertEquals("Low Tone", service.getCurrentItem().title);
		assertNull(InterstitialHelperBase.currentItem);
	}
}
