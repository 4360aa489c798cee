/*
 * Shows refund history rows, each inflated fresh with date, amount, a masked bank card and a
 * status label. The card is cut to its last four characters before formatting, and the status code
 * string selects both the label text and its color.
 */
package com.evvolin.kiosoft2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.models.RefundHistory;

import java.util.List;

/**
 * RefundHistoryAdapter class
 */
public class RefundHistoryListAdapter extends ArrayAdapter<RefundHistory> {

    private static final String TAG = "******";

    private final Context context;
    /**
     * Same list handed to the ArrayAdapter base; row positions index into it directly.
     */
    private final List<RefundHistory> histories;

    public RefundHistoryListAdapter(Context context, List<RefundHistory> objects) {
        super(context, 0, objects);
        this.context = context;
        this.histories = objects;
    }

    @NonNull
    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.history_refund_item, parent, false);

        TextView history_refund_date = rowView.findViewById(R.id.history_refund_date);
        TextView history_refund_money = rowView.findViewById(R.id.history_refund_money);
        TextView history_refund_status = rowView.findViewById(R.id.history_refund_status);
        TextView history_bank_card = rowView.findViewById(R.id.history_bank_card);

        history_refund_date.setText(histories.get(position).getDate());
        history_refund_money.setText(histories.get(position).getMoney());

        // A null or empty card leaves history_bank_card with whatever text the layout gives it.
        String card = histories.get(position).getBankCard();

        if(card != null & !"".equals(card)){
            // show only the last four digits of the card
            if (card.length() > 4) {
                // For example "1234567890" becomes "7890"; a card of four or fewer characters is
                // shown whole.
                card = card.substring(card.length() - 4, card.length());
            }
            // starstarstar is a format pattern that receives the trimmed card text.
            history_bank_card.setText(String.format(context.getString(R.string.starstarstar), card));
        }
        // Logs the card value after any trimming.
        Log.w(TAG, "bankCard==" + card);

        // The status must be non-null, since switching on a null String throws
        // NullPointerException; codes "2" and "3" share the declined label.
        switch (histories.get(position).getStatus()){
            case "0":   // Submitted
                history_refund_status.setText(context.getString(R.string.submitted));
                history_refund_status.setTextColor(getContext().getResources().getColor(R.color.col04));
                break;
            case "1":   // Processed
                history_refund_status.setText(context.getString(R.string.processed));
                history_refund_status.setTextColor(getContext().getResources().getColor(R.color.color_green));
                break;
            case "2":   // Declined
            case "3":
                history_refund_status.setText(context.getString(R.string.declined));
                history_refund_status.setTextColor(getContext().getResources().getColor(R.color.color_red));
                break;
            case "4":   // Deleted by admin
                history_refund_status.setText(context.getString(R.string.deleted_by_admin));
                history_refund_status.setTextColor(getContext().getResources().getColor(R.color.col03));
                break;
            // An unknown code clears the status text and keeps the layout's default color.
            default :
                history_refund_status.setText("");
        }

        return rowView;
    }
}
