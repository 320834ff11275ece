/*
 * Binds each RecyclerView row to the playlist item at the same position, showing its title and
 * marking the row whose position equals the playlist's current index. The adapter does not watch
 * the playlist: setPlaylist rebinds every row, but a change of current index shows only after the
 * owner notifies the adapter. Row holders forward taps and context-menu requests to the two
 * listeners given at construction.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track in playlist order: the track's title, with a marker on the
 * current track. A tap on a row and a long press (the row's context menu) go to the listeners
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Told of a tap on a row. */
	public interface ItemClickListener {
		void onItemSelected(int position);
	}

	/** Fills the context menu of a row. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Replaced by setPlaylist; may be null.
	 */
	private Playlist playlist;

	/**
	 * rowLayoutId is a layout with a TextView track_row_title and a view track_row_marker.
	 */
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist (or none) in place of the current one.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track shown at position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		// The bounds check against getItemCount also covers a null playlist, whose count is 0.
		return ((position >= 0) && (position < getItemCount())) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated with attachToRoot false, because RecyclerView adds it to the parent
		// itself.
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : "");
		// A current index of -1 matches no row. INVISIBLE rather than GONE keeps the marker's
		// space in the row.
		holder.marker.setVisibility((position == playlist.getCurrentIndex()) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * One row; it passes its taps and its context menu on with its position.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final View marker;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			marker = row.findViewById(R.id.track_row_marker);
			row.setOnClickListener(this);
			// this also makes the row long-clickable
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row awaits a
			// layout pass; the listener then gets -1, for which getItem returns null.
			itemClickListener.onItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
