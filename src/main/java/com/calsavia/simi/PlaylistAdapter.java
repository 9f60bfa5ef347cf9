/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * field, and setPlaylist replaces it and then redraws every row; a null playlist shows no rows.
 * Each holder gets its click and context-menu listeners once, in onCreateViewHolder. Those
 * listeners look up the holder's adapter position when the event happens, so a recycled holder
 * reports the row it shows now. The current row is found during binding by comparing each position
 * with playlist.getCurrentIndex().
 */
package com.calsavia.simi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title and description. The current track's row
 * is activated and its title bold. A tap and a long press report the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's two text views, looked up once so that binding does not search the row
     * layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged redraws every row because the new playlist is not compared with the old
     * one.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder was made. It can be
                // RecyclerView.NO_POSITION (-1) while a layout update is pending, and that value
                // is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // The menu goes through the window, so its selections reach Activity.onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both the typeface and the activated state are set on every bind, so a recycled row that
        // was current is reset. Only one position can match, and a current index outside 0..size-1
        // leaves every row plain.
        boolean current = position == playlist.getCurrentIndex();
        // A null item sets both texts to null, which clears text left by the row's earlier use.
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(current);
    }
}
