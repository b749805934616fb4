/*
 * Gives the podcast list's adapter, by uri string, a cached item's saved progress and status.
 */
package net.calsazo.khaledrachid3mp3;

/** Read access to a cache's per-item progress and status, as the podcast list's adapter uses it. */
public interface CacheControl {

    int getProgress(String uriStr);

    CacheItem.Status getStatus(String uriStr);
}
