/*
 * Loads one product's details from the cid and pid passed in the launching intent and shows them
 * on a single screen. The start methods put both ids into the intent as strings, and onCreate
 * binds the views and then calls loadData. That request parses the response in the background into
 * a ProductBean, and onProductInfo fills the views from it. The bean is kept in productBean, which
 * the contact, company and attribute actions read, so those actions only work after a successful
 * load. The retry button repeats the request with the stored ids, and onDestroy releases the
 * shared request helper.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.meet.ad.AdViewPager;

import java.util.List;

public class EcerAppProductDetailActivity extends BaseActivity {

    private AdViewPager mViewPager;
    private BannerAdapter adAdapter;

    private TextView productNameView;
    private KeyValueView kv0, kv1, kv2, kv3, kv4, kv5, kv6;
    private TextView companyTypeView, companyName;
    private ImageView companyIcon;
    private View viewMoreBtn;
    private View retryView;
    private TextView moreDetailView;
    private View similarTitle;
    private RecyclerView similarList;
    private SimilarProductAdapter similarAdapter;

    /**
     * Both ids are kept as the intent's strings so the retry button can send the very same request
     * again.
     */
    private String cid;
    private String pid;

    private final EcerAppRequestTools requestTools = new EcerAppRequestTools();
    /**
     * Stays null until a load succeeds; the click handlers guard against or pass on this value.
     */
    private ProductBean productBean;

    /**
     * Turns the numeric ids into strings by concatenation, so cid 12 and pid 345 become "12" and
     * "345", then hands them to the string overload.
     */
    public static void start(Activity activity, int cid, int pid) {
        start(activity, cid + "", pid + "");
    }

    public static void start(Activity activity, String cid, String pid) {
        Intent intent = new Intent(activity, EcerAppProductDetailActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("pid", pid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_product_detail);
        Listener l = new Listener();
        findViewById(R.id.back).setOnClickListener(l);
        findViewById(R.id.get_best_price).setOnClickListener(l);
        findViewById(R.id.contact_now).setOnClickListener(l);
        findViewById(R.id.view_more_company_info).setOnClickListener(l);
        retryView = findViewById(R.id.retry);
        retryView.setOnClickListener(l);
        mViewPager = (AdViewPager) findViewById(R.id.view_pager_b);
        adAdapter = new BannerAdapter();
        mViewPager.setAdapter(adAdapter);

        similarTitle = findViewById(R.id.similar_product_title);
        similarList = (RecyclerView) findViewById(R.id.similar_product_list);
        // Similar products scroll sideways in one row.
        similarList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        similarAdapter = new SimilarProductAdapter();
        similarAdapter.setShowDesc(true);
        similarList.setAdapter(similarAdapter);

        productNameView = (TextView) findViewById(R.id.product_title);
        kv0 = (KeyValueView) findViewById(R.id.kv_0);
        kv1 = (KeyValueView) findViewById(R.id.kv_1);
        kv2 = (KeyValueView) findViewById(R.id.kv_2);
        kv3 = (KeyValueView) findViewById(R.id.kv_3);
        kv4 = (KeyValueView) findViewById(R.id.kv_4);
        kv5 = (KeyValueView) findViewById(R.id.kv_5);
        kv6 = (KeyValueView) findViewById(R.id.kv_6);
        companyTypeView = (TextView) findViewById(R.id.company_type);
        companyName = (TextView) findViewById(R.id.company_name);
        companyIcon = (ImageView) findViewById(R.id.company_icon);
        viewMoreBtn = findViewById(R.id.view_more);
        viewMoreBtn.setOnClickListener(l);
        moreDetailView = (TextView) findViewById(R.id.more_detail);

        cid = getIntent().getStringExtra("cid");
        pid = getIntent().getStringExtra("pid");
        // An intent without either extra, for example one built without the start methods, ends
        // the screen with a toast before any request is made.
        if (cid == null || pid == null) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        loadData(cid, pid);
    }

    @Override
    protected void onDestroy() {
        // The same helper serves every loadData call, including retries, so it is released once
        // here, when the screen goes away.
        requestTools.release();
        super.onDestroy();
    }

    private void loadData(String cid, String pid) {
        showLoading();
        // The callback splits the work: doResponseInBackground converts the raw response, and
        // onResponse receives that result together with the response.
        requestTools.getProductDetail(cid, pid, new DefaultObserverCallback2<EcerAppResponse, ProductBean>() {
            @Override
            protected ProductBean doResponseInBackground(EcerAppResponse response) {
                // Data that fails this check becomes a null bean, which onProductInfo reports as a
                // failure and answers by showing retry.
                if (response.isValidData()) {
                    return ProductBean.convert(response.data);
                } else {
                    return null;
                }
            }

            @Override
            protected void onResponse(EcerAppResponse response, ProductBean bean) {
                // A response that is not OK shows its message under the generic failure text and
                // skips onProductInfo, so productBean and any views already filled stay as they
                // were.
                if (!response.isOK()) {
                    toast(getResources().getText(R.string.op_failed) + "\n" + response.msg);
                    retryView.setVisibility(View.VISIBLE);
                    return;
                }
                onProductInfo(bean);
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                retryView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onFinally(boolean success) {
                // Hides the loading indicator that loadData showed, whatever the success flag
                // says.
                dismissLoading();
            }
        });
    }

    private void onProductInfo(ProductBean productBean) {
        if (productBean == null) {
            toast(R.string.op_failed);
            retryView.setVisibility(View.VISIBLE);
            return;
        }
        // Retry is hidden only here, once a usable bean has arrived, and the bean is stored before
        // the views are filled.
        retryView.setVisibility(View.GONE);
        this.productBean = productBean;
        productNameView.setText(productBean.productName);
        kv0.setKeyValue("Price:", productBean.price);
        // Each row shows its label in plain text and its value in bold.
        kv0.setKeyValueBold(false, true);
        kv1.setKeyValue("MOQ:", productBean.moq);
        kv1.setKeyValueBold(false, true);
        kv2.setKeyValue("Delivery time:", productBean.deliveryTime);
        kv2.setKeyValueBold(false, true);
        kv3.setKeyValue("Brand:", productBean.brand);
        kv3.setKeyValueBold(false, true);
        kv4.setKeyValue("Annual revenue:", productBean.annualRevenue);
        kv4.setKeyValueBold(false, true);
        kv5.setKeyValue("Employees:", productBean.employees);
        kv5.setKeyValueBold(false, true);
        kv6.setKeyValue("Year established:", productBean.yearEstablished);
        kv6.setKeyValueBold(false, true);
        companyTypeView.setText(productBean.companyType);
        companyName.setText(productBean.companyName);
        LoadImage.loadImageCenterInside(companyIcon, productBean.companyIcon, null);
        viewMoreBtn.setVisibility(View.VISIBLE);
        moreDetailView.setText(productBean.desc);

        adAdapter.setData(productBean.bannerBeans);
        // The pager is given a count of Integer.MAX_VALUE and a 3000 ms interval and is reset; the
        // adapter is then attached with the real banner count, which is 0 when the list is null,
        // and auto paging starts.
        mViewPager.setCount(Integer.MAX_VALUE);
        mViewPager.setInterval(3000);
        mViewPager.reset();
        mViewPager.setAdapter(adAdapter, productBean.bannerBeans == null ? 0 : productBean.bannerBeans.size());
        mViewPager.startAutoPage(false);

        List<ImageBean> similarList = productBean.similarList;
        similarAdapter.setData(similarList);
        similarAdapter.notifyDataSetChanged();
        // The similar section becomes visible only when there is at least one item, and nothing in
        // this class hides it again.
        if (similarList != null && similarList.size() > 0) {
            similarTitle.setVisibility(View.VISIBLE);
            this.similarList.setVisibility(View.VISIBLE);
        }
    }

    private void jump2Contact() {
        if (productBean == null) {
            toast(R.string.op_failed);
            return;
        }
        try {
            // The contact screen takes the first banner image, so a null or empty banner list
            // throws here, and the catch turns that into the failure toast.
            String imgUrl = productBean.bannerBeans.get(0).imageUrl;
            EcerAppContactActivity.start(this, productBean.productName, imgUrl, productBean.id, productBean.companyId);
        } catch (Exception e) {
            toast(R.string.op_failed);
            e.printStackTrace();
        }
    }

    private void showProductAttrsDetail() {
        // Passes the current bean as it is, which is null if no load has succeeded yet.
        EcerAppProductAttrsDetailActivity.start(this, productBean);
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.get_best_price:
                // Both the best-price button and the contact button lead to the same contact
                // screen.
                case R.id.contact_now:
                    jump2Contact();
                    break;
                case R.id.retry:
                    // Repeats the request with the ids read in onCreate, so a retry cannot change
                    // which product is shown.
                    loadData(cid, pid);
                    break;
                case R.id.view_more:
                    showProductAttrsDetail();
                    break;
                case R.id.view_more_company_info:
                    // Opening the company page needs the company fields of a loaded bean.
                    if (productBean == null) {
                        toast(R.string.op_failed);
                        return;
                    }
                    EcerAppCompanyActivity.start(EcerAppProductDetailActivity.this, productBean.companyName, productBean.corpName, productBean.companyId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tapping a similar product opens a new instance of this screen, with the item's ext_0 as its
     * cid and ext_1 as its pid.
     */
    private class SimilarProductAdapter extends ImageAdapter {

        @Override
        protected void onItemClick(int pos, ImageBean data, ViewHolder holder) {
            EcerAppProductDetailActivity.start(EcerAppProductDetailActivity.this, data.ext_0, data.ext_1);
        }
    }
}
