package com.LanraNex.SongOfCardiB;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {

    /**
     * Set while waiting for the audio service to report that it paused, so the current item can be saved.
     */
    static boolean resumePending;

    /**
     * Track item currently playing, used for resuming playback
     */
    static AudioItem currentItem;

    /**
     * Application context is used for both registering receiver and for starting and stopping the audio service.
     */
    private static Context appContext;

    /**
     * Whether the audio service was running when it was asked to pause.
     */
    private static boolean serviceRunning;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;
    boolean autoResume = true;

    public final boolean tryShow(Activity activity, Runnable action) {
        this.pendingAction = action;

        // An ad still loading cannot be waited for, so the action runs before the show attempt and
        // is cleared, leaving nothing to run afterwards.
        if (getState() == AdState.LOADING) {
            runPendingAction();
            AdManager.notifyStateChanged();
        }

        boolean isAdShown = show(activity);

        // If the state is still LOADED after a successful show, the action runs now; otherwise it
        // waits for onAdCompleted or onAdFailed.
        if (isAdShown) {
            if (getState() == AdState.LOADED) {
                runPendingAction();
                AdManager.notifyStateChanged();
            }
        }
        else {
            runPendingAction();
            AdManager.notifyStateChanged();
        }

        return isAdShown;
    }

    /**
     * The action is cleared after it runs, so it runs at most once however many callbacks follow.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected abstract int getState();

    protected final void onAdCompleted() {
        // Only a closed or failed ad releases the pending action; other states only notify
        // listeners.
        if (getState() == AdState.CLOSED ||
                getState() == AdState.FAILED) {
            runPendingAction();
        }

        AdManager.notifyStateChanged();
    }

    protected final void onAdFailed() {
        if (getState() == AdState.FAILED) {
            runPendingAction();
        }

        AdManager.notifyStateChanged();
    }



    protected abstract boolean canShow(Activity visibleActivity);

    protected abstract boolean isLoaded();

    protected void onAdLoaded(Activity visibleActivity) {
    }

    protected void onAdOpened(Activity visibleActivity) {
    }

    protected void onAdClosed(Activity visibleActivity) {
    }

    /**
     * @param visibleActivity Activity that subclasses may use as context to show the ad.
     * @return true if ad show call was successful, false otherwise.
     */
    protected abstract boolean show(Activity visibleActivity);



    protected static void startAudioService(Context context) {

        // Save app context for when we need to resume playback
        InterstitialHelperBase.appContext = context;

        // Register receiver to listen for state change broadcast
        registerStateReceiver(context);

        // Ask the audio service to pause if it is playing
        InterstitialHelperBase.resumePending = true;
        Intent pauseIfPlaying = new Intent("com.LanraNex.SongOfCardiB.audio.action.PAUSE_IF_PLAYING",
                null, context, AudioService.class);
        // startService returns null when no matching service exists, which is what the check below
        // relies on.
        ComponentName startedService = context.startService(pauseIfPlaying);

        serviceRunning = startedService != null;

        if (startedService == null) {
            // Service didn't exist and wasn't started.  Clear the pending flag and stop receiving state change messages
            InterstitialHelperBase.appContext = null;
            InterstitialHelperBase.resumePending = false;
            unregisterStateReceiver(context);
        }
    }

    protected static void resumePlayback() {
        Context context = InterstitialHelperBase.appContext;
        if (context != null && serviceRunning) {
            // Stop receiving state change broadcasts before resuming
            unregisterStateReceiver(context);

            if (currentItem != null) {
                // Send a resume if paused intent
                Intent playIfPaused = new Intent("com.LanraNex.SongOfCardiB.audio.action.PLAY_IF_PAUSED",
                        null, context, AudioService.class);

                // continue showing the current track if exists
                playIfPaused.putExtra("com.LanraNex.SongOfCardiB.extra.AUDIO_ITEM", currentItem);

                context.startService(playIfPaused);
                // Cleared after sending so a later resume does not replay the same track.
                currentItem = null;
            }
            else {
                resumePending = false;
            }
        }

        // Cleared in every case, so a repeated call does nothing until startAudioService runs
        // again.
        InterstitialHelperBase.appContext = null;
    }

    static void registerStateReceiver(Context context) {
        // The null check keeps the receiver from being registered twice.
        if (stateReceiver == null) {

            // Create Intent Filter specifically to receive state change broadcasts from AudioService
            IntentFilter stateChangeFilter = new IntentFilter("com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED");
            stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();

            // Not exported on API 33 and later, so only this app can deliver state changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(stateReceiver, stateChangeFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(stateReceiver, stateChangeFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Reset even when unregistering failed, so the next register call creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    /**
     * Receives state changes from the audio service
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.LanraNex.SongOfCardiB.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String stateString = intent.getStringExtra("com.LanraNex.SongOfCardiB.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Paused:
                        // Only the first Paused after a pause request saves the item; clearing the
                        // flag stops later pauses from overwriting it.
                        if (resumePending) {

                            // Grab current item so we can continue
                            // showing that track after the ad
                            currentItem = intent.getParcelableExtra("com.LanraNex.SongOfCardiB.extra.CURRENT_ITEM");

                            resumePending = false;
                        }
                        break;
                    default:
                        // other states are not important for us
                        break;
                }
            }
        }
    }
}
