/*
 * Turns ad calls into no-ops: launch runs its follow-up action straight away, and loading a banner
 * or resetting does nothing.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is a host service this app does not ship: it shows
 * no ad, and an action meant to follow an ad runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Runs the action at once, as if the ad before it had closed. */
    public static void launch(Context context, Runnable action) {
        // The action runs on the caller's thread before launch returns, so code after the call
        // sees its effects already done.
        action.run();
    }

    /** Would load a banner into the layout; shows nothing. */
    public static void loadBanner(Context context, LinearLayout layout) {
    }

    /** Would reset the ad service's state; there is none. */
    public static void reset() {
    }
}
