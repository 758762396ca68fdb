/*
 * Lets the user pick a live room's products from a company's catalogue, organised in product
 * groups. The company id comes from the "cid" extra and any earlier choice from
 * "selectedProductIds". The group list loads first; tapping a group slides a second list in from
 * the right and loads that group's products in pages of 20, caching them in the group bean. Each
 * tap toggles a product and mirrors the change into selectList, which drives the group badges, the
 * submit total and the "maxSelectCount" cap. Submitting posts the selection on EventBus and waits
 * for an UpdateProductListResponse, which closes the screen on success.
 */
package com.obtania.forummaoyt.live.other;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.net.LiveProductGroupResponse;
import com.obtania.forummaoyt.live.net.LiveProductListResponse;
import com.obtania.forummaoyt.live.net.LiveRequestTools;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按产品分组选择直播间产品
 */
public class LiveProductListActivity extends BaseActivity {
    /**
     * Holds the network calls and is released in onDestroy.
     */
    private final LiveRequestTools liveRequestTools = new LiveRequestTools(LiveRequestTools.getUCAjaxBaseUrl());
    private int cid = 0;
    /**
     * Caps the total of selected products across all groups; the intent extra replaces this
     * default.
     */
    private int maxSelectCount = 200;

    private TextView companyName;
    private TextView submitBtn;
    private RecyclerView groupListView;
    private RecyclerView productListView;
    private GroupAdapter mGroupAdapter;
    private ProductAdapter productListAdapter;
    private View emptyView;

    private int screenWidth = 0;
    /**
     * Decides whether Back closes the product list or leaves the screen.
     */
    private boolean isProductListShown = false;
    /**
     * 当前在展示的产品列表
     */
    private LiveProductGroupBean currentProductListGroupBean = null;

    /**
     * One entry per group that has or had selections, each holding the chosen products. It is the
     * sole source for badges, the button total and what is submitted, and is seeded from the
     * intent.
     */
    private final List<LiveProductGroupBean> selectList = new ArrayList<>();

    private static final int VIEW_TYPE_BOTTOM = 1;
    /**
     * Row type of the placeholder appended after a full page; type 0 is a real product row.
     */
    private static final int VIEW_TYPE_LOAD_MORE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(0xfff7f7f7);

        setContentView(R.layout.layout_activity_live_product_list);

        ClickListener clickListener = new ClickListener();
        findViewById(R.id.back).setOnClickListener(clickListener);
        emptyView = findViewById(R.id.empty_view);
        emptyView.setOnClickListener(clickListener);

        groupListView = findViewById(R.id.product_group_list);
        groupListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mGroupAdapter = new GroupAdapter();
        groupListView.setAdapter(mGroupAdapter);

        productListView = findViewById(R.id.product_list);
        productListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        productListAdapter = new ProductAdapter();
        productListView.setAdapter(productListAdapter);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The product list starts one screen width to the right, off screen, until showProductList
        // slides it in.
        productListView.setTranslationX(screenWidth);

        productListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (currentProductListGroupBean == null) {
                    return;
                }
                // Loads the next page only once scrolling stops with the last row, normally the
                // load-more marker, in view, and only while the shown group still has more.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!currentProductListGroupBean.hasMore) {
                        return;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = layoutManager.getItemCount();
                    if (itemCount <= 0) {
                        return;
                    }
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItemPosition == (itemCount - 1)) {
                        getProductList(currentProductListGroupBean, true);
                    }
                }
            }
        });

        companyName = findViewById(R.id.company_name);

        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(clickListener);

        // Shows a count of 0 and disables submit before any data exists.
        updateBtn(0);

        cid = getIntent().getIntExtra("cid", 0);
        // Without a positive company id nothing can be loaded; the return also skips EventBus
        // registration and the request.
        if (cid <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }

        maxSelectCount = getIntent().getIntExtra("maxSelectCount", 200);

        // The cast is unchecked; an extra that is not a List is ignored and the selection starts
        // empty.
        Serializable serializable = getIntent().getSerializableExtra("selectedProductIds");
        if (serializable instanceof List) {
            List<LiveProductGroupBean> preSelectList = (List<LiveProductGroupBean>) serializable;
            selectList.addAll(preSelectList);
        }

        // Registered before anything can be submitted, so onEvent can receive the reply;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);

        getProductGroupList();
    }

    @Override
    protected void onDestroy() {
        // Cancels running slide animations so they do not act on views of a destroyed screen.
        groupListView.animate().cancel();
        productListView.animate().cancel();
        EventBus.getDefault().unregister(this);
        liveRequestTools.release();
        super.onDestroy();
    }

    /**
     * Loads the company name and its groups. Both a failed call and a non-OK response open a retry
     * dialog that runs this method again.
     */
    private void getProductGroupList() {
        showLoading();
        liveRequestTools.getProductGroup(0, cid, new DefaultObserverCallback<LiveProductGroupResponse>() {
            @Override
            public void onError(Throwable e) {
                showRetryDialog(() -> LiveProductListActivity.this.getProductGroupList(), e.getMessage(), true);
            }

            @Override
            protected void onResponse(LiveProductGroupResponse response, LiveProductGroupResponse response2) {
                if (response.isOK()) {
                    companyName.setText(response.data.company.name);
                    List<LiveProductGroupBean> groupList = response.data.groups;
                    // Badge counts are set before the adapter gets the list, so the first bind
                    // already shows them.
                    initGroupSelectCount(groupList);
                    mGroupAdapter.setData(groupList);
                    mGroupAdapter.notifyDataSetChanged();
                } else {
                    showRetryDialog(() -> LiveProductListActivity.this.getProductGroupList(), response.msg, true);
                }
            }

            @Override
            protected void onFinally(boolean hasError) {
                dismissLoading();
            }
        });
    }

    /**
     * pageNum keeps the last page merged into the group. A load-more asks for pageNum + 1 and
     * commits it only if that page was full. Example: page 1 returns 20 rows, so a marker is added
     * and pageNum stays 1. Scrolling to the end requests page 2: 20 rows make pageNum 2, while 7
     * rows set hasMore to false and stop further loads.
     */
    private void getProductList(LiveProductGroupBean groupBean, final boolean isLoadMore) {
        if (!isLoadMore) {
            // A fresh load assumes more pages until a short page proves otherwise.
            groupBean.hasMore = true;
        }
        showLoading();
        int pageNum = groupBean.pageNum;
        if (isLoadMore) {
            pageNum += 1;
        }
        liveRequestTools.getProductList(pageNum, 20, cid, groupBean.group_id, new DefaultObserverCallback<LiveProductListResponse>() {
            @Override
            public void onError(Throwable e) {
                // The retry repeats the same request for the same group and mode.
                showRetryDialog(() -> LiveProductListActivity.this.getProductList(groupBean, isLoadMore), e.getMessage(), true);
            }

            @Override
            protected void onResponse(LiveProductListResponse response, LiveProductListResponse response2) {
                if (response.isOK()) {
                    if (!isLoadMore) {
                        //刷新之前先清空产品列表
                        groupBean.productList.clear();
                    }

                    //获取到新产品列表之后，而新产品列表和之前选择的产品列表一致时，设置为选择状态
                    updateGroupProductList(groupBean.group_id, response.data);

                    // Rows join the group cache before the marker is appended to response.data, so
                    // the cache holds only real products; the marker reaches only the adapter.
                    groupBean.productList.addAll(response.data);
                    // 20 matches the page size in the request; a shorter page means the group is
                    // exhausted.
                    if (response.data.size() >= 20) {
                        //如果产品数量大于等于每页拉取的数量，则显示加载更多（查看如果还有产品数据，除非拉到最后），否则则确定为：没有更多产品列表
                        LiveProductBean loadMoreData = new LiveProductBean(VIEW_TYPE_LOAD_MORE);
                        if (isLoadMore) {
                            groupBean.pageNum += 1;
                        }
                        response.data.add(loadMoreData);
                    } else {
                        groupBean.hasMore = false;
                    }
                    if (isLoadMore) {
                        //先清空最后一个“加载更多”，在添加“加载更多”
                        int lastIndex = productListAdapter.getItemCount() - 1;
                        // The previous page's marker is the last row, so it is removed before the
                        // new rows and their own marker are appended. The type check leaves a real
                        // product in place.
                        if (lastIndex >= 0 && productListAdapter.getData().get(lastIndex).viewType == VIEW_TYPE_LOAD_MORE) {
                            productListAdapter.getData().remove(lastIndex);
                        }
                        productListAdapter.addData(response.data);
                    } else {
                        productListAdapter.setData(response.data);
                    }
                    productListAdapter.notifyDataSetChanged();
                    // The empty view shows only when the adapter has no rows at all; a lone marker
                    // row counts as content.
                    emptyView.setVisibility(productListAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                } else {
                    showRetryDialog(() -> LiveProductListActivity.this.getProductList(groupBean, isLoadMore), response.msg, true);
                }
            }

            @Override
            protected void onFinally(boolean hasError) {
                dismissLoading();
            }
        });
    }

    /**
     * The loading state stays on until onEvent receives the reply.
     */
    private void submit() {
        showLoading();
        update2LiveServer();
    }

    /**
     * Both lists slide together over 220 ms. Cancelling first makes a quick toggle start from the
     * current positions.
     */
    private void showProductList(boolean show) {
        groupListView.animate().cancel();
        productListView.animate().cancel();

        if (show) {
            isProductListShown = true;
            groupListView.animate().translationX(-screenWidth).setDuration(220).start();
            productListView.animate().translationX(0).setDuration(220).start();
        } else {
            isProductListShown = false;
            emptyView.setVisibility(View.GONE);
            groupListView.animate().translationX(0).setDuration(220).start();
            productListView.animate().translationX(screenWidth).setDuration(220).start();
            if (currentProductListGroupBean != null) {
                // Recount from the group's entry in selectList when leaving the list, so the
                // badge follows the changes made there.
                currentProductListGroupBean.selectCount = calcSelectCountInGroup(currentProductListGroupBean);
                // Refreshes every group row so the recounted badge is drawn.
                mGroupAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the product list and only then leaves the screen.
        if (isProductListShown) {
            showProductList(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lists the groups with a badge for their selection count; a tap opens that group's products.
     */
    private class GroupAdapter extends BaseRecyclerAdapter<LiveProductGroupBean, List<LiveProductGroupBean>> {
        @Override
        protected List<LiveProductGroupBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, LiveProductGroupBean groupBean) {
            holder.setText(R.id.group_name, groupBean.groupName);
            TextView selectCount = holder.getTextView(R.id.select_count);
            // A zero count hides the badge entirely instead of showing 0.
            if (groupBean.selectCount > 0) {
                selectCount.setText(holder.getContext().getResources().getString(R.string.live_product_group_select_count, groupBean.selectCount));
                selectCount.setVisibility(View.VISIBLE);
            } else {
                selectCount.setText("");
                selectCount.setVisibility(View.GONE);
            }
            // The last row gets the selected state on its root view and no divider.
            boolean isLastItem = position == (getItemCount() - 1);
            holder.getRootView().setSelected(isLastItem);
            holder.getView(R.id.divider).setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_live_item_product_group;
        }

        @Override
        protected void onItemClick(int position, LiveProductGroupBean groupBean, ViewHolder holder) {
            // The data is set before the slide starts, so the list moves in already filled or
            // loading.
            setProductListData(groupBean);
            showProductList(true);
        }
    }

    /**
     * Copies each selected group's product count onto the group with the same id. For example, a
     * selectList entry for group 5 with 3 products makes group 5's badge read 3. Groups without an
     * entry keep the parsed value. The button is updated only when something was preselected.
     */
    private void initGroupSelectCount(List<LiveProductGroupBean> groupList) {
        if (selectList.size() > 0) {
            for (LiveProductGroupBean selectGroup : selectList) {
                for (LiveProductGroupBean group : groupList) {
                    if (group.group_id == selectGroup.group_id) {
                        group.selectCount = selectGroup.productList.size();
                        break;
                    }
                }
            }
            updateBtn(calcSelectProductCount());
        }
    }

    /**
     * Marks each fetched product as selected when its id is in this group's selectList entry, so
     * rows come back ticked. Only the first entry with that group id is checked.
     */
    private void updateGroupProductList(int groupId, List<LiveProductBean> productList) {
        if (selectList.size() <= 0) {
            return;
        }
        for (LiveProductGroupBean selectGroupProduct : selectList) {
            if (groupId != selectGroupProduct.group_id) {
                continue;
            }
            for (LiveProductBean product : selectGroupProduct.productList) {
                for (LiveProductBean bean : productList) {
                    if (product.id == bean.id) {
                        bean.selected = true;
                        break;
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows the group's cached products and fetches the first page only for a group never loaded.
     * A group loaded earlier that came back empty has hasMore false, so it shows the empty view
     * instead of requesting again.
     */
    private void setProductListData(LiveProductGroupBean groupBean) {
        currentProductListGroupBean = groupBean;
        // A copy, so rows added to the shown list (a next page, its marker) are not added to the
        // group's cache a second time.
        productListAdapter.setData(new ArrayList<>(groupBean.productList));
        productListAdapter.notifyDataSetChanged();
        if (groupBean.hasMore && groupBean.productList.size() <= 0) {
            getProductList(groupBean, false);
        } else {
            emptyView.setVisibility(productListAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private int calcSelectCountInGroup(LiveProductGroupBean groupBean) {
        int count = 0;
        for (LiveProductGroupBean selectGroup : selectList) {
            if (selectGroup.group_id == groupBean.group_id) {
                count = selectGroup.productList.size();
                break;
            }
        }
        // Returns 0 when the group has no entry in selectList.
        return count;
    }

    /**
     * Shows product rows and marker rows, choosing each row's layout from its viewType.
     */
    private class ProductAdapter extends BaseRecyclerAdapter<LiveProductBean, List<LiveProductBean>> {
        @Override
        protected List<LiveProductBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected int getViewType(int position, LiveProductBean productBean) {
            return productBean.viewType;
        }

        @Override
        protected int getLayoutId(int viewType) {
            return VIEW_TYPE_BOTTOM == viewType ?
                    R.layout.layout_live_list_item_no_data :
                    VIEW_TYPE_LOAD_MORE == viewType ?
                            R.layout.layout_live_list_item_load_more :
                            R.layout.layout_live_item_product;
        }

        @Override
        protected void onItemClick(int position, LiveProductBean productBean, ViewHolder holder) {
            // Marker rows ignore taps.
            if (productBean.viewType != 0) {
                return;
            }
            // The cap applies only to selecting; deselecting always works. With a cap of 200 and
            // 200 chosen, tapping an unticked row only shows the toast, while tapping a ticked one
            // frees a slot.
            if (!productBean.selected && calcSelectProductCount() >= maxSelectCount) {
                toast(getResources().getString(R.string.live_exeed_max_products, maxSelectCount));
                return;
            }
            productBean.selected = !productBean.selected;
            notifyDataSetChanged();
            // The flag is flipped first because onSelectChanged reads it to choose between adding
            // and removing.
            onSelectChanged(productBean);
            updateBtn(calcSelectProductCount());
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, LiveProductBean productBean) {
            // Marker rows keep their layout as inflated and get no data.
            if (productBean.viewType != 0) {
                return;
            }
            holder.setText(R.id.product, productBean.productName);
            Glide.with(holder.getContext())
                    .load(productBean.getProductIcon())
                    .placeholder(R.mipmap.icon_image_default)
                    .into(holder.getImageView(R.id.product_icon));
            // The activated state of the select icon shows the tick.
            holder.getImageView(R.id.select).setActivated(productBean.selected);
            boolean isLastItem = position == (getItemCount() - 1);
            holder.getRootView().setSelected(isLastItem);
            holder.getView(R.id.divider).setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Mirrors one toggle into selectList, finding the group by the product's own group_id.
     * Selecting removes any entry with the same id before adding the bean, so ids never repeat and
     * the stored object is the shown one. A group entry is created on its first selection.
     * Deselecting removes by id and leaves an empty group entry behind, which counts as 0.
     */
    private void onSelectChanged(LiveProductBean productBean) {
        LiveProductGroupBean preSelectGroup = null;
        for (LiveProductGroupBean groupBean : selectList) {
            if (productBean.group_id == groupBean.group_id) {
                preSelectGroup = groupBean;
                break;
            }
        }
        if (productBean.selected) {
            if (preSelectGroup != null) {
                for (LiveProductBean product : preSelectGroup.productList) {
                    if (product.id == productBean.id) {
                        // Leaving the for-each loop right after the remove keeps the iterator from
                        // throwing ConcurrentModificationException.
                        preSelectGroup.productList.remove(product);
                        break;
                    }
                }
            } else {
                preSelectGroup = new LiveProductGroupBean();
                preSelectGroup.group_id = productBean.group_id;
                selectList.add(preSelectGroup);
            }
            preSelectGroup.productList.add(productBean);
        } else {
            if (preSelectGroup != null) {
                for (LiveProductBean product : preSelectGroup.productList) {
                    if (product.id == productBean.id) {
                        preSelectGroup.productList.remove(product);
                        break;
                    }
                }
            }
        }
    }

    private void updateBtn(int productSelectCount) {
        submitBtn.setText(getContext().getResources().getString(R.string.live_btn_confirm_select_product_list, productSelectCount));
        // Submit stays disabled while nothing is selected.
        submitBtn.setEnabled(productSelectCount > 0);
    }

    /**
     * Sums the selections of all groups; this total is compared against maxSelectCount.
     */
    private int calcSelectProductCount() {
        int count = 0;
        for (LiveProductGroupBean groupBean : selectList) {
            count += groupBean.productList.size();
        }
        return count;
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                onBackPressed();
            } else if (id == R.id.submit) {
                submit();
            }
        }
    }

    /**
     * Copies the group entries into the request list and posts it on EventBus. The loading state
     * stays on until a subscriber replies with UpdateProductListResponse.
     */
    private void update2LiveServer() {
        UpdateProductListRequest updateProductListRequest = new UpdateProductListRequest();
        updateProductListRequest.selectedProductList.addAll(selectList);
        EventBus.getDefault().post(updateProductListRequest);
    }

    public static class UpdateProductListRequest {
        public final List<LiveProductGroupBean> selectedProductList = new ArrayList<>();
    }

    public static class UpdateProductListResponse {
        public boolean success;
        public String msg;
    }

    /**
     * Called by EventBus for each posted UpdateProductListResponse. Loading is dismissed in every
     * case. A null or failed reply leaves the screen open with the selection intact, and success
     * closes it.
     */
    public void onEvent(UpdateProductListResponse response) {
        dismissLoading();
        if (response == null || !response.success) {
            toast(R.string.op_failed);
            return;
        }
        toast(R.string.op_success);
        finish();
    }
}
