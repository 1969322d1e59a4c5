/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives a bound playback service and a bound cache service from it. The playlist is
 * either built at once from string-array resources or, when expandable, loaded or expanded by a
 * playlist manager service that answers through broadcasts. Playback state comes back through
 * receiver broadcasts and a once-a-second seek bar updater. Bindings and receivers are set up in
 * onStart and released in onStop. Track context menus lead to an info dialog, sharing, and setting
 * a track as a system sound after a permission chain.
 */
package com.LanraNex.SongOfCardiB;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click, track-selection and track-context listener, so the adapter created in
 * refreshPlaylistView receives this activity in all three roles and every row event lands in the
 * methods below.
 */
public class Audio180730 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
	/**
	 * Resource ids of the four string arrays that describe the tracks; they are read together in
	 * onCreate for a direct build, or passed by id to the playlist manager in expandPlaylist.
	 */
	private static final int ARG_PLAYLIST_RES_ID = R.array.Audio180730_track_files;
	private static final int ARG_TITLES_RES_ID = R.array.Audio180730_track_titles;
	private static final int ARG_DESCRIPTIONS_RES_ID = R.array.Audio180730_track_descriptions;
	private static final int ARG_TRACK_TYPES_RES_ID = R.array.Audio180730_track_types;
	/**
	 * File names given to the playlist manager for the saved playlist and to the cache service for
	 * this screen's cache state.
	 */
	private static final String ARG_PLAYLIST_FILENAME = "Audio180730_playlist.json";
	private static final String ARG_CACHE_FILENAME = "Audio180730_cache.dat";
	/**
	 * Set as the name of each playlist built here, both in onCreate and in expandPlaylist.
	 */
	private static final String ARG_PLAYLIST_NAME = "Audio180730/playlist_654846_652189_180730";
	/**
	 * Age limit for a saved playlist file: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day,
	 * sent to the playlist manager by loadPlaylist.
	 */
	private static final int ARG_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Ids of the two managed dialogs built in onCreateDialog: 2 is the filled-in track info, 3 is
	 * the spinner shown while that info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is
	 * distinct from the TYPE_* codes, so the settings result and the permission results never mix.
	 */
	private static final int REQUEST_CHECK_WRITE_PERMISSION = 50;

	// Permission request codes
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id of a context menu item selects the action in onContextItemSelected, while its
	 * item id carries the track index, so one set of groups serves every row.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	private static boolean sPlaybackEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * Last text shown as the track title; kept in saved state so the title survives recreation,
	 * and compared with the no-track string by AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set when the playback binding connects and cleared in onDestroy; most callers check it for
	 * null because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * updateTrackInfoViews and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text; written to saved state only while the dialog is
	 * open, and reset to 0 for each newly filled dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track info dialog, filled by showTrackInfo and saved with the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched and the task fetching it; both are null when no fetch
	 * runs, and pendingItem is saved so the spinner can restart the fetch after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Saved and restored under the LastBad7Html key and compared with a stream's uri by
	 * isTrackInfoChanged; a stream whose uri equals it skips the metadata fetch.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a start without saved state, until the one-time autoplay check has run in
	 * refreshPlaylistView or onServiceConnected.
	 */
	private boolean initialLaunch;
	/**
	 * Set while the system retains state for a configuration change and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view becomes a spinner while the playlist expands; null before
	 * the menu exists or when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * later; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; true for manager-backed playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; cleared when it is closed by OK or cancel, and saved so
	 * a recreated activity knows to rebuild it.
	 */
	boolean showingTrackInfo;
	/**
	 * The local playlist; it may be replaced by the service's own playlist object in
	 * onServiceConnected or by a manager result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private ProgressTask progressTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, -1 until found in onCreate; used
	 * to look up the screen title for share text.
	 */
	int activityIndex = -1;
	/**
	 * Action and track waiting on a permission, -1 for none; set before a dialog or permission
	 * request and reset once the request ends either way.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Tints for controls until applyThemeColors derives them from the toolbar theme or swatch.
	 */
	private int activeTintColor = 0xDFFFFFFF;
	private int inactiveTintColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true once the playback binding connects; bindingInProgress stops onStart
	 * and playTrackAt from requesting a second bind while one is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switches for the context menu and share menu items; each is true here, so every option is
	 * offered.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * Phase of the paused-time blink, flipped on each blink run.
	 */
	private boolean indicatorVisible = false;
	/**
	 * Created with the activity on the main thread, so posts from fetch callbacks run their UI
	 * work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, -1 when no display is found.
	 */
	private int displayRotation = -1;

	/**
	 * Passes the material key to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent candidates come from the same class-name array that onCreate searches for
		// activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, finds this screen's index, restores saved UI state, then either asks
	 * the playlist manager for the playlist or builds it from resources; service bindings follow
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio180730_activity_title);

		// Inflate music controls
		ViewStub viewStub = findViewById(R.id.music_controls);
		// The stub swaps in the music_controls layout; if the layout holds no stub, the lookups
		// below find whatever views exist and each is null-checked.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the music_controls layout on the inflated view.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility on every state change.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// Not null-checked, so the layout must provide R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Array entries are class names relative to the package: with package p and an entry Foo,
		// the match is p.Foo. The loop stops at the first match and leaves -1 when none matches.
		if (activityIndex == -1)
		{
			// Find this activity's position in the activity class list
			String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String activityClassName = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0, length = classNamesArray.length; i < length; i++)
			{
				if (activityClassName.equals(prefix + classNamesArray[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean trackInfoPending;
		// Reads back the keys written in onSaveInstanceState; the key strings must stay identical
		// on both sides.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in flight or an open info dialog both count as pending track info, which
			// sets the age limit passed to loadPlaylist below.
			trackInfoPending = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Showing the saved title early keeps the controls from going blank until the service
			// reports again.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Only a start without saved state may autoplay.
		initialLaunch = (savedInstanceState == null);
		// If the playlist manager is already loading or expanding, no new request is made; the
		// result arrives later through PlaylistManagerReceiver.
		if (!Audio180730_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable == true)
			{
				// Playlist is expandable so it is loaded from the saved playlist file
				needRefreshAction = true;
				// The age limit sent is 0 when track info is showing or pending, otherwise one
				// day; needRefreshAction set just above makes onCreateOptionsMenu keep the refresh
				// item.
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : ARG_MAX_AGE_MILLISECS);
			}
			else
			{
				// Initialize playlist from the track array resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built as already EXPANDED from the four arrays with the stored shuffle and
				// repeat modes, so no round trip to the manager is needed.
				expander.name = ARG_PLAYLIST_NAME;
				expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
				Resources resources = getResources();
				String[] fileNames = resources.getStringArray(ARG_PLAYLIST_RES_ID);
				String[] titles = resources.getStringArray(ARG_TITLES_RES_ID);
				String[] descriptions = resources.getStringArray(ARG_DESCRIPTIONS_RES_ID);
				String[] trackTypes = resources.getStringArray(ARG_TRACK_TYPES_RES_ID);
				expander.setTracks(fileNames, titles, descriptions, trackTypes);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				// This playlist exists at once, so the adapter is attached now and autoplay may be
				// considered if the service is already known.
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes these; after recreation the saved flags stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// While expanding, the spinner is shown, or marked pending until the menu exists.
			if (Audio180730_PlaylistManager.isExpanding(this) == true)
			{
				showLoadingIndicator();
			}
		}
		// Hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAds(this, findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 means no toolbar tint yet, so the active tint comes from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Play, pause, previous, next, title and both time labels get the active tint; shuffle and
	 * repeat start with the inactive tint, which their indicator updates later change by mode.
	 * Passing -1 resolves the active tint from the toolbar theme; any other value is used as
	 * given.
	 */
	private void applyThemeColors(int toolbarTintColor)
	{
		// Color/tint the play/pause and other media control buttons
		if (toolbarTintColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A zero theme id means the attribute is unset, and the previous active tint is kept.
			if (toolbarTheme != 0)
			{
				activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeTintColor = toolbarTintColor;
		}

		// The inactive tint equals the active one unless a toolbar theme supplies a secondary
		// color.
		inactiveTintColor = activeTintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTintColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeTintColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeTintColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeTintColor);
		}
	}

	/**
	 * A default color other than -1 also becomes the controls' background; the tints are then
	 * reapplied with the given tint color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarDefaultColor, int toolbarTintColor)
	{
		if (toolbarDefaultColor != -1)
		{
			swatchColor = toolbarDefaultColor;
			View musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(toolbarTintColor);
	}

	/**
	 * Binds both services and registers the three receivers, each guarded so a start without a
	 * matching stop does not bind or register twice, then redraws the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a change made while stopped takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind already requested but not yet connected is not repeated.
		if (serviceBound == false && bindingInProgress == false)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.LanraNex.SongOfCardiB.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.LanraNex.SongOfCardiB.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache binding completes asynchronously in cacheConnection, which sets cacheBound.
		if (cacheBound == false)
		{
			bindService(new Intent("com.LanraNex.SongOfCardiB.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// prevent a double registration.
		// On API 33 and later they are not exported, so only this app can deliver their actions.
		if (audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter downloadFilter = new IntentFilter("com.LanraNex.SongOfCardiB.SetRingtoneService.RINGTONE_SET");
			downloadFilter.addAction("com.LanraNex.SongOfCardiB.SetRingtoneService.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(setRingtoneReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(setRingtoneReceiver, downloadFilter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(playlistManagerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// With no known service this only disables the seek bar; onServiceConnected runs it again
		// once bound.
		refreshPlaybackUi();
	}

	/**
	 * For a manager-backed playlist this refreshes ads and, by the manager's status, re-expands
	 * from resources (EXPANDED) or reloads the saved file with the one-day limit (SAVED); other
	 * statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio180730_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ARG_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the list position and player state on every pause, so the next refreshPlaylistView
	 * can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Undoes onStart: saves a manager-backed playlist, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and drops cached views so they are looked up again on
	 * return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Don't save playlist if another activity is saving or expanding the current playlist
		if (playlistExpandable == true && Audio180730_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) also stops the background loop, which checks isCancelled before each
			// track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound == true)
		{
			// serviceBound and bindingInProgress are reset together so the next onStart binds
			// again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Releasing titleView makes refreshPlaybackUi fetch the now-playing text again after a
		// restart.
		titleView = null;
		seekBar = null;
		// Also clears progressPending, so a stopped screen keeps no spinner request.
		hideLoadingIndicator();
	}

	/**
	 * Cancels any running track info fetch and drops the service reference; the binding itself was
	 * released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Marks that state is being kept for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * TrackInfoScrollY is written only while the info dialog is open and its scroll view exists;
	 * onCreate reads it with a default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		if (pendingItem != null)
		{
			saveInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		saveInstanceState.putString("LastBad7Html", lastHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to the playlist file afterwards. The playlist set as the manager's current playlist carries
	 * this screen's name, modes and class, and it is set before the service starts. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio180730_PlaylistManager.class);

		// Hand the empty playlist to the playlist manager, which fills it from the track resources
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = ARG_PLAYLIST_NAME;
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio180730_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILES_RES_ID", ARG_PLAYLIST_RES_ID);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.TITLES_RES_ID", ARG_TITLES_RES_ID);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", ARG_DESCRIPTIONS_RES_ID);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.TRACK_TYPES_RES_ID", ARG_TRACK_TYPES_RES_ID);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", ARG_PLAYLIST_FILENAME);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showLoadingIndicator();
	}

	/**
	 * Attaches a PlaylistAdapter on the first call and later only swaps its playlist, then scrolls
	 * to the first fully visible row stored by savePlaybackState. On a fresh launch with both
	 * playlist and service present it may start track 0, then clears initialLaunch so autoplay is
	 * considered once.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			}
			else
			{
				PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (trackAdapter != null)
				{
					trackAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// On first launch start playing from the first track unless the service is already busy with this playlist
			if (initialLaunch == true && playlist != null && audioService != null)
			{
				boolean isPlaylistStarted = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. A service paused on this same playlist is left paused.
				if (audioService.isStopped() == true || audioService.isPaused() == true && isPlaylistStarted == false)
				{
					playTrackAt(0);
				}
				initialLaunch = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);
		}
	}

	/**
	 * Moves the playlist's current index, then, only if a service is known and the adapter finds a
	 * track at that index, hands the playlist to the service and starts playback with the index as
	 * an extra. Without a service only the index moves.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is read through the adapter's playlist, which refreshPlaylistView and
		// onServiceConnected keep pointing at the same object as the playlist field.
		AudioItem currentTrack = trackAdapter != null
				? (trackAdapter.playlist != null ? trackAdapter.playlist.getTrack(trackIndex) : null) : null;
		if (currentTrack != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Resets the service's failure count and turns off its phone-state notices before the
			// new play request.
			audioService.failureCount = 0;
			audioService.setNotifyOnPhoneStateChanged(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanraNex.SongOfCardiB.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Releasing titleView makes refreshPlaybackUi reload the now-playing title.
			titleView = null;
			// If not bound, binding with the same intent lets onServiceConnected redraw when
			// ready; if bound, the redraw happens now.
			if (serviceBound == false)
			{
				bindingInProgress = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Change repeat mode and display toast if one is passed in
	//----------------------------------------------------------------------------------------------
	private void applyRepeatMode(Playlist.RepeatMode newMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences repeatPrefs = getSharedPreferences("com.LanraNex.SongOfCardiB.AudioActivity", Context.MODE_PRIVATE);
		if (repeatPrefs != null)
		{
			SharedPreferences.Editor repeatEditor = repeatPrefs.edit();
			if (repeatEditor != null)
			{
				repeatEditor.putString("REPEAT_MODE", newMode.name());
				repeatEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Change shuffle mode and display toast if one is passed in
	//----------------------------------------------------------------------------------------------
	private void applyShuffleMode(Playlist.ShuffleMode newMode, String toast)
	{
		// Shuffling reorders the local and service playlists; turning shuffle off only changes
		// their mode fields. The stored PLAYLIST_MODE name is what getShuffleMode returns
		// afterwards.
		Playlist serviceList = null;
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reuse the activity playlist's shuffle order when it fits the service playlist
				boolean matching = false;
				if (playlist != null)
				{
					// Copying keeps list and service on the same order: with 10 service tracks the
					// order must have 10 entries, while a missing or empty track list accepts any
					// order. Otherwise the service playlist shuffles on its own.
					if (playlist.shuffleOrder != null
							&& (serviceList.tracks == null || serviceList.tracks.size() == 0 || playlist.shuffleOrder.size() == serviceList.tracks.size()))
					{
						serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						matching = true;
					}
				}
				if (matching == false)
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences shufflePrefs = getSharedPreferences("com.LanraNex.SongOfCardiB.AudioActivity", Context.MODE_PRIVATE);
		if (shufflePrefs != null)
		{
			SharedPreferences.Editor shuffleEditor = shufflePrefs.edit();
			if (shuffleEditor != null)
			{
				shuffleEditor.putString("PLAYLIST_MODE", newMode.name());
				shuffleEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * The stored name wins, with OFF when nothing is stored; Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The fallbacks below run only if
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.LanraNex.SongOfCardiB.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same as getRepeatMode for the shuffle key, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.LanraNex.SongOfCardiB.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes to this activity's own preferences the first fully visible row, 0 when none is
	 * (NO_POSITION), plus the playlist's player state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null)
				{
					sharedPreferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						sharedPreferencesEditor.putString("playerState", playlist.playerState.name());
						sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Keeps share as an always-shown action and keeps refresh only for manager-backed playlists; a
	 * spinner requested before the menu existed is shown now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If progress animation was pending, show it now
			if (progressPending)
			{
				showLoadingIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the stored modes each time the menu opens, so the marks
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check current shuffle mode menu item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem modeItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Check current repeat mode menu item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled ids go to the base class. The shuffle items leave handled false, so the base class
	 * is also called for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				// While the service has started, the text is the now-playing text plus the current
				// item's link: playing X with a link gives the listening_to text for X, a space,
				// then the link. Otherwise it comes from the local current track.
				if (audioService != null && audioService.isStarted())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false)
					{
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink() == true)
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getNowPlayingText(playlist.getCurrentTrack());
				}
				// Falls back to the screen title when no source gave text.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Saves the list position first, so the list returns to the same row when the expanded
			// playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This screen shows a fixed message instead of scrolling to a track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with the local one;
	 * most UI updates depend on it, so playback of another playlist does not drive these controls.
	 */
	private boolean hasActivePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Adds track info only when the track exists, and the ringtone item only on devices with
		// telephony; each item's id is the track index read back in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getTrack(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption == true && hasPhone() == true)
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption == true)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption == true)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption == true)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group as the action and the item id as the track index; an id of -1 or an
	 * unknown group goes to the base class. Known groups report handled even when nothing happens,
	 * such as with no playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int trackPosition = item.getItemId();
		if (trackPosition != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (showRingtoneOption == true)
					{
						// A system sound needs write-settings access first and storage access
						// second; the TYPE_* code travels along so the matching RingtoneManager
						// type is applied at the end.
						if (canWriteSettings() == true)
						{
							requestStoragePermissionThen(TYPE_RINGTONE, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(TYPE_RINGTONE, trackPosition);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (showNotificationOption == true)
					{
						if (canWriteSettings() == true)
						{
							requestStoragePermissionThen(TYPE_NOTIFICATION_SOUND, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, trackPosition);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					if (showAlarmOption == true)
					{
						if (canWriteSettings() == true)
						{
							requestStoragePermissionThen(TYPE_ALARM_SOUND, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(TYPE_ALARM_SOUND, trackPosition);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (showShareOption == true)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem nowPlaying = playlist.getTrack(trackPosition);
							if (nowPlaying != null)
							{
								String text = getNowPlayingText(nowPlaying);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem track = playlist.getTrack(trackPosition);
						if (track != null)
						{
							pendingItem = track;
							// Starts the info flow: the spinner's onPrepareDialog launches the
							// fetch for pendingItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CACHE_QUEUE_AND_PLAY:
					if (playlist != null)
					{
						AudioItem track = playlist.getTrack(trackPosition);
						// Only cacheable, non-stream tracks are downloaded. A bound cache service
						// is called directly; otherwise an intent starts it, with AUTOPLAY true
						// here as the last argument is in the direct call.
						if (track != null && track.isCacheable() == true && track.type.isStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.LanraNex.SongOfCardiB.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI", track.uri);
								intent.putExtra("com.LanraNex.SongOfCardiB.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CACHE_QUEUE:
					if (playlist != null)
					{
						AudioItem track = playlist.getTrack(trackPosition);
						if (track != null && track.isCacheable() == true && track.type.isStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.LanraNex.SongOfCardiB.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI", track.uri);
								intent.putExtra("com.LanraNex.SongOfCardiB.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CACHE_STOP:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getTrack(trackPosition);
						if (track != null)
						{
							String uri = track.uri;
							if (audioCacheService.cache != null && uri != null && uri.length() > 0)
							{
								// Only a tracked download in progress gets a cancel, sent to the
								// downloader through the cache service's context.
								CacheItem.State state = audioCacheService.cache.getState(uri);
								// Only a running download can be cancelled
								if (state == CacheItem.State.DOWNLOADING)
								{
									Intent intent = new Intent("com.LanraNex.SongOfCardiB.FileDownloader.action.CANCEL", null,
											audioCacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI", uri);
									audioCacheService.startService(intent);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_NOW:
					// Play-now and play-next both start the chosen track at once.
					playTrackAt(trackPosition);
					break;
				case CONTEXT_MENU_GROUP_PLAY_NEXT:
					playTrackAt(trackPosition);
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service plays this playlist and the
						// chosen track is its current one.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackPosition))
						{
							audioService.failureCount = 0;
							audioService.setNotifyOnPhoneStateChanged(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackPosition))
						{
							audioService.failureCount = 0;
							audioService.setNotifyOnPhoneStateChanged(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_NOW_RESTART:
					if (audioService != null && playlist != null)
					{
						boolean handledState;
						// Restarting the current track seeks to 0 and resets its stored cache
						// position; for any other track only the stored position is reset, which
						// needs the cache service. The list redraws when either happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackPosition))
						{
							audioService.failureCount = 0;
							audioService.setNotifyOnPhoneStateChanged(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getTrackUri(trackPosition), 0);
							}
							handledState = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getTrackUri(trackPosition), 0);
							handledState = true;
						}
						else
						{
							handledState = false;
						}
						if (handledState == true)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CACHE_DELETE:
					if (playlist != null)
					{
						AudioItem track = playlist.getTrack(trackPosition);
						if (track != null)
						{
							// Deletes the cached copy directly or through a started cache service,
							// as for downloads.
							if (audioCacheService != null)
							{
								audioCacheService.delete(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.LanraNex.SongOfCardiB.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.LanraNex.SongOfCardiB.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE, after an explanation when
	 * the system says one is due, or, if already granted, applies the sound at once and clears the
	 * pending state. A request's answer arrives in onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermissionThen(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking again
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button_id)
							{
								switch (button_id)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field, not the parameter, since the answer
										// comes later; it still holds the code stored above unless
										// a reset happened.
										ActivityCompat.requestPermissions(Audio180730.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case TYPE_RINGTONE:
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case TYPE_NOTIFICATION_SOUND:
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TYPE_ALARM_SOUND:
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by button id; back or outside
	 * taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Maps each TYPE_* code to its RingtoneManager type and applies it only when the first
		// result is granted; an interrupted request delivers empty arrays and applies nothing.
		switch (requestCode)
		{
			case TYPE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case TYPE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case TYPE_ALARM_SOUND:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared in every case, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Asks the user to allow changing system settings
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stored so onActivityResult can resume the action after the system settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button_id)
					{
						switch (button_id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.LanraNex.SongOfCardiB"));
								startActivityForResult(intent, REQUEST_CHECK_WRITE_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Called from fetch callbacks; clears the fetch state, then posts to the main thread to close
	 * the spinner, fill the trackInfo fields and open the info dialog. Null metadata or the shared
	 * empty instance yields only the title; otherwise the stream title follows two line breaks and
	 * a status block lists listeners and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String lineSeparator = System.getProperty("line.separator");
					// Identity comparison treats the shared TrackMetadata.empty() instance as no
					// data.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						if (metadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Status reads online for any nonzero status, offline for 0; each
						// following line fills one format string.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so updateTrackInfoViews hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly filled dialog starts at the top; only a restored one uses a stored
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri different from lastHtml; a null uri counts as unchanged.
	 */
	private boolean isTrackInfoChanged(String uri)
	{
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Closing the info dialog by OK or cancel clears showingTrackInfo so it is not rebuilt;
	 * cancelling the spinner cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running fetch is cancelled and its state cleared here.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Clears the pending track info fetch.
	 */
	void updateTrackInfoState()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the track info view from the trackInfo* fields.
	 */
	void updateTrackInfoViews()
	{
		// Does nothing unless the dialog is marked showing and its view exists. Each section of
		// heading, divider and text is shown only for non-empty text; otherwise all three are
		// GONE.
		if (showingTrackInfo == true && trackInfoView != null)
		{
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleText.setText(trackInfoTitle);
				}
				else
				{
					// A missing title gets a placeholder instead of being hidden.
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the saved scroll position once the text is laid out
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs when a managed dialog is shown: the info dialog gets its views filled, and the spinner
	 * starts the fetch for pendingItem. Streams fetch metadata; assets and files run a fetch task
	 * whose callback passes null metadata, so their dialog shows title and description.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			updateTrackInfoViews();
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					// Live stream: fetch the stream metadata
					if (isTrackInfoChanged(item.uri) == true)
					{
						pendingItem = item;
						MetadataFetchTask.OnMetadataFetchTaskListener listener = new MetadataFetchTask.OnMetadataFetchTaskListener()
						{
							public void onPostExecute(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						// An unchanged stream skips the network and opens the dialog at once with
						// empty metadata.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					FileFetchTask.OnFileFetchTaskListener listener = new FileFetchTask.OnFileFetchTaskListener()
					{
						public void onPostExecute(String text)
						{
							showTrackInfo(item, null);
						}
					};
					if (item.isAsset())
					{
						AssetFetchTask assetTask = new AssetFetchTask(listener);
						pendingTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = playlist.folder;
							// Asset path is folder/name, or just the name without a folder: folder
							// audio and name a.mp3 give audio/a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException for a missing or compressed asset; the
							// catch then opens the dialog without extra data.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						FileFetchTask fileTask = new FileFetchTask(listener);
						pendingTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no item to fetch, the spinner is removed on a later main-thread turn.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen the grant is checked directly, not through the result
		// code. With access and a waiting action, the storage step follows; without access the
		// action is dropped.
		if (requestCode == REQUEST_CHECK_WRITE_PERMISSION)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					// Settings permission granted, continue with the storage permission
					requestStoragePermissionThen(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE hides
	 * ringtone options.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a track at the index, not a stream, and for
	 * ringtones a phone; the first failed check shows its own toast. When all pass, the track,
	 * folder and type go to SetRingtoneService, whose answers reach SetRingtoneReceiver.
	 */
	private void applyRingtone(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getTrack(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isStream() == false)
					{
						if (hasPhone() == false && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LanraNex.SongOfCardiB.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.LanraNex.SongOfCardiB.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.LanraNex.SongOfCardiB.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds the title, the details in parentheses and the link, then wraps it in listening_to.
	 * Title Song with artist A and year Y gives Song (A, Y); with only album B, Song (B). An empty
	 * title falls back to the uri, or to empty text.
	 */
	private String getNowPlayingText(AudioItem nowPlaying)
	{
		String title = "";
		if (nowPlaying != null)
		{
			title = nowPlaying.title;
			if (title != null && title.length() > 0)
			{
				// Append artist, album and year in parentheses
				String artist = nowPlaying.artist;
				String album = nowPlaying.album;
				String year = nowPlaying.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				if (nowPlaying.hasLink() == true)
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + nowPlaying.uri;
				}
			}
			else
			{
				String filePath = nowPlaying.uri;
				if (filePath != null && filePath.length() > 0)
				{
					title = nowPlaying.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Play hands the local playlist to the service and plays from its current index; previous and
	 * next go to the service only when it holds this playlist, otherwise they move the local index
	 * and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.failureCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Index 0 is used when there is no playlist.
					intent.putExtra("com.LanraNex.SongOfCardiB.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LanraNex.SongOfCardiB.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (hasActivePlaylist() == true)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (hasActivePlaylist() == true)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes and announces the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Swaps the refresh action for an indeterminate progress view; before the menu exists it only
	 * sets progressPending, which onCreateOptionsMenu acts on later.
	 */
	private void showLoadingIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	void hideLoadingIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Redraws seek bar, times, title and play/pause from the service when it holds this playlist;
	 * otherwise the seek bar is disabled. Each call attaches a new seek listener, replacing the
	 * previous one.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && hasActivePlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isStarted())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when the view was released, as in onStop or
					// playTrackAt.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					// -1 means no position yet, shown as 0:00.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the once-a-second updater, which keeps reposting itself while
						// playback continues.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A user drag seeks only while this playlist is active, but the time label
						// follows the thumb either way.
						if (fromUser == true && audioService != null)
						{
							if (hasActivePlaylist() == true)
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	// Updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops rescheduling once the service reports not playing or the seek bar was released
			// in onStop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to read the saved file within the age limit; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.LOAD", null, this,
				Audio180730_PlaylistManager.class);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", ARG_PLAYLIST_FILENAME);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The manager's current playlist is set before startService so the save request finds this
		// playlist.
		Intent intent = new Intent("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.action.SAVE", null, this,
				Audio180730_PlaylistManager.class);
		intent.putExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.FILENAME", ARG_PLAYLIST_FILENAME);

		// Hand the current playlist to the playlist manager for saving
		Audio180730_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = isPlaying && hasActivePlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisPlaylist == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on uses the active tint, off the inactive one; the icon itself stays the same.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ by
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		// Reads both modes from preferences, as the buttons and menus do.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlinking()
	{
		// The running flag keeps the blink runnable from being posted twice.
		if (blinkTimer != null)
		{
			if (blinkTimer.running == false)
			{
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void stopBlinking()
	{
		// Needs the time view to have been looked up; it leaves the label visible whatever phase
		// the blink was in.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound and a file exists at its cache path for the uri;
	 * called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands a newly loaded playlist to the audio service, keeping the track that is currently playing
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist; a service holding no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				Playlist current = playlist;
				boolean equal;
				// Equal means the same object or every listed field equal by ValueUtils; only an
				// unequal local playlist triggers the search for the current track.
				if (current == servicePlaylist)
				{
					equal = true;
				}
				else if (current instanceof Playlist)
				{
					equal = ValueUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
							&& ValueUtils.areEqual(servicePlaylist.name, current.name)
							&& ValueUtils.areEqual(servicePlaylist.className, current.className)
							&& ValueUtils.areEqual(servicePlaylist.folder, current.folder)
							&& ValueUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
							&& ValueUtils.areEqual(servicePlaylist.title, current.title)
							&& ValueUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							&& ValueUtils.areEqual(servicePlaylist.description, current.description)
							&& ValueUtils.areEqual(servicePlaylist.tracks, current.tracks)
							&& ValueUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
				}
				else
				{
					equal = false;
				}
				if (equal == false)
				{
					// A service playlist that is not the same playlist as the new one is left
					// alone, and the new one is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					found:
					{
						// If the service's index still points at the item it plays, that index is
						// kept. Otherwise the playing item is looked up in the new list by equals,
						// then by uri ignoring case; the labeled breaks leave index at the match,
						// so an item A.mp3 matching a.mp3 at position 4 gives 4.
						if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
						{
							AudioItem nowPlaying = audioService.getCurrentItem();
							if (nowPlaying != null)
							{
								matched:
								{
									if (newPlaylist.tracks != null && nowPlaying != null)
									{
										int size = newPlaylist.tracks.size();
										for (index = 0; index < size; index++)
										{
											if (nowPlaying.equals(newPlaylist.tracks.get(index)))
											{
												break matched;
											}
										}
									}
									index = -1;
								}
								if (index == -1)
								{
									String fileName = nowPlaying.uri;
									if (newPlaylist.tracks != null && fileName != null)
									{
										int size = newPlaylist.tracks.size();
										for (index = 0; index < size; index++)
										{
											if (fileName.equalsIgnoreCase(newPlaylist.tracks.get(index).uri))
											{
												break found;
											}
										}
									}
									index = -1;
								}
							}
							else
							{
								index = -1;
							}
						}
					}
					// -1 or an out-of-range index leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before replacing the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.failureCount = 0;
		}
	}

	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the text of a visible one instead of
		// queuing behind it.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTimeText(String text)
	{
		// Views are looked up on first use and then cached in fields.
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// Stores the text even when the view is missing, so it still reaches saved state.
		statusText = text;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the label between visible and invisible, at the interval
			// startBlinking posts with.
			if (currentTimeView != null)
			{
				if (indicatorVisible == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * On connect it adopts the service's playlist object if the service holds this same playlist,
	 * or hands the local one over when the service's playlist is missing or empty; a service busy
	 * with another non-empty playlist is left as is. It then runs the one-time autoplay check and
	 * redraws the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The cast assumes the service returns a ServiceBinder whose service reference yields
			// the AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A service already paused starts the blinking time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing one object keeps index and state changes visible to both sides.
						playlist = servicePlaylist;
						audioService.failureCount = 0;
						audioService.setNotifyOnPhoneStateChanged(false);
						PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (trackAdapter != null)
						{
							trackAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.failureCount = 0;
					audioService.setNotifyOnPhoneStateChanged(false);
				}
				// Autoplay on a fresh launch happens once, either here or in refreshPlaylistView,
				// whichever first has both the playlist and the service, and by the same rule.
				if (initialLaunch == true)
				{
					boolean isPlaylistStarted = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() == true || audioService.isPaused() == true && isPlaylistStarted == false)
					{
						playTrackAt(0);
					}
					initialLaunch = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService stays set; only serviceBound is cleared.
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to this screen's cache file: a different loaded file
	 * is saved first with this one set as next, the same file resets nextFileName to empty, and
	 * with none loaded this file is loaded. A sync pass then updates cached states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			// Load this activity's cache file, saving any other cache file first
			if (ARG_CACHE_FILENAME.length() > 0)
			{
				if (audioCacheService.cacheFileName != null && audioCacheService.cacheFileName.length() != 0)
				{
					if (!ARG_CACHE_FILENAME.equals(audioCacheService.cacheFileName))
					{
						audioCacheService.nextFileName = ARG_CACHE_FILENAME;
						audioCacheService.saveCache(audioCacheService.cacheFileName);
					}
					else
					{
						audioCacheService.nextFileName = "";
					}
				}
				else
				{
					audioCacheService.loadCache(ARG_CACHE_FILENAME);
				}
			}

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180730.this;
			// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main
			// thread.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			progressTask = null;
		}
	};

	// Brings the cache item states in line with the playlist and the audio service
	final class CacheSyncTask extends AsyncTask
	{
		Audio180730 activity;

		/**
		 * Per track: a cached flag is dropped when storage or the file is missing; on an unmetered
		 * network queued cacheable non-stream tracks start downloading; PLAYING or STREAMING
		 * becomes STOPPED unless it is the service's current track here; the current track gets
		 * STREAMING, PLAYING or PAUSED from the service. Returns true when any state was written.
		 */
		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean statusChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Read-only mounted storage also counts as available.
				boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean isUnmetered = NetworkUtils.isUnmetered();
				if (activity.audioService != null)
				{
					boolean isServiceRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isServiceRunning)
					{
						currentTrack = activity.audioService.getCurrentItem();
					}
					else
					{
						// With another playlist playing, the empty item makes no track here
						// current.
						currentTrack = AudioItem.empty();
					}
					int size = activity.playlist.getTrackCount();
					statusChanged = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistTrack = activity.playlist.getTrack(i);
						if (playlistTrack != null)
						{
							String fileName = playlistTrack.uri;
							boolean isCurrentTrack;
							if (currentTrack != null && playlistTrack.uri != null && currentTrack.uri != null)
							{
								// Uris are normalized, then compared ignoring case.
								isCurrentTrack = AudioItem.normalizeUri(playlistTrack.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
							}
							else
							{
								isCurrentTrack = false;
							}
							if (activity.audioCacheService.isTracked(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached && !(hasStorage && activity.isCachedFilePresent(fileName)))
								{
									activity.audioCacheService.setCached(fileName, false);
									statusChanged = true;
								}
								CacheItem.State cacheState = cacheItem.state;
								if (isUnmetered && cacheState == CacheItem.State.QUEUED)
								{
									if (playlistTrack.isCacheable() && !playlistTrack.type.isStream())
									{
										activity.audioCacheService.download(playlistTrack.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
										&& (!isServiceRunning || !isCurrentTrack))
								{
									activity.audioCacheService.setState(fileName, CacheItem.State.STOPPED);
									statusChanged = true;
								}
							}
							if (isServiceRunning && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(fileName, CacheItem.State.STREAMING);
										statusChanged = true;
									}
									else
									{
										activity.audioCacheService.setState(fileName, CacheItem.State.PLAYING);
										statusChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(fileName, CacheItem.State.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached-file check runs.
					int size = activity.playlist.getTrackCount();
					statusChanged = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistTrack = activity.playlist.getTrack(i);
						if (playlistTrack != null)
						{
							String fileName = playlistTrack.uri;
							if (activity.audioCacheService.isTracked(fileName) && activity.audioCacheService.getItem(fileName).cached
									&& !(hasStorage && activity.isCachedFilePresent(fileName)))
							{
								activity.audioCacheService.setCached(fileName, false);
								statusChanged = true;
							}
						}
					}
				}
			}
			return statusChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when a state changed and the task was not cancelled.
			Boolean statusUpdated = (Boolean) result;
			if (!isCancelled() && statusUpdated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Reacts only while the service holds this playlist: state changes update buttons, title, seek
	 * bar and blinking, then redraw the list; position changes move the seek bar; text changes
	 * update the title; errors show the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (hasActivePlaylist() == true)
			{
				if ("com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED".equals(action))
				{
					String playbackStateStr = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.STATE");
					// A missing state extra makes valueOf throw NullPointerException, an unknown
					// name IllegalArgumentException.
					switch (AudioService.PlaybackState.valueOf(playbackStateStr))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping clears the title unless it already reads the no-track text.
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused keeps the position but starts blinking the time label.
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.LanraNex.SongOfCardiB.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.LanraNex.SongOfCardiB.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.LanraNex.SongOfCardiB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.NOW_PLAYING_TEXT");
					// While stopped, a non-empty text is blanked unless the title reads no-track;
					// an empty or missing text becomes the no-track string.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.LanraNex.SongOfCardiB.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * with the service and redraw; LOADED also saves it again, and EXPANDED ends the spinner.
	 * NOT_LOADED falls back to expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old local playlist before it is replaced: no service, or one
				// holding a different playlist, is not updated.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				// Stored modes override whatever the loaded file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio180730_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saving again writes the playlist with the modes just applied.
					savePlaylist();
					if (updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.failureCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && hasActivePlaylist() == true
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist file does not exist or has expired
				expandPlaylist();
			}
			else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio180730_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.failureCount = 0;
					}
				}
				// The spinner ends even when the manager returned no playlist.
				hideLoadingIndicator();
			}
			else if ("com.LanraNex.SongOfCardiB.Audio180730.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.LanraNex.SongOfCardiB.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// Only an expansion error ends the spinner; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideLoadingIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's set and error broadcasts, both with no effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanraNex.SongOfCardiB.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else if ("com.LanraNex.SongOfCardiB.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
