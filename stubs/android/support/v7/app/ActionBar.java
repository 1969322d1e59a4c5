// Stand-in for the support library's ActionBar (android.support.v7.app), which is on no class
// path here. It does its work on the platform's own android.app.ActionBar, which it wraps.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void show() {
		bar.show();
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}
}
