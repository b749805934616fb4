/*
 * Binds each playlist position to a track_row view and shows only the item's title. The row count
 * comes from the current Playlist, and a null playlist counts as empty. Each ViewHolder registers
 * itself for taps and context-menu creation on its row. It forwards the row's adapter position to
 * the listener given at construction, so the owner decides what a row index means.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The RecyclerView adapter of a track list: a row per playlist item with its title. A tap on a row
 * reaches OnItemClickListener; a long press builds the row's context menu through
 * OnItemContextMenuListener, and the chosen entry goes to the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    protected final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Replaced through setPlaylist; null is allowed and gives zero rows.
     */
    protected Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call, the RecyclerView keeps showing the old rows and the old count.
        notifyDataSetChanged();
    }

    /** The item at a row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        // Only a null playlist is handled here; what an out-of-range position gives depends on
        // Playlist.getItem.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are read.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty title stands in for a missing item, so a recycled row never keeps its previous
        // title.
        holder.title.setText(item == null ? "" : item.title);
    }

    /** A row: its title, date and status views; it passes taps and long presses on. */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            date = row.findViewById(R.id.track_row_date);
            status = row.findViewById(R.id.track_row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
                // unknown, for example during a pending data change, and the listener receives
                // that value as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The same position rule as onClick applies; the listener fills the menu that
                // Android is building for this row.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
