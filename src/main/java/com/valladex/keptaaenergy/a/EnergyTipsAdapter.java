/*
 * Adapter that shows a list of EnergySavingTip items as cards, one per item, each with the tip's
 * title and description. It keeps a reference to the list it is given, so the item count and
 * contents follow that list. There is one view type, so every holder it binds comes from
 * onCreateViewHolder.
 */
package com.valladex.keptaaenergy.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.b.EnergySavingTip;

import java.util.List;

public class EnergyTipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<EnergySavingTip> mListData;

    public EnergyTipsAdapter(List<EnergySavingTip> listTips) {
        mListData = listTips;
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a TipViewHolder.
        TipViewHolder tipViewHolder = (TipViewHolder)holder;
        tipViewHolder.tvTitle.setText(mListData.get(position).getTitle());
        tipViewHolder.tvDescription.setText(mListData.get(position).getDescription());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.energy_tips_card, parent, false);
        return new TipViewHolder(view);
    }

    private class TipViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvDescription;

        /**
         * Looks up both text views once per holder, so binding a recycled card only has to set
         * text.
         */
        public TipViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.energy_saving_tips_title);
            tvDescription = (TextView) itemView.findViewById(R.id.energy_saving_tips_description);

        }
    }
}
