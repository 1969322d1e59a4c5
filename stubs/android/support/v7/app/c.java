// Stand-in for the support library's AlertDialog (android.support.v7.app, ProGuard name c) and
// its Builder (c.a, whose field a holds the builder's parameters). It does its work on the
// platform's own android.app.AlertDialog: c is one, and c.a.a() fills it with the title, message
// or view, buttons and cancel listener that were set.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** What the builder collects; callers set some of these fields directly. */
	public static class Params {
		/** The context the dialog is made in. */
		public final Context a;
		/** Title. */
		public CharSequence f;
		/** Negative button text. */
		public CharSequence k;
		/** Negative button listener. */
		public DialogInterface.OnClickListener l;

		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}

	public static class a {
		public final Params a;

		public a(Context context) {
			a = new Params(context);
		}

		/** Message. */
		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		/** Positive button, labelled OK. */
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		public a a(View view) {
			a.view = view;
			return this;
		}

		/** Builds the dialog; show() shows it. */
		public c a() {
			c dialog = new c(a.a);
			if (a.f != null) {
				dialog.setTitle(a.f);
			}
			if (a.message != null) {
				dialog.setMessage(a.message);
			}
			if (a.view != null) {
				dialog.setView(a.view);
			}
			if (a.positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
			}
			if (a.k != null) {
				dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
			}
			dialog.setOnCancelListener(a.cancelListener);
			return dialog;
		}
	}
}
