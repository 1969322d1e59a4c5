/*
 * Keeps a single instance in a nested holder class, so JVM class initialisation creates it exactly
 * once, and only when it is first used.
 */
package com.LanraNex.SongOfCardiB;

/**
 * App-wide singleton, created on first access to Holder.INSTANCE (AndromoApplication touches it at
 * startup). It holds no state.
 */
public final class AppManager {

    static final class Holder {
        static final AppManager INSTANCE = new AppManager();
    }
}
