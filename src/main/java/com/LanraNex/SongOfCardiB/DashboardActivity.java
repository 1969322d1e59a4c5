package com.LanraNex.SongOfCardiB;

/**
 * Base of dashboard-style screens; adds nothing to AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
