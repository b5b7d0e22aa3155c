/*
 * Shows a Playlist in a RecyclerView, one row per track, with rows inflated from the layout the
 * caller passes in. Each bind reads the track at its position, bolds and tints the current track,
 * and attaches listeners. Those listeners report the row's adapter position at the moment of the
 * tap or long press. setPlaylist swaps the data and redraws every row, and a null playlist shows
 * no rows.
 */
package fr.evdaro.quranmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows a track's title and description and marks the current track.
 * A tap calls onItemClick, a long press opens the row menu through onCreateContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int index);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then returns 0, so onBindViewHolder is never called without a
	 * playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
		OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws all rows, since a new playlist can change every position and the current-track
		// marker.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position)
	{
		// The position comes from getItemCount's range, so getItem finds a track here rather than
		// returning null.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A colour of 0 is transparent, which clears the tint from a recycled row that showed the
		// current track before.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read when the tap happens, not when the row was bound, so it
				// follows rows that moved since. It may be RecyclerView.NO_POSITION (-1) while the
				// list is changing.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}
}
