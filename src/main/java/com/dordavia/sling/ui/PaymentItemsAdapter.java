/*
 * Lists a plan's payment methods in a RecyclerView, with an extra first row for the offer text
 * when there is one. Every adapter position is shifted by headerCount(): position 0 may be the
 * offer, and the rest map onto paymentItems. The header row is plain text that cannot be clicked,
 * while each method row reports taps to the one shared listener.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

/**
 * The payment methods of a plan, under the plan's offer when it has one. A method's row takes the
 * method's id as its view id, so the click listener tells the methods apart by {@link View#getId()}.
 */
public class PaymentItemsAdapter extends RecyclerView.Adapter<PaymentItemsAdapter.ItemHolder> {

    private Context context;
    private ArrayList<PaymentItem> paymentItems;
    private String offer;
    private View.OnClickListener listener;

    public PaymentItemsAdapter(Context context, ArrayList<PaymentItem> paymentItems, String offer,
                               View.OnClickListener listener) {
        this.context = context;
        this.paymentItems = paymentItems;
        this.offer = offer;
        this.listener = listener;
    }

    /**
     * One when StringUtils.isNotEmpty(offer) holds, else zero; both getItemCount and the position
     * shift in onBindViewHolder depend on it.
     */
    private int headerCount() {
        return StringUtils.isNotEmpty(offer) ? 1 : 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_payment, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Holders are recycled, so each branch sets the id, colour and click state again;
        // otherwise a former header row could keep NO_ID or a former method row could stay
        // clickable as the header.
        TextView row = holder.tvPaymentName;
        if (position < headerCount()) {
            // NO_ID keeps the header from matching any payment method id that the listener
            // compares against.
            row.setId(View.NO_ID);
            row.setText(offer);
            row.setTextColor(ContextCompat.getColor(context, R.color.primary));
            row.setOnClickListener(null);
            row.setClickable(false);
        } else {
            // With an offer, position 2 binds paymentItems.get(1); without one, it binds
            // paymentItems.get(2).
            PaymentItem item = paymentItems.get(position - headerCount());
            row.setId(item.getPaymentMethodId());
            row.setText(item.getName());
            row.setTextColor(ContextCompat.getColor(context, R.color.black));
            // setOnClickListener also makes the view clickable again after the header branch
            // turned that off.
            row.setOnClickListener(listener);
        }
    }

    @Override
    public int getItemCount() {
        // For example, three methods and an offer give four rows.
        return paymentItems.size() + headerCount();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        TextView tvPaymentName;

        ItemHolder(View itemView) {
            super(itemView);
            // The root of item_payment is the TextView itself, so the holder casts itemView
            // instead of looking up a child.
            tvPaymentName = (TextView) itemView;
        }
    }
}
