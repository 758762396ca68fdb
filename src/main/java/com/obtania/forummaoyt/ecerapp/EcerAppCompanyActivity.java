/*
 * Company detail screen. It reads a company id and names from its Intent, loads the detail
 * asynchronously and fills a banner carousel, four key/value rows, an HTML description shown on
 * demand, and horizontal certification and product image lists. A missing or non-positive id
 * closes the screen at once. Load failures show a toast and a retry view that repeats the same
 * request. onDestroy stops the carousel and releases the request helper.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.meet.ad.AdViewPager;

import java.util.List;

public class EcerAppCompanyActivity extends BaseActivity {

    /**
     * Packs the id and both names as extras "cid", "companyName" and "corpName", which onCreate
     * reads back.
     */
    public static void start(Activity activity, String companyName, String corpName, int companyId) {
        Intent intent = new Intent(activity, EcerAppCompanyActivity.class);
        intent.putExtra("cid", companyId);
        intent.putExtra("companyName", companyName);
        intent.putExtra("corpName", corpName);
        activity.startActivity(intent);
    }

    private int companyId = 0;
    private String corpName = "";
    private TextView titleView, productTitle, certificationTitle;
    private RecyclerView certificationList, productList;
    private ImageAdapter certificationAdapter, productAdapter;
    private KeyValueView kv0, kv1, kv2, kv3;
    private WebView moreDetailView;
    private View viewMoreBtn, retryView;
    private AdViewPager mViewPager;
    private BannerAdapter adAdapter;
    /**
     * Issues the detail request and is released in onDestroy.
     */
    private final EcerAppRequestTools requestTools = new EcerAppRequestTools();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_company);
        String companyName = getIntent().getStringExtra("companyName");

        titleView = findViewById(R.id.title);
        titleView.setText(companyName);
        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);

        viewMoreBtn = findViewById(R.id.view_more);
        viewMoreBtn.setOnClickListener(listener);
        moreDetailView = findViewById(R.id.more_detail);
        mViewPager = findViewById(R.id.view_pager_a);
        // false selects center-crop loading for the banners.
        adAdapter = new BannerAdapter(false);
        mViewPager.setAdapter(adAdapter);

        corpName = getIntent().getStringExtra("corpName");
        companyId = getIntent().getIntExtra("cid", 0);
        // The view pager is assigned before this check, so onDestroy can still call stopAutoPage
        // after this early finish.
        if (companyId <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        kv0 = findViewById(R.id.kv_0);
        kv1 = findViewById(R.id.kv_1);
        kv2 = findViewById(R.id.kv_2);
        kv3 = findViewById(R.id.kv_3);
        certificationTitle = findViewById(R.id.cert_title);
        certificationAdapter = new ImageAdapter();
        certificationList = findViewById(R.id.certification_list);
        certificationList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        certificationList.setAdapter(certificationAdapter);
        productTitle = findViewById(R.id.product_titleView);
        productAdapter = new ImageAdapter();
        productList = findViewById(R.id.product_list);
        productList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        productList.setAdapter(productAdapter);
        retryView = findViewById(R.id.retry);
        retryView.setOnClickListener(listener);

        loadData(companyId, corpName);
    }

    @Override
    protected void onDestroy() {
        // Stops auto paging and releases pending requests before the Activity is torn down.
        mViewPager.stopAutoPage();
        requestTools.release();
        super.onDestroy();
    }

    /**
     * Handles three buttons by view id: back closes the screen, view-more reveals the description,
     * and retry reloads.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                finish();
            } else if (id == R.id.view_more) {
                // Only swaps visibility; the HTML was already loaded into the WebView in
                // onCompanyInfo.
                v.setVisibility(View.GONE);
                moreDetailView.setVisibility(View.VISIBLE);
            } else if (id == R.id.retry) {
                loadData(companyId, corpName);
            }
        }
    }

    /**
     * Shows the loading indicator and requests the detail. The response is parsed in
     * doResponseInBackground, shown in onResponse or reported in onError, and onFinally hides the
     * indicator. corpId receives the corpName extra.
     */
    private void loadData(int cid, String corpId) {
        showLoading();
        requestTools.getCompanyDetail(cid + "", corpId, new DefaultObserverCallback2<EcerAppResponse, CompanyBean>() {
            @Override
            protected CompanyBean doResponseInBackground(EcerAppResponse response) {
                // Data that fails isValidData gives a null bean, which onCompanyInfo reports as a
                // failure even when the response is OK.
                if (response.isValidData()) {
                    return CompanyBean.convert(response.data);
                }
                return null;
            }

            @Override
            protected void onResponse(EcerAppResponse response, CompanyBean bean) {
                // Not OK shows the generic failure text plus the server message on a second line.
                if (!response.isOK()) {
                    toast(getResources().getText(R.string.op_failed) + "\n" + response.msg);
                    retryView.setVisibility(View.VISIBLE);
                    return;
                }
                onCompanyInfo(bean);
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                retryView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onFinally(boolean result) {
                dismissLoading();
            }
        });
    }

    /**
     * A null bean shows failure and retry. Otherwise it hides retry and fills the carousel,
     * key/value rows, description and both image lists.
     */
    private void onCompanyInfo(CompanyBean bean) {
        if (bean == null) {
            toast(R.string.op_failed);
            retryView.setVisibility(View.VISIBLE);
            return;
        }
        retryView.setVisibility(View.GONE);
        adAdapter.setData(bean.bannerBeans);
        // Sets an unlimited count and a 3000 ms interval, resets, attaches the adapter with the
        // real banner count, then starts paging.
        mViewPager.setCount(Integer.MAX_VALUE);
        mViewPager.setInterval(3000);
        mViewPager.reset();
        mViewPager.setAdapter(adAdapter, bean.bannerBeans == null ? 0 : bean.bannerBeans.size());
        mViewPager.startAutoPage(false);
        kv0.setKeyValue("Annual revenue:", bean.annualRevenue);
        kv0.setKeyValueBold(false, true);
        kv1.setKeyValue("Employees:", bean.employees);
        kv1.setKeyValueBold(false, true);
        kv2.setKeyValue("Year established:", bean.yearEstablished);
        kv2.setKeyValueBold(false, true);
        kv3.setKeyValue("Business type:", bean.type);
        kv3.setKeyValueBold(false, true);
        viewMoreBtn.setVisibility(View.VISIBLE);
        if (bean.desc != null) {
            // Protocol-relative image sources need a scheme when loaded without a base URL
            moreDetailView.loadDataWithBaseURL(null, bean.desc.replaceAll("src=\"//", "src=\"https://"),
                    "text/html", null, null);
        }
        List<ImageBean> list = bean.certificationList;
        certificationAdapter.setData(list);
        certificationAdapter.notifyDataSetChanged();
        // Appends " (N)" on each call, for example 4 certifications add " (4)". The list is never
        // null after convert.
        certificationTitle.append(" (" + list.size() + ")");
        // Title and list are shown only when non-empty; otherwise they keep the visibility set in
        // the layout.
        if (list.size() > 0) {
            certificationTitle.setVisibility(View.VISIBLE);
            certificationList.setVisibility(View.VISIBLE);
        }
        list = bean.productList;
        productAdapter.setData(list);
        productAdapter.notifyDataSetChanged();
        productTitle.append(" (" + list.size() + ")");
        if (list.size() > 0) {
            productTitle.setVisibility(View.VISIBLE);
            productList.setVisibility(View.VISIBLE);
        }
    }
}
