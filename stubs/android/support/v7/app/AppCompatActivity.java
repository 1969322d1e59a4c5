// Stand-in for the support library's AppCompatActivity (android.support.v7.app), which is on no
// class path here. It does its work on the platform's own android.app.Activity: the support
// toolbar becomes the platform action bar, and the bar is handed out wrapped in the stand-in
// ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The platform action bar, wrapped; null when the window has none. */
	public ActionBar getSupportActionBar() {
		// Each call wraps the bar anew, so two calls give different objects, unlike the library,
		// which hands out one.
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	/** Nothing of its own to keep; subclasses override it to learn of a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/** The platform calls this before recreating for a configuration change; it asks the hook above. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
