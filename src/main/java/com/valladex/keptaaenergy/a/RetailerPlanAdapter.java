/*
 * Adapter that shows RetailerPlan entries as cards, one per plan. Each card has the retailer name,
 * plan name, rate and extra rate info, type, term, monthly fee, cancellation fee, green fee,
 * incentive and a retailer logo. Values go into the text views as given, except the term, which
 * may get a unit appended. The Context passed in is used for Picasso's logo loading, and the list
 * is kept as passed, so its size drives the item count.
 */
package com.valladex.keptaaenergy.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.b.RetailerPlan;

import java.util.List;

public class RetailerPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<RetailerPlan> mListData;

    public RetailerPlanAdapter(Context context, List<RetailerPlan> listData) {
        this.mContext = context;
        this.mListData = listData;
    }


    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates PlanViewHolder instances.
        PlanViewHolder viewHolder = (PlanViewHolder)holder;
        // Any term other than the exact text "No Term" is treated as a month count: "12" shows as
        // "12 months", while "No Term" is shown unchanged.
        String planTermText = (!mListData.get(position).getPlanTerm().equals("No Term")) ? mListData.get(position).getPlanTerm() + " months" :
                mListData.get(position).getPlanTerm();

        viewHolder.tvRetailerName.setText(mListData.get(position).getRetailerName());
        viewHolder.tvPlanName.setText(mListData.get(position).getPlanName());
        viewHolder.tvPlanRate.setText(mListData.get(position).getPlanRate());
        viewHolder.tvPlanRateAdditional.setText(mListData.get(position).getPlanRateAdditionalInfo());
        viewHolder.tvPlanType.setText(mListData.get(position).getPlanType());
        viewHolder.tvPlanTerm.setText(planTermText);
        viewHolder.tvMonthlyFee.setText(mListData.get(position).getPlanMonthlyFee());
        viewHolder.tvPlanCancellation.setText(mListData.get(position).getPlanCancellation());
        viewHolder.tvGreenFee.setText(mListData.get(position).getPlanGreenFee());
        viewHolder.tvPlanIncentive.setText(mListData.get(position).getPlanIncentive());

        // The launcher icon fills the logo slot while the image loads and stays there if loading
        // fails.
        Picasso.with(mContext).load(mListData.get(position)
                .getRetailerLogo()).placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher).into(viewHolder.imageViewRetailerLogo);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retailer_plan_card, parent, false);
        return new PlanViewHolder(view);
    }

    /**
     * Holds the eleven child views of one plan card, so they are looked up once per card instead
     * of on each bind.
     */
    private class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView tvRetailerName;
        TextView tvPlanName;
        TextView tvPlanRate;
        TextView tvPlanRateAdditional;
        TextView tvPlanType;
        TextView tvPlanTerm;
        TextView tvMonthlyFee;
        TextView tvPlanCancellation;
        TextView tvGreenFee;
        TextView tvPlanIncentive;
        ImageView imageViewRetailerLogo;

        /**
         * Each id lookup pairs a field with its view in the card layout; a field whose id is
         * missing from the layout would be null at bind time.
         */
        public PlanViewHolder(View itemView) {
            super(itemView);
            tvRetailerName = (TextView) itemView.findViewById(R.id.tv_offer_company_name);
            tvPlanName = (TextView) itemView.findViewById(R.id.plan_name);
            tvPlanRate = (TextView) itemView.findViewById(R.id.tv_plan_rate);
            tvPlanRateAdditional = (TextView) itemView.findViewById(R.id.tv_plan_additional_info);
            tvPlanType = (TextView) itemView.findViewById(R.id.tv_plan_type);
            tvPlanTerm = (TextView) itemView.findViewById(R.id.tv_term);
            tvMonthlyFee = (TextView) itemView.findViewById(R.id.monthly_fee);
            tvPlanCancellation = (TextView) itemView.findViewById(R.id.tv_cancellation_fee);
            tvGreenFee = (TextView) itemView.findViewById(R.id.tv_green_fee);
            tvPlanIncentive = (TextView) itemView.findViewById(R.id.tv_incentive);
            imageViewRetailerLogo = (ImageView) itemView.findViewById(R.id.company_logo_plan);
        }
    }
}
