/*
 * Shows the screen's playlist in a RecyclerView and keeps it in step with the playlist manager
 * through local broadcasts. onCreate builds an empty adapter, registers for the manager's loaded,
 * not-loaded and expanded actions, then asks the manager to load. A not-loaded answer makes the
 * screen expand the playlist from resources. A loaded or expanded answer puts the manager's
 * current playlist into the adapter.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * What the audio player screens share: a list of tracks from the screen's playlist manager (a
 * playlist not loaded is expanded). Each screen wires its own manager; a screen that is also the
 * rows' OnItemContextMenuListener gets their long-press menu (see AudioPlayerScreen).
 */
abstract class AudioListScreen extends AndromoActivity {

    private final int titleId;
    private final String loadedAction;
    private final String notLoadedAction;
    private final String expandedAction;

    /**
     * Loaded and expanded both land in the else branch. A null current playlist leaves the list
     * unchanged.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notLoadedAction.equals(intent.getAction())) {
                expandPlaylist();
            } else if (currentPlaylist() != null) {
                playlist = currentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    private RecyclerView recyclerView;
    TrackListAdapter adapter;
    Playlist playlist;

    /** The screen's title and its playlist manager's loaded, not-loaded and expanded broadcasts. */
    AudioListScreen(int titleId, String loadedAction, String notLoadedAction, String expandedAction) {
        this.titleId = titleId;
        this.loadedAction = loadedAction;
        this.notLoadedAction = notLoadedAction;
        this.expandedAction = expandedAction;
    }

    /** The manager's request to load the saved playlist. */
    abstract Intent createLoadIntent();

    /** The manager's current playlist. */
    abstract Playlist currentPlaylist();

    /** Builds the list from the resource arrays; the manager saves it once it is expanded. */
    abstract void expandPlaylist();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no playlist. This screen becomes the row menu listener only when
        // it implements OnItemContextMenuListener.
        adapter = new TrackListAdapter(this, null, this instanceof TrackListAdapter.OnItemContextMenuListener
                ? (TrackListAdapter.OnItemContextMenuListener) this : null, null);
        // recyclerView already exists because AndromoActivity.onCreate called setContentView()
        // before returning.
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(notLoadedAction);
        filter.addAction(expandedAction);
        // The category lets the filter match broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load request so the reply can't be missed.
        startService(createLoadIntent());
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts from reaching a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audioplayer";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail screen, so no Up arrow is shown.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Built here rather than in onCreate because the base onCreate calls this method to lay
        // out the screen.
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(recyclerView);
    }
}
