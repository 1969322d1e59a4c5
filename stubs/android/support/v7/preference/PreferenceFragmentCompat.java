// Stand-in for the support library's PreferenceFragmentCompat (android.support.v7.preference),
// called under its ProGuard name a() for the preference-creation hook. It is the platform's own
// android.app.Fragment with that hook; nothing in the app shows it.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

	public abstract void a();
}
