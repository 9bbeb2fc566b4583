/*
 * The rows of a playlist screen: one row per track of its playlist, inflated from the screen's row layout
 * (TextViews row_title and row_description), the current track shown bold and activated. A tap on a row goes
 * to the screen's OnItemClickListener; a long-press opens the row's context menu, which the screen's
 * OnItemLongClickListener fills.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Maps a Playlist onto RecyclerView rows. getItemCount and getItem read the playlist held in the
 * adapter; when it is null, there are no rows. onBindViewHolder fills each ViewHolder from the
 * item at its position. Each ViewHolder finds its two TextViews once, when it is inflated, and
 * listens for taps and context menus itself. It passes the position it holds at that moment to the
 * screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Replaces the playlist and redraws every row, since any track or the current one may have
     * changed. Passing null leaves the list empty.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the row's layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    /**
     * Called only for positions below getItemCount, so playlist is not null here. The typeface and
     * activated state are set in both cases because a recycled row keeps the values of the row it
     * last showed.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so a row that has moved since it was
            // bound reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
