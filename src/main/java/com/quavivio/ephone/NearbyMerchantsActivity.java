/*
 * Lists merchants that another screen passed as a serializable intent extra, under a title taken
 * from a second extra. Tapping a row opens MerchantDetailActivity for that merchant, and each
 * row's location button opens MerchantLocationActivity. MerchantAdapter binds rows through a
 * ViewHolder. It loads logos asynchronously into EPhoneApp.imageCache1 and computes each row's
 * distance from EPhoneApp.currentLocation.
 */
package com.quavivio.ephone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.ephone.bean.Merchant;
import com.quavivio.ephone.parse.User;
import com.quavivio.ephone.util.LatLonUtil;
import com.quavivio.ephone.widget.AsynImageView;

import java.util.List;

public class NearbyMerchantsActivity extends ExActivity {

    private ListView listView;
    private MerchantAdapter mTradeCompanyAdapter;
    private Button backBtn;
    private TextView merchantTypeTv;
    private List<Merchant> merchants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nearby_merchant);
        initLayout();
        merchants = (List<Merchant>) getIntent().getSerializableExtra("com.quavivio.ephone.NEARBY_MERCHANTS");
        merchantTypeTv.setText(getIntent().getStringExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE"));
        // Without the extra no adapter is set and the list stays empty.
        if (merchants != null) {
            mTradeCompanyAdapter = new MerchantAdapter(this, merchants);
            listView.setAdapter(mTradeCompanyAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row position indexes merchants directly, which works because the adapter
                    // wraps this same list.
                    Merchant mer = merchants.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.quavivio.ephone.MERCHANT_DETAIL", mer);
                    Intent intent = new Intent(NearbyMerchantsActivity.this, MerchantDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

    private void initLayout() {
        listView = (ListView) findViewById(R.id.trades);
        merchantTypeTv = (TextView) findViewById(R.id.title);
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Holds the caller's list itself, so rows reflect that list's contents in its order.
     */
    static class MerchantAdapter extends BaseAdapter {

        private List<Merchant> mMerchants;

        private LayoutInflater mLayoutInflater;
        Context mContext;

        public MerchantAdapter(Context context, List<Merchant> merchants) {
            this.mMerchants = merchants;
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return mMerchants == null ? 0 : mMerchants.size();
        }

        @Override
        public Merchant getItem(int position) {
            return mMerchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final Merchant company = mMerchants.get(position);
            ViewHolder holder;
            // Inflates a row only when there is no recycled view, and caches the child lookups in
            // a ViewHolder stored as the view's tag.
            if (view == null) {
                holder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.merchant_item, null);
                holder.companyLogo = (AsynImageView) view.findViewById(R.id.trade_company_logo_iv);
                holder.companyName = (TextView) view.findViewById(R.id.trade_company_name_tv);
                holder.companyDistance = (TextView) view.findViewById(R.id.trade_company_distance_tv);
                holder.companyPlace = (TextView) view.findViewById(R.id.trade_company_place_tv);
                holder.companyLocation = (Button) view.findViewById(R.id.trade_company_localtion_btn);
                // A focusable button inside a ListView row keeps the row's item click from firing;
                // making it non-focusable keeps onItemClick working alongside the button.
                holder.companyLocation.setFocusable(false);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                // The listener is replaced on every bind so that a recycled row opens the merchant
                // it currently shows.
                holder.companyLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, MerchantLocationActivity.class);
                        intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", company);
                        mContext.startActivity(intent);
                    }
                });
                holder.companyLogo.setImageCache(EPhoneApp.imageCache1);
                holder.companyLogo.setLoadingBitmap(R.drawable.explore_photo_placeholder);
                if (company.user != null) {
                    holder.companyLogo.loadImage(User.getHeadURL(company.user.uHead, "120x120"));
                } else {
                    holder.companyLogo.loadImage(null);
                }
                // When user or merchantInfo is null, logo, name and address are cleared, so a
                // recycled row does not keep the previous merchant's.
                if (company.user != null && company.user.merchantInfo != null) {
                    holder.companyName.setText(company.user.merchantInfo.name);
                    holder.companyPlace.setText(company.user.merchantInfo.address);
                } else {
                    holder.companyName.setText("");
                    holder.companyPlace.setText("");
                }
                String distance = "";
                if (EPhoneApp.currentLocation != null) {
                    // Passes longitude before latitude for both points. The result is divided by
                    // 1000 and labelled km with one decimal, so 2345 becomes "2.3km". Without a
                    // current location the text is set to empty, which also clears a recycled row.
                    float dis = LatLonUtil.getDistance(company.lng, company.lat, EPhoneApp.currentLocation.getLongitude(),
                            EPhoneApp.currentLocation.getLatitude());
                    distance = String.format("%1$.1fkm", dis / 1000);
                }
                holder.companyDistance.setText(distance);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Caches a row's child views so getView does not look them up again for recycled rows.
         */
        private class ViewHolder {
            public AsynImageView companyLogo;
            public TextView companyName;
            public TextView companyDistance;
            public TextView companyPlace;
            public Button companyLocation;
        }
    }
}
