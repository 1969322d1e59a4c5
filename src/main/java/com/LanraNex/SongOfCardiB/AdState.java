/*
 * Int constants for the four interstitial ad states, numbered 0 to 3. The private constructor
 * keeps this holder from being instantiated.
 */
package com.LanraNex.SongOfCardiB;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.getState() reports them.
 */
public final class AdState {
    static final int LOADING = 0;
    static final int LOADED = 1;
    static final int CLOSED = 2;
    static final int FAILED = 3;

    private AdState() {
    }
}
