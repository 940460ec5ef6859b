package com.mivorio.dev594165.app804808;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item with its title and a mark on the
 * current track. A tap plays the row through the ItemClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills and this adapter completes with the download
 * and playback entries (groups 11-19) that apply to the row's item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.mark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Adds the entries that apply to the item at position: download and play, download, cancel
	 * and delete by its state in the shared cache map (only for downloadable files, never for live
	 * streams); play, or resume, pause and stop by the playlist's player state when it is the
	 * current track; restart when there is a position to go back from. The item id is the position.
	 */
	private void addTrackEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		CacheItem cacheItem = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (state == AudioService.PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (state != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (state != AudioService.PlaybackState.Stopped || cacheItem.progress > 0) {
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final ImageView mark;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			mark = (ImageView) row.findViewById(R.id.row_mark);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			menuListener.onCreateTrackContextMenu(menu, position);
			addTrackEntries(menu, position);
		}
	}
}
