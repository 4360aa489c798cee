/*
 * Feeds a ListView with one row per room, reusing recycled rows, and passes taps to an optional
 * listener. The listener is read from the field at tap time, so setting it after the list is shown
 * still takes effect.
 */
package com.evvolin.kiosoft2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.responseModels.LocationResponse;

import java.util.List;

/**
 * Room List Adapter class: one row per room; a tap reports the room's id and name.
 */
public class RoomListAdapter extends BaseAdapter {

    public interface RoomAdapterListener {
        void onClickRoom(String id, String name);
    }

    private final Context context;
    private final List<LocationResponse.Room> rooms;
    private RoomAdapterListener listener;

    /** A null list shows no rows. */
    public RoomListAdapter(Context context, List<LocationResponse.Room> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    public void setRoomAdapterListener(RoomAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow row order and not the room.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; its text and click listener are overwritten below, so
        // nothing from its former room remains.
        View rowView = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.room_item, parent, false);
        // The click lambda captures this room, so a tap reports the room bound in the most recent
        // getView for the row.
        final LocationResponse.Room room = rooms.get(position);
        ((TextView) rowView.findViewById(R.id.room_item_name)).setText(room.getRoomName());
        rowView.setOnClickListener(v -> {
            // Taps made before setRoomAdapterListener is called do nothing.
            if (listener != null)
                listener.onClickRoom(room.getRoomIdTrue(), room.getRoomName());
        });
        return rowView;
    }
}
