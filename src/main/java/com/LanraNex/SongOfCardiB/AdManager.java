/*
 * Static hooks the screens call where ads belong. showAds empties the given container and sets it
 * to GONE, so the container takes no layout space. init, refresh and notifyStateChanged do
 * nothing.
 */
package com.LanraNex.SongOfCardiB;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad networks are not rebuilt, so no ad is ever loaded or shown. The screens still
 * call it where ads would go; the ad container stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    static void init(Context context) {
    }

    static void showAds(Activity activity, LinearLayout container) {
        // Removing the children before hiding the container means nothing from an earlier call is
        // left inside it.
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    static void refresh() {
    }

    /**
     * Would tell the listeners of ad state changes; nothing listens yet.
     */
    static void notifyStateChanged() {
    }
}
