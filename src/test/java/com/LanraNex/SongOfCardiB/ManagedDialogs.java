/*
 * Sends Activity's showDialog and removeDialog past ShadowActivity to the real Activity's own
 * code, so managed dialogs are dismissed and prepared as on a device. The Direct reflector
 * interface reaches those bodies on the activity held in real.
 */
package com.LanraNex.SongOfCardiB;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part, set for every test in robolectric.properties: Android's own managed dialogs.
 * Robolectric's ShadowActivity neither dismisses on removeDialog nor prepares a dialog again on a
 * later showDialog, as Activity does.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Direct.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Direct.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Direct
	{
		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, Bundle args);

		@org.robolectric.util.reflector.Direct
		void removeDialog(int id);
	}
}
