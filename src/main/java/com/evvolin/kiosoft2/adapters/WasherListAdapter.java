/*
 * Shows a list of washers, one inflated row each, with an icon and a colored status line chosen
 * from the washer's status text. The constructor sorts the supplied list in place before any row
 * is drawn, so both the rows and the caller's list follow ascending numeric washer name. getView
 * reads the same list the ArrayAdapter base holds, so position n maps to the nth washer after
 * sorting.
 */
package com.evvolin.kiosoft2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.models.Washer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Washer List Adapter class
 */
public class WasherListAdapter extends ArrayAdapter<Washer> {

    /**
     * Used both to get the inflater service and to load the title format string.
     */
    private final Context context;
    /**
     * Same list instance handed to the ArrayAdapter base, so sorting it here also reorders what
     * the base reports through getCount and getItem.
     */
    private final List<Washer> washers;

    public WasherListAdapter(Context context, List<Washer> objects) {
        super(context, 0, objects);
        this.context = context;
        this.washers = objects;

        // sort washers by their numeric name
        Collections.sort(this.washers, new Comparator<Washer>(){
            // Compares names as integers, so "3" sorts before "12", unlike string order; each name
            // must parse as an int or Integer.valueOf throws NumberFormatException and the
            // constructor fails.
            public int compare(Washer o1, Washer o2) {
                if (Integer.valueOf(o1.getWasherName()) > Integer.valueOf(o2.getWasherName()))
                    return 1;
                else if (Integer.valueOf(o1.getWasherName()) < Integer.valueOf(o2.getWasherName()))
                    return -1;
                else
                    return 0;
            }
        });
    }

    @NonNull
    @Override
    public View getView(@SuppressLint("RecyclerView") int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.washer_item, parent, false);
        ImageView mImageView = rowView.findViewById(R.id.rs_ws_icon);
        TextView mTitleTextView = rowView.findViewById(R.id.rs_ws_name);
        TextView mSubtitleTextView = rowView.findViewById(R.id.rs_ws_status);
        // The washer string resource is a format pattern that receives the washer name.
        mTitleTextView.setText(String.format(context.getString(R.string.washer), washers.get(position).getWasherName()));
        mSubtitleTextView.setText(washers.get(position).getWasherStatus());

        // Matching is exact and case-sensitive; any other status, including null, falls to the
        // last branch.
        if ("Available".equals(washers.get(position).getWasherStatus())) {
            mImageView.setImageResource(R.drawable.ic_washer_avail);
            // subtitle set Available green
            mSubtitleTextView.setTextColor(getContext().getResources().getColor(R.color.color_green));
        } else if ("Finished".equals(washers.get(position).getWasherStatus())) {
            mImageView.setImageResource(R.drawable.ic_washer_finished);
            // subtitle set Finished gray
            mSubtitleTextView.setTextColor(getContext().getResources().getColor(R.color.color_cgray));
        } else if ("In Use".equals(washers.get(position).getWasherStatus())) {
            mImageView.setImageResource(R.drawable.ic_washer_inuse);
            // subtitle set In Use red
            mSubtitleTextView.setTextColor(getContext().getResources().getColor(R.color.color_red));
        } else {
            mImageView.setImageResource(R.drawable.ic_washer_out);
            // subtitle set Out of order gray
            mSubtitleTextView.setTextColor(getContext().getResources().getColor(R.color.color_cgray));
        }

        return rowView;
    }
}
