/*
 * An AsyncTask base that keeps the receiver given at construction, so each subclass can pass its
 * result to it when it finishes.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info; a screen holds one to cancel it. A cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    final TrackInfoInterface receiver;

    TrackInfoTask(TrackInfoInterface receiver) {
        this.receiver = receiver;
    }
}
