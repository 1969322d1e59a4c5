// Stand-in for the support library's ActionBar (android.support.v7.app), called under its
// ProGuard names. It does its work on the platform's own android.app.ActionBar, which it wraps:
//   a()                -> show()
//   b()                -> setDisplayShowTitleEnabled(true)
//   c(boolean)         -> setDisplayShowCustomEnabled(boolean)
//   a(boolean)         -> setDisplayHomeAsUpEnabled(boolean)   (the Up arrow)
//   b(boolean)         -> setHomeButtonEnabled(boolean)
//   a(CharSequence)    -> setTitle(CharSequence)
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void a() {
		bar.show();
	}

	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	public void c(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void a(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
