// Stand-in for the support library's MultiDex (android.support.multidex). install has nothing to
// do: from API 21 (the app's minSdk) the platform's own runtime (ART) loads every dex file of the
// app itself.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

	public static void install(Context context) {
	}
}
