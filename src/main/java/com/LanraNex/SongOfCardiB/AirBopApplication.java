package com.LanraNex.SongOfCardiB;

import android.app.Application;

/**
 * AndromoApplication's base; adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
