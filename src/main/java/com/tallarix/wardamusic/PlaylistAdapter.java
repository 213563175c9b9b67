/*
 * Shows one row per track of a Playlist. Each row has the track title and, when the audio cache
 * knows the track, a line saying it is downloaded (with its resume point) or being downloaded. The
 * row at the current index is marked as activated. Rows are TextViews, and each holder passes taps
 * and context-menu creation to the two listeners along with its adapter position.
 */
package com.tallarix.wardamusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, with the current track highlighted. A tap selects the track,
 * and a long press opens its context menu, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	interface TrackClickListener {
		void onTrackSelected(int index);
	}

	interface TrackContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;

	PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound instead of reporting single changes.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder never reads it.
		return (this.playlist != null) ? this.playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row layout's root must be a TextView, or this cast fails.
		return new TrackHolder((TextView) this.inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = this.playlist.getItem(position);
		String text = (item != null) ? item.title : "";
		// A line under the title tells what the audio cache holds of the track.
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
		if (item != null && cache != null) {
			CacheItem cached = cache.getItem(item.url);
			Context context = holder.itemView.getContext();
			// A finished download with a saved position shows where playback resumes. A progress
			// of 0 shows only that the track is downloaded.
			if (cached.completed) {
				text += "\n" + ((cached.progress > 0) ? context.getString(R.string.status_downloaded_resumes_at,
					TimeFormatter.format(cached.progress)) : context.getString(R.string.status_downloaded));
			}
			else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				text += "\n" + context.getString(R.string.status_downloading);
			}
		}
		holder.title.setText(text);
		// Only the current row is activated. When the current index changes, rows keep their old
		// highlight until they are bound again.
		holder.itemView.setActivated(position == this.playlist.getCurrentIndex());
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		TrackHolder(TextView title) {
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be -1 while the adapter is updating, and the listener
			// receives that value unchanged.
			clickListener.onTrackSelected(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, this.getAdapterPosition());
		}

	}

}
