/*
 * Plays a Playlist's tracks one at a time on a single reused MediaPlayer. Start intents with PLAY,
 * PAUSE, STOP, NEXT or PREVIOUS actions drive it, and a binder returns the service itself for
 * direct calls such as setPlaylist and seekTo. play loads an asset or uri and prepares it
 * asynchronously. onPrepared starts playback, onCompletion asks the playlist for the next track,
 * and onError moves on or stops. Every setState call mirrors the state into the playlist and
 * broadcasts it. A phone listener pauses playback during calls.
 */
package com.LanraNex.SongOfCardiB;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist on one MediaPlayer. Audio180730 binds it and drives it with start
 * intents; every state change goes out as a STATE_CHANGED broadcast.
 */
public class AudioService
		extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Failures since the last user action, which resets it. Once it reaches the track count, every
	 * track has failed and the service stops.
	 */
	int failureCount;

	/**
	 * The source of truth for playback. setState copies it into playlist.playerState so the two
	 * stay in step.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Set when a call paused playback, so that only a pause caused by a call resumes when the
	 * phone returns to idle.
	 */
	private boolean notifyOnPhoneStateChanged;
	private TelephonyManager telephonyManager;

	// Pauses while a call rings or is under way; resumes when it ends only while the flag is set.
	private final PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int callState, String phoneNumber)
		{
			if (callState == TelephonyManager.CALL_STATE_IDLE)
			{
				if (notifyOnPhoneStateChanged == true)
				{
					notifyOnPhoneStateChanged = false;
					resume();
				}
			}
			else if (isPlaying() == true)
			{
				pause();
				notifyOnPhoneStateChanged = true;
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a fresh binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START brings the service up and needs nothing more.
		String action = intent.getAction();
		if ("com.LanraNex.SongOfCardiB.audio.action.PLAY".equals(action))
		{
			// Without the extra, index 0 is played.
			int index = intent.getIntExtra("com.LanraNex.SongOfCardiB.extra.TRACK_INDEX", 0);
			// The paused current track resumes instead of starting over.
			if (isPaused() == true && AudioItem.isSameTrack(currentItem, playlist != null ? playlist.getTrack(index) : null))
			{
				resume();
			}
			else
			{
				play(index);
			}
		}
		else if ("com.LanraNex.SongOfCardiB.audio.action.PAUSE".equals(action)
				|| "com.LanraNex.SongOfCardiB.audio.action.PAUSE_IF_PLAYING".equals(action))
		{
			pause();
		}
		else if ("com.LanraNex.SongOfCardiB.audio.action.PLAY_IF_PAUSED".equals(action))
		{
			resume();
		}
		else if ("com.LanraNex.SongOfCardiB.audio.action.STOP".equals(action))
		{
			stop();
		}
		else if ("com.LanraNex.SongOfCardiB.audio.action.NEXT".equals(action))
		{
			// A false result means there is no next track, so nothing changes.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
			{
				skipTo(playlist.getCurrentIndex());
			}
		}
		else if ("com.LanraNex.SongOfCardiB.audio.action.PREVIOUS".equals(action))
		{
			if (playlist != null && playlist.moveToPrevious())
			{
				skipTo(playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the service is not recreated.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The phone listener is unregistered, so calls no longer reach a destroyed service.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private void play(int index)
	{
		// The play button sends index 0 even before a playlist exists.
		AudioItem item = playlist != null ? playlist.getTrack(index) : null;
		if (item == null)
		{
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Listeners hear about the new track before it is prepared, so the title updates even if
		// loading fails.
		Intent textIntent = new Intent("com.LanraNex.SongOfCardiB.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.LanraNex.SongOfCardiB.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(textIntent);
		send(new Intent("com.LanraNex.SongOfCardiB.broadcast.TRACK_CHANGED"));

		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			// reset returns the existing player to its idle state so a new data source can be set.
			player.reset();
		}
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{
			if (item.isAsset())
			{
				// Asset names are relative to the playlist folder when the playlist has one.
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows closing the descriptor once setDataSource returns.
				fd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
		}
		catch (IOException e)
		{
			// Returning here skips prepareAsync, because the source never loaded.
			onFailure();
			return;
		}
		player.prepareAsync();
		// Playback only begins in onPrepared; until then the state stays Preparing.
		setState(PlaybackState.Preparing);
	}

	/**
	 * Plays the track NEXT or PREVIOUS moved to. While stopped only the current track moves: the
	 * STATE_CHANGED broadcast makes the screen redraw its list, where the new current row shows.
	 */
	private void skipTo(int index)
	{
		if (isStopped() == true)
		{
			setState(PlaybackState.Stopped);
		}
		else
		{
			play(index);
		}
	}

	private void pause()
	{
		if (isPlaying() == true)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume()
	{
		if (isPaused() == true)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop()
	{
		if (player != null)
		{
			player.reset();
		}
		setState(PlaybackState.Stopped);
		// Nothing plays, so the service may end once no client is bound.
		stopSelf();
	}

	/**
	 * Counts a failed source and moves on to the next track, or stops once every track has failed.
	 * ERROR goes out last so that its message is what the screen shows.
	 */
	private void onFailure()
	{
		// Example with three tracks: the first failure makes the count 1, which is below 3, so the
		// next track plays. If that track also fails, the count becomes 2 inside the nested call,
		// which reports its own error. Back here, failures is 1 and failureCount is 2, so this
		// older message is skipped.
		int failures = ++failureCount;
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		// Once the count reaches the track count, or the playlist cannot advance, the service
		// stops.
		if (playlist != null && failureCount < playlist.getTrackCount() && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
		// A later track that failed while moving on has already reported its own, newer error.
		if (failures == failureCount)
		{
			Intent errorIntent = new Intent("com.LanraNex.SongOfCardiB.broadcast.ERROR");
			errorIntent.putExtra("com.LanraNex.SongOfCardiB.extra.ERROR_MESSAGE", message);
			send(errorIntent);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Reached after prepareAsync completes, at which point the prepared player can start.
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist's repeat and shuffle rules pick the next track; false means the list ended.
		// The screen may have handed over a null playlist while this track played.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		onFailure();
		// Handled, so onCompletion is not called as well.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED");
		intent.putExtra("com.LanraNex.SongOfCardiB.extra.STATE", newState.name());
		intent.putExtra("com.LanraNex.SongOfCardiB.extra.PLAYER_TYPE", 0);
		// This is null until the first successful play call sets it.
		intent.putExtra("com.LanraNex.SongOfCardiB.extra.CURRENT_ITEM", currentItem);
		send(intent);
	}

	private void send(Intent intent)
	{
		// The default category is added to every broadcast this service sends.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isStarted()
	{
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isStream();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The screen may hand over null before its playlist has loaded.
		if (playlist != null)
		{
			playlist.playerState = state;
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * In milliseconds; -1 while no player is prepared (stopped or preparing).
	 */
	public int getDuration()
	{
		// The player is only queried once it has been prepared, that is while playing or paused.
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if (isPlaying() || isPaused())
		{
			// The broadcast goes out as soon as the seek is requested, not when it finishes.
			player.seekTo(ms);
			Intent intent = new Intent("com.LanraNex.SongOfCardiB.broadcast.POSITION_CHANGED");
			intent.putExtra("com.LanraNex.SongOfCardiB.extra.SEEK_POSITION", ms);
			send(intent);
		}
	}

	// The screen sets the modes before its playlist reaches the service, so there may be none yet.
	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, repeat reports OFF and shuffle reports SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setNotifyOnPhoneStateChanged(boolean notify)
	{
		notifyOnPhoneStateChanged = notify;
	}

	public String getPlayAction()
	{
		return "com.LanraNex.SongOfCardiB.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.LanraNex.SongOfCardiB.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.LanraNex.SongOfCardiB.audio.action.STOP";
	}

	public String getNextAction()
	{
		return "com.LanraNex.SongOfCardiB.audio.action.NEXT";
	}

	public String getPreviousAction()
	{
		return "com.LanraNex.SongOfCardiB.audio.action.PREVIOUS";
	}
}
