package com.LanraNex.SongOfCardiB;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty and final, so subclasses cannot add behaviour to a().
	 */
	@Override
	public final void a() {

	}
}
