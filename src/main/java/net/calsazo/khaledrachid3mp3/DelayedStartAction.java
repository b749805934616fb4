/*
 * Holds a context and an intent and starts that activity when run. This lets the start be handed
 * to anything that takes a Runnable and wait until that caller fires it.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.Intent;

/** Starts an activity when run, e.g. once an ad before a screen is done. */
public class DelayedStartAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public DelayedStartAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // When the context is not an Activity, the intent needs FLAG_ACTIVITY_NEW_TASK for this
        // call to succeed.
        context.startActivity(intent);
    }
}
