/*
 * Binds a Playlist to a RecyclerView: the row count and each row's title and description come from
 * the playlist. The row at the playlist's current index gets the current_track colour, and every
 * other row gets a transparent background. Each row sends taps and context-menu creation back to
 * the two listeners given at construction, passing its adapter position at the moment of the
 * event. setPlaylist swaps the data and redraws every row.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, the current one highlighted. A tap and a long-press go to the
 * listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int currentColor;

    AudioListAdapter(Context context, OnItemClickListener clickListener,
                     OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in length and in which track
        // is current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is simply empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 is fully transparent, which also clears the highlight from a recycled row that was the
        // current one before.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition follows the current data, so a row that has moved since binding
            // still reports the right track; while an update is pending it can be
            // RecyclerView.NO_POSITION (-1).
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
