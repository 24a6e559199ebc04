/*
 * Adapts a Playlist to a RecyclerView. Each RowHolder finds its three text views once and forwards
 * taps and context menu requests, with its adapter position, to the two listeners given at
 * construction. A null playlist gives zero rows. setPlaylist swaps the list and rebinds every row,
 * and getItem returns null rather than fail on an unusable position.
 */
package com.mivorio.dev920356.app1063314;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist, on the screen's own row layout. A row shows its track's
 * title and description and, for the playlist's current track, the playback state. Taps and long
 * presses go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Gets the position from getAdapterPosition, which is -1 (NO_POSITION) while a data change is
     * still pending layout.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * A layout resource inflated for every row; it must hold TextViews with the ids row_title,
     * row_description and row_state.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds all rows, since which rows changed between the two playlists is
     * not worked out.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null for a null playlist or an index the playlist rejects, such as the -1 a tap
        // can pass during a pending change.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a non-null playlist, which holds because a null one reports zero items and so
        // gets no bind calls.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Rows are recycled, so the state is set to an empty string on non-current rows; otherwise
        // a reused row would keep the last state it showed.
        holder.state.setText(current && playlist.playbackState != null ? playlist.playbackState.name() : "");
        // The activated flag lets the row layout's state-based drawables mark the current track.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
