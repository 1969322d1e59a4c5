// Stand-in for the support library's AlertDialog (android.support.v7.app), which is on no class
// path here. Its Builder is the platform's own android.app.AlertDialog.Builder under the support
// name; the setters that the app chains into a support Builder return one.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

	/**
	 * create and show return android.app.AlertDialog here, not the library's own AlertDialog.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(textId, listener);
			return this;
		}
	}
}
