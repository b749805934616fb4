/*
 * Adds a track-info action to each row's long-press menu and runs one info request at a time.
 * Choosing it shows progress dialog 3 and starts a ResolveUrlTask for a live stream or an
 * AssetInfoTask for a bundled file. A file that can't be opened as an asset gets the plain info
 * instead. Results come back through the listeners the subclass creates, and applyMetadata turns a
 * stream's result into dialog 2. Destroying the screen or cancelling dialog 3 cancels the request.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the three audio player screens with track info share beside their list (see
 * AudioListScreen): a track's info from its long-press menu: a live stream's status through
 * ResolveUrlTask, a bundled file's tags through AssetInfoTask. Dialog 2 is the track info, dialog 3
 * the progress while it is fetched. Each screen wires its own manager and its track-info pieces, and
 * keeps the fields those pieces fill.
 */
abstract class AudioPlayerScreen extends AudioListScreen
        implements TrackListAdapter.OnItemContextMenuListener {

    /**
     * Inflated once on first use and then reused, so dialog 2 always shows this same view.
     */
    private View trackInfoView;
    /**
     * The request in flight, or null; only one is tracked at a time.
     */
    private TrackInfoTask trackInfoTask;

    AudioPlayerScreen(int titleId, String loadedAction, String notLoadedAction, String expandedAction) {
        super(titleId, loadedAction, notLoadedAction, expandedAction);
    }

    /** The screen's listener for a live stream's status. */
    abstract ResolveUrlTask.ResultListener createResolveListener(AudioItem item);

    /** The screen's listener for a bundled file's tags. */
    abstract TrackInfoCallback createTrackInfoListener(AudioItem item);

    /** Shows the info a track has without tags (a file that isn't bundled). */
    abstract Runnable createPlainTrackInfo(AudioItem item);

    /** Shows the toast for info that can't be had. */
    abstract Runnable createTrackInfoError();

    /** Fills the info fields for a live stream with the given stream title, and marks the info shown. */
    abstract void setStreamInfo(AudioItem item, String streamTitle);

    /** The text of dialog 2 from the info fields. */
    abstract String trackInfoText();

    @Override
    public void onDestroy() {
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        menu.setHeaderTitle(adapter.getItem(itemIndex).title);
        // The row index becomes the menu item id and group 6 marks the action;
        // onContextItemSelected reads both back.
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
    }

    /** Track info (group 6) for the track whose index is the item id. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = adapter.getItem(menuItem.getItemId());
        // Items of other groups, and an index with no track, go to the superclass.
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        showDialog(3);
        if (item.type.isLiveStream()) {
            ResolveUrlTask task = new ResolveUrlTask(createResolveListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        } else {
            try {
                // E.g. folder "audio" and uri "track1.mp3" open "audio/track1.mp3". openFd throws
                // IOException both for a missing asset and for one stored compressed.
                AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetInfoTask task = new AssetInfoTask(createTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                runOnUiThread(createPlainTrackInfo(item));
            }
        }
        return true;
    }

    /** A live stream's status: its title in dialog 2, or a toast when none could be read. */
    void applyMetadata(AudioItem item, IcecastMetadata metadata) {
        cancelTrackInfoRequest();
        // Compared by identity with IcecastMetadata.empty(), so only that exact object counts as
        // no status read.
        if (metadata == IcecastMetadata.empty()) {
            runOnUiThread(createTrackInfoError());
            return;
        }
        // The progress dialog is removed, not just dismissed, so it is built fresh the next time.
        removeDialog(3);
        setStreamInfo(item, metadata.getStreamTitle());
        // The view must be filled before showDialog(2), because onCreateDialog hands trackInfoView
        // to the dialog when it is first built.
        updateTrackInfo();
        resetTrackInfoDialog();
        showDialog(2);
    }

    /** Ends the track-info request that the track menu started. */
    void cancelTrackInfoRequest() {
        if (trackInfoTask != null) {
            // The field is cleared, so a second call does nothing.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /** Writes the info fields into dialog 2's view. */
    void updateTrackInfo() {
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_player_track_info, null);
        }
        ((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(trackInfoText());
    }

    /** "Label: value" on a new line, or nothing for an empty value. */
    String line(int labelId, String value) {
        // E.g. the value "Pop" gives a new line, the label text, then ": Pop". A null or "" value
        // adds nothing, so lines can be joined freely.
        return value == null || value.isEmpty() ? "" : "\n" + getString(labelId) + ": " + value;
    }

    /** Scrolls dialog 2 back to its top. */
    void resetTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Backing out of the progress dialog ends the running request.
            dialog.setOnCancelListener(d -> cancelTrackInfoRequest());
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
