/*
 * Extends the track list's row binding with two optional lines. The first is a short localized
 * date, shown when the item's date string parses. The second joins the cache status label and the
 * saved play position. Both lines collapse when empty, so rows without that data take no extra
 * space.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast list's adapter: an episode row shows its title, its date, and the cache status and
 * saved play position that its CacheControl reports (nothing while there is no CacheControl or the
 * status is NONE).
 */
public class PodcastAdapter extends TrackListAdapter {

    private CacheControl cacheControl;

    public PodcastAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheControl cacheControl) {
        super(context, clickListener, contextMenuListener, playlist);
        this.cacheControl = cacheControl;
    }

    /**
     * Rebinds every row, since each row's status line is read from the CacheControl only at bind
     * time.
     */
    public void setCacheControl(CacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        // A missing item or date becomes an empty string, and a date that DateParser cannot parse
        // is shown as it stands.
        String date = item == null || item.date == null ? "" : item.date;
        Date parsed = DateParser.parse(date);
        if (parsed != null) {
            date = DateUtils.formatDateTime(context, parsed.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        show(holder.date, date);
        String status = "";
        if (item != null && cacheControl != null) {
            CacheItem.Status cacheStatus = cacheControl.getStatus(item.uri);
            if (cacheStatus != null && cacheStatus != CacheItem.Status.NONE) {
                status = cacheStatus.getLabel(context);
            }
            int progress = cacheControl.getProgress(item.uri);
            // Joins the two parts with a middle dot when both exist; the play position alone shows
            // without the separator, and a position of 0 adds nothing.
            if (progress > 0) {
                status = (status.isEmpty() ? "" : status + " · ") + TimeFormat.formatMillis(progress);
            }
        }
        show(holder.status, status);
    }

    /**
     * Hides the view when the text is empty, so an absent date or status leaves no gap in the row.
     */
    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
