/*
 * Receives each status change of a cache item, keyed by the item's uri string.
 */
package net.calsazo.khaledrachid3mp3;

/** Told when a cache item's status changes. */
public interface StatusListener {

    void onStatusChanged(String uriStr, CacheItem.Status status);
}
