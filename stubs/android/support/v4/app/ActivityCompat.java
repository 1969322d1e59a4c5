// Stand-in for the support library's ActivityCompat (android.support.v4.app). It does its work on
// the platform's own android.app.Activity permission calls, which exist from API 23. Below 23 the
// manifest's permissions are granted at install, so ContextCompat.checkSelfPermission already
// reports them granted and there is nothing to ask.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Below 23 no result reaches onRequestPermissionsResult, unlike the library, which posts
		// one.
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		return false;
	}
}
