package net.calsazo.khaledrachid3mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio player screen that lists its tracks and shows a track's info from its long-press menu:
 * a live stream's status through ResolveUrlTask, a bundled file's tags through AssetInfoTask.
 * Dialog 2 is the track info, dialog 3 the progress while it is fetched.
 */
public class Audioplayer_1589501707_8602e742bc extends AndromoActivity
		implements TrackListAdapter.OnItemContextMenuListener {

	private static final String PLAYLIST_FILE = "Audioplayer_1589501707_8602e742bc_playlist.json";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else if (Audioplayer_1589501707_8602e742bc_PlaylistManager.getCurrentPlaylist() != null) {
				playlist = Audioplayer_1589501707_8602e742bc_PlaylistManager.getCurrentPlaylist();
				adapter.setPlaylist(playlist);
			}
		}
	};

	private RecyclerView recyclerView;
	private TrackListAdapter adapter;
	private Playlist playlist;
	private View trackInfoView;
	private TrackInfoTask trackInfoTask;

	String lastResolvedUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean trackInfoReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new TrackListAdapter(this, null, this, null);
		recyclerView.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_LOADED);
		filter.addAction(Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_NOT_LOADED);
		filter.addAction(Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1589501707_8602e742bc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		dismissTrackMenu();
		super.onDestroy();
	}

	/** Builds the list from the resource arrays; the manager saves it once it is expanded. */
	void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audioplayer_1589501707_8602e742bc/audio_playlist";
		Audioplayer_1589501707_8602e742bc_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Audioplayer_1589501707_8602e742bc_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1589501707_8602e742bc_PlaylistManager.class);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_FILES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_files);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_TITLES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_titles);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_DESCRIPTIONS_RES, R.array.Audioplayer_1589501707_8602e742bc_track_descriptions);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_TRACK_TYPES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_types);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		menu.setHeaderTitle(adapter.getItem(itemIndex).title);
		menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
	}

	/** Track info (group 6) for the track whose index is the item id. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = adapter.getItem(menuItem.getItemId());
		if (menuItem.getGroupId() != 6 || item == null) {
			return super.onContextItemSelected(menuItem);
		}
		showDialog(3);
		if (item.type.isLiveStream()) {
			ResolveUrlTask task = new ResolveUrlTask(new ResolveListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else {
			try {
				AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
				AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadListener(this, item));
				trackInfoTask = task;
				task.execute(file);
			} catch (IOException e) {
				runOnUiThread(new ShowTrackInfoRunnable(this, item));
			}
		}
		return true;
	}

	/** A live stream's status: its title in dialog 2, or a toast when none could be read. */
	void onMetadataResolved(AudioItem item, IcecastMetadata metadata) {
		dismissTrackMenu();
		if (metadata == IcecastMetadata.empty()) {
			runOnUiThread(new ShowTrackInfoErrorRunnable(this));
			return;
		}
		removeDialog(3);
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = metadata.getStreamTitle();
		infoUrl = item.uri;
		updateTrackInfo();
		trackInfoReady = true;
		updateViews();
		showDialog(2);
	}

	/** Ends the track-info request that the track menu started. */
	void dismissTrackMenu() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	/** Writes the info fields into dialog 2's view. */
	void updateTrackInfo() {
		if (trackInfoView == null) {
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_player_track_info, null);
		}
		((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(infoTitle
				+ line(R.string.track_info_artist, infoArtist) + line(R.string.track_info_album, infoAlbum)
				+ line(R.string.track_info_genre, infoGenre) + line(R.string.track_info_stream, infoComment)
				+ line(R.string.track_info_url, infoUrl));
	}

	/** "Label: value" on a new line, or nothing for an empty value. */
	private String line(int labelId, String value) {
		return value == null || value.isEmpty() ? "" : "\n" + getString(labelId) + ": " + value;
	}

	/** Scrolls dialog 2 back to its top. */
	void updateViews() {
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
			dialog.setOnCancelListener(d -> dismissTrackMenu());
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1589501707_8602e742bc_activity_title);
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
		recyclerView = new RecyclerView(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		setContentView(recyclerView);
	}
}
