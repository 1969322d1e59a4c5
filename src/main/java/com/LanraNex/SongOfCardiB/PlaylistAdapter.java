/*
 * Binds a Playlist's tracks to RecyclerView rows and passes taps and long-press menus back by
 * track index. The adapter reads the playlist on every bind and does not watch it, so after the
 * current track or the track list changes the owner must call setPlaylist or a notify method for
 * rows to update. ViewHolder is an inner class so its handlers reach the adapter's listeners.
 */
package com.LanraNex.SongOfCardiB;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a playlist: title and description, the current track in bold on a highlighted
 * background. A tap selects the track; a long press opens the row's context menu, which the
 * context listener fills (its choices reach the activity's onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final int currentColor;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    /**
     * Package-visible and may be null; a null playlist shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.currentColor = context.getResources().getColor(R.color.playlist_current_track);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, so the bold title and highlight follow the new current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached with a non-null playlist, since getItemCount is 0 without one.
        AudioItem track = playlist.getTrack(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(track != null ? track.title : null);
        // Typeface and background are set both ways on each bind because recycled rows keep the
        // look of the track they showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = track != null ? track.description : null;
        holder.description.setText(description);
        // An empty or null description hides its view entirely.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            // Makes the row long-clickable: a long press shows its context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the data is
                // being changed, and that value is passed on as is.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                // The listener builds the menu with the row's track index, which may be -1 in the
                // same way as for taps.
                contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
