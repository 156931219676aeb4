/*
 * Shows one row per playlist track in the layout passed in, with the current track's row
 * activated. Each holder reads its position when clicked or long-pressed and passes it to one of
 * the two listeners, which can map it back to a track through getItem.
 */
package com.pelriren.laguhitspalingsedih;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, the current one activated, and passes a row's clicks and
 * context menu to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick( int position );
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu( ContextMenu menu, int position );
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder( View view )
		{
			super( view );
			// The row layout must hold TextViews with the platform ids text1 and text2, because
			// onBindViewHolder writes to both.
			title = (TextView) view.findViewById( android.R.id.text1 );
			description = (TextView) view.findViewById( android.R.id.text2 );
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter( Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId )
	{
		inflater = LayoutInflater.from( context );
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public AudioItem getItem( int position )
	{
		// Null without a playlist or for a position out of range, as Playlist.getItem checks the
		// index.
		return playlist != null ? playlist.getItem( position ) : null;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ in size and content.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		final RowHolder holder = new RowHolder( inflater.inflate( rowLayoutResId, parent, false ) );
		holder.itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// The position is read at click time rather than captured at creation, because
				// holders are reused for other rows; RecyclerView reports NO_POSITION (-1) while
				// the row is changing.
				clickListener.onItemClick( holder.getAdapterPosition() );
			}
		} );
		holder.itemView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo info )
			{
				menuListener.onCreateContextMenu( menu, holder.getAdapterPosition() );
			}
		} );
		return holder;
	}

	@Override
	public void onBindViewHolder( RowHolder holder, int position )
	{
		AudioItem item = playlist.getItem( position );
		holder.title.setText( item.title );
		holder.description.setText( item.description );
		// Activated is set only on bind, so a changed current index shows once the rows are
		// rebound.
		holder.itemView.setActivated( playlist.isCurrentIndex( position ) );
	}
}
