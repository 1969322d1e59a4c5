package com.LanraNex.SongOfCardiB;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty and final, so subclasses cannot add behaviour to onCreatePreferences().
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
