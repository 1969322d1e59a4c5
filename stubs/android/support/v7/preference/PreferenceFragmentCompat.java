// Stand-in for the support library's PreferenceFragmentCompat (android.support.v7.preference),
// which is on no class path here. It is the platform's own android.app.Fragment with the
// preference-creation hook; nothing in the app shows it.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	/**
	 * Never called here; the library calls it from its onCreate.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
