/*
 * Binds a list of room machine cycles into a RecyclerView, one cycle_item row per entry. Each row
 * shows the machine label, the room name with its prefix words removed, and either a gray
 * "Finished" state or a red in-use state with remaining minutes. isInHour picks between those two
 * states and isDryer picks the dryer or washer icon. The list is replaced wholesale through
 * updateAdapter, which then asks the RecyclerView to rebind every row.
 */
package com.evvolin.kiosoft2.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.BaseActivity;
import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.models.RoomStatus;

import java.util.ArrayList;
import java.util.List;

public class HomeCyclesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "HomeCyclesAdapter->";

    /**
     * Supplies resources (drawables, colors, strings) for binding; no view is built from it.
     */
    private BaseActivity mActivity;
    /**
     * Never null after construction, because the constructor swaps a null argument for an empty
     * list.
     */
    private List<RoomStatus> mList = new ArrayList<>();

    public HomeCyclesAdapter(BaseActivity activity, List<RoomStatus> list) {
        this.mActivity = activity;
        if (list != null){
            this.mList = list;
        }else {
            this.mList = new ArrayList<>();
        }
    }


    /**
     * Keeps the given list by reference, so later changes by the caller appear on the next bind;
     * unlike the constructor, a null list is not replaced and throws NullPointerException at the
     * size log.
     */
    public void updateAdapter(List<RoomStatus> list) {
        this.mList = list;
        Log.e(TAG, "getItemCount: " + mList.size());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Logs on each call, before reporting the size.
        Log.e(TAG, "getItemCount: " + mList.size());
        return mList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cycle_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,final int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        final ViewHolder mHolder = (ViewHolder) holder;

        Log.e(TAG, "mList.get(position).isInHour(): " + mList.get(position).isInHour());
  // inHour
        if (mList.get(position).isInHour()){
            if(mList.get(position).isDryer()){
                mHolder.cycle_item_icon.setImageResource(R.drawable.ic_dryer_out);
            }else{
                mHolder.cycle_item_icon.setImageResource(R.drawable.ic_washer_out);
            }
            mHolder.cycle_item_maid.setText("# " + mList.get(position).getLabelId());
            mHolder.cycle_item_maid.setBackground(mActivity.getResources().getDrawable(R.drawable.home_cycle_top_gray));
            mHolder.cycle_item_maid.setTextColor(mActivity.getResources().getColor(R.color.col01));

            // Strips the localized room-name and room-number words plus their trailing space, so
            // if room_name_ were "Room", "Room 12" would show as "12".
            String roomName = mList.get(position).getRoomName().replace(mActivity.getResources().getString(R.string.room_name_) + " ", "").replace(mActivity.getResources().getString(R.string.room_number_) + " ", "");
            mHolder.cycle_item_roomid.setText(roomName);
            mHolder.cycle_item_roomid.setTextColor(mActivity.getResources().getColor(R.color.col14));

            mHolder.cycle_item_time.setText("Finished");
            mHolder.cycle_item_time.setTextColor(mActivity.getResources().getColor(R.color.col14));


        } else {

            // Not in the hour: the dryer and washer branches differ only in the icon, both using
            // the red badge and the machine_use color.
            if(mList.get(position).isDryer()){
                mHolder.cycle_item_icon.setImageResource(R.drawable.ic_dryer_inuse);
                mHolder.cycle_item_maid.setText("# " + mList.get(position).getLabelId());
                mHolder.cycle_item_maid.setBackground(mActivity.getResources().getDrawable(R.drawable.home_cycle_top_red));
                mHolder.cycle_item_maid.setTextColor(mActivity.getResources().getColor(R.color.col01));

                String roomName = mList.get(position).getRoomName().replace(mActivity.getResources().getString(R.string.room_name_) + " ", "").replace(mActivity.getResources().getString(R.string.room_number_) + " ", "");
                mHolder.cycle_item_roomid.setText(roomName);
                mHolder.cycle_item_roomid.setTextColor(mActivity.getResources().getColor(R.color.machine_use));

                // Remaining time is divided by 1000 and then by 60, treating it as milliseconds,
                // so 300000 shows as "5 min".
                mHolder.cycle_item_time.setText((mList.get(position).getRemainingTime()/1000/60) + " min");
                mHolder.cycle_item_time.setTextColor(mActivity.getResources().getColor(R.color.machine_use));

            }else {
                mHolder.cycle_item_icon.setImageResource(R.drawable.ic_washer_inuse);

                mHolder.cycle_item_maid.setText("# " + mList.get(position).getLabelId());
                mHolder.cycle_item_maid.setBackground(mActivity.getResources().getDrawable(R.drawable.home_cycle_top_red));
                mHolder.cycle_item_maid.setTextColor(mActivity.getResources().getColor(R.color.col01));

                String roomName = mList.get(position).getRoomName().replace(mActivity.getResources().getString(R.string.room_name_) + " ", "").replace(mActivity.getResources().getString(R.string.room_number_) + " ", "");
                mHolder.cycle_item_roomid.setText(roomName);
                mHolder.cycle_item_roomid.setTextColor(mActivity.getResources().getColor(R.color.machine_use));

                mHolder.cycle_item_time.setText((mList.get(position).getRemainingTime()/1000/60) + " min");
                mHolder.cycle_item_time.setTextColor(mActivity.getResources().getColor(R.color.machine_use));
            }
        }
    }

    /**
     * Holds the four row views found once when the row is inflated, so rebinding a recycled row
     * skips the lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView cycle_item_icon;
        private TextView cycle_item_maid;
        private TextView cycle_item_roomid;
        private TextView cycle_item_time;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cycle_item_icon = itemView.findViewById(R.id.cycle_item_icon);
            cycle_item_maid = itemView.findViewById(R.id.cycle_item_maid);
            cycle_item_roomid = itemView.findViewById(R.id.cycle_item_roomid);
            cycle_item_time = itemView.findViewById(R.id.cycle_item_time);
        }
    }



}
