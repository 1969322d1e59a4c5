package com.LanraNex.SongOfCardiB;

import android.os.AsyncTask;

/**
 * Common base of the track info fetch tasks, so the screen can keep and cancel whichever runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
