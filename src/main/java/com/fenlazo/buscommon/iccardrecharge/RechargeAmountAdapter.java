/*
 * Shows a list of whole-yuan amounts and keeps at most one selected. Tapping a row records its
 * position and redraws the old and new rows, which swap blue and white for background and text.
 * The chosen amount is read back through getSelectedPosition.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlazo.buscommon.R;

/**
 * 充值金额列表适配器，点击选中一个金额
 */
public class RechargeAmountAdapter extends RecyclerView.Adapter<RechargeAmountAdapter.ViewHolder> {

    private int[] amounts;
    /**
     * NO_POSITION until the first tap, so callers must check for it before indexing the amounts
     * array.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public RechargeAmountAdapter(int[] amounts) {
        this.amounts = amounts;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge_amount, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tvAmount.setText(amounts[position] + "元");
        boolean selected = position == selectedPosition;
        holder.tvAmount.setBackgroundResource(selected ? R.color.lightBlue : R.color.white);
        holder.tvAmount.setTextColor(holder.itemView.getResources().getColor(selected ? R.color.white : R.color.lightBlue));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldPosition = selectedPosition;
                // Uses the holder's current adapter position rather than the position it was bound
                // with, which could be stale after the list changed.
                selectedPosition = holder.getAdapterPosition();
                // Only the affected rows are rebound; moving from row 1 to row 3 refreshes rows 1
                // and 3. On the first tap there is no old row to refresh.
                if (oldPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(oldPosition);
                }
                notifyItemChanged(selectedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return amounts.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAmount;

        ViewHolder(View itemView) {
            super(itemView);
            tvAmount = itemView.findViewById(R.id.tv_amount);
        }
    }
}
