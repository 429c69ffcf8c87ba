/*
 * Adapter that lists retailer customer care entries as cards. Each card shows the company name,
 * the phone number, a logo loaded with Picasso and a call icon. Tapping the icon opens the phone
 * dialer with that row's number filled in. The Context passed in is kept for loading images and
 * for starting the dial activity.
 */
package com.valladex.keptaaenergy.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valladex.keptaaenergy.R;
import com.valladex.keptaaenergy.b.RetailerCustomerCareData;

import java.util.List;

public class RetailerNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both as Picasso's context and to start the dialer activity from the click listener.
     */
    private Context mContext;
    private List<RetailerCustomerCareData> mCareDataList;

    public RetailerNumberAdapter(Context context, List<RetailerCustomerCareData> careDataList) {
        this.mContext = context;
        mCareDataList = careDataList;
    }

    @Override
    public int getItemCount() {
        return mCareDataList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CompanyViewHolder companyViewHolder = (CompanyViewHolder)holder;
        // Built once per bind and captured by the click listener below; a number "123" becomes
        // "tel:123", the URI form the dial intent reads.
        final String callNumber = "tel:" + mCareDataList.get(position).getCompanyNumber();
        companyViewHolder.tvPhoneNumber.setText(mCareDataList.get(position).getCompanyNumber());
        companyViewHolder.tvCompanyName.setText(mCareDataList.get(position).getCompanyName());

        // Shows the launcher icon while the logo loads, and also if loading fails.
        Picasso.with(mContext).load(mCareDataList.get(position).getCompanyLogo()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(companyViewHolder.imageViewLogo);


        // Set again on every bind so that a recycled card dials the number of the row it now
        // shows, not the row it showed before.
        companyViewHolder.imageViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number entered; the user still has to
                // place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(callNumber));
                mContext.startActivity(callIntent);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retailer_number_card, parent, false);
        return new CompanyViewHolder(view);
    }

    private class CompanyViewHolder extends RecyclerView.ViewHolder {
        TextView tvCompanyName;
        TextView tvPhoneNumber;
        ImageView imageViewLogo;
        ImageView imageViewCall;

        /**
         * Finds the four child views once, so binding only sets their content.
         */
        private CompanyViewHolder(View itemView) {
            super(itemView);
            tvCompanyName = (TextView) itemView.findViewById(R.id.company_name);
            tvPhoneNumber = (TextView) itemView.findViewById(R.id.company_number);
            imageViewLogo = (ImageView) itemView.findViewById(R.id.company_logo);
            imageViewCall = (ImageView) itemView.findViewById(R.id.call_number_icon);
        }
    }
}
