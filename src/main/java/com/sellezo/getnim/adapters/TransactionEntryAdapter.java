/*
 * Binds each TransactionEntry to a row inflated from item_trasaction and reuses recycled rows; the
 * row shows a direction icon, the entry's info, its amount converted from lunas into EARN_UNITS,
 * and its creation time parsed from a millisecond string.
 */
package com.sellezo.getnim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.api.model.TransactionEntry;
import com.sellezo.getnim.api.utils.Constants;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransactionEntryAdapter extends ArrayAdapter<TransactionEntry> {

    /**
     * Short date plus short time in the default locale; it is created once per adapter and reused
     * for every row.
     */
    private DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public TransactionEntryAdapter(Context context, ArrayList<TransactionEntry> entries) {
        super(context, 0, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        TransactionEntry entry = getItem(position);

        if (convertView == null) {
            // attachToRoot is false so the list adds the row itself while the parent's layout
            // params still apply.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_trasaction, parent, false);
        }

        ImageView ivDirection = convertView.findViewById(R.id.tvDirection);
        TextView tvInfo = convertView.findViewById(R.id.tvInfo);
        TextView tvAmount = convertView.findViewById(R.id.tvAmount);
        TextView tvCreatedAt = convertView.findViewById(R.id.tvCreated_at);

        // Only the exact string "to" picks the outgoing icon; every other value gets the incoming
        // one, and a null direction throws.
        ivDirection.setImageResource(entry.getDirection().equals("to") ? R.drawable.ic_tx_to : R.drawable.ic_tx_from);
        tvInfo.setText(entry.getInfo());
        tvAmount.setText(String.format("%.2f %s", entry.getAmount() / Constants.LUNAS_PER_NIM, Constants.EARN_UNITS));
        // created_at must hold epoch milliseconds as a decimal string; anything else throws
        // NumberFormatException.
        tvCreatedAt.setText(dateTimeFormatter.format(new Date(Long.parseLong(entry.getCreated_at()))));

        return convertView;
    }
}
