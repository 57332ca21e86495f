/*
 * Binds the tracks of a Playlist to RecyclerView rows and passes taps and long presses back out as
 * adapter positions. The playlist can be null or replaced through setPlaylist. A null playlist
 * counts as empty, so onBindViewHolder never runs without one. Listeners are attached once per
 * holder in onCreateViewHolder and read the position when the event happens, so they stay correct
 * as rows are recycled.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout: the title
 * (R.id.row_title), the description (R.id.row_description) and a marker on the current track
 * (R.id.row_current). A tap goes to the ItemClickListener, a long press opens the row's context
 * menu, which the ContextMenuListener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * The layout resource inflated for every row; it may leave out any of the three ids, because
	 * the holder checks each view for null.
	 */
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replaces the whole list, so every row is rebound. This is also the way to refresh the
	 * current-track marker, which is only set at bind time.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, null when there is none. */
	Object getItem(int position) {
		// Guards both a null playlist and an index the playlist rejects, so a caller holding a
		// stale position gets null rather than calling getItem with it.
		return ((playlist != null) && playlist.isValidIndex(position))? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null)? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With attachToRoot false the parent only supplies the layout params, and RecyclerView
		// adds the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not at bind time, so it follows inserts and
				// removals. It is RecyclerView.NO_POSITION (-1) when the row no longer maps to an
				// item.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The playlist is non-null here, because getItemCount returns 0 without one and no row is
		// then bound.
		AudioItem item = playlist.getItem(position);

		if (holder.title != null) {
			holder.title.setText((item != null)? item.title : "");
		}

		if (holder.description != null) {
			holder.description.setText((item != null)? item.description : "");
		}

		// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
		// are current.
		if (holder.current != null) {
			holder.current.setVisibility((playlist.getCurrentIndex() == position)? View.VISIBLE : View.INVISIBLE);
		}
	}
}
