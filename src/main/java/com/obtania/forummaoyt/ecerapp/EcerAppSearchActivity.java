/*
 * Runs a product search screen: typed, history-chip or row-keyword input goes through search() to
 * _doSearch(), which records the keyword in history and asks EcerAppRequestTools for one page of
 * results. A successful reply flags rows already in the cart and goes to updateSearchResult(),
 * which either replaces the list with a summary row plus results or appends a further page. Search
 * history and the cart are both kept in SharePreferencesUtil as Gson JSON, each holding at most 10
 * entries. The cart lives in cartList, is shown by a bottom sheet dialog, and loses its selected
 * items once the quotation screen started with request code 1000 returns RESULT_OK.
 */
package com.obtania.forummaoyt.ecerapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.RecyclerViewDivider;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.krt.refreshcontainerlib.IRefreshLoadMoreCallback;
import com.krt.refreshcontainerlib.RefreshContainer;
import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;
import com.krt.refreshcontainerlib.extra.view.OrdinaryLoadMoreView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EcerAppSearchActivity extends BaseActivity {

    /**
     * Preference key under which saveCartData() stores the cart as JSON wrapped in Temp, which
     * loadCartData() reads back in onCreate.
     */
    private static final String CART_LIST_DATA = "cartListData";

    /**
     * One click listener shared by the back button, the search button, the clear-input icon, the
     * delete-history button, the cart entry and the empty view; it dispatches on the view id.
     */
    public class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.ecer_app_do_search: {
                    Editable editable = searchInputView.getText();
                    // Same path as the keyboard search action in onCreate; search() rejects null
                    // or blank text with a toast.
                    search(editable == null ? null : editable.toString());
                }
                break;
                case R.id.ecer_app_clear_search_input:
                    // Emptying the field fires afterTextChanged, which also switches back from
                    // results to the history panel.
                    searchInputView.setText("");
                    break;
                case R.id.delete_all_history:
                    // Deleting all history waits for confirmation; only the positive button calls
                    // clearHistory(), and the negative button just closes the dialog.
                    new MeetDialog(EcerAppSearchActivity.this, R.style.baseDialogStyle)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.str_ecer_app_confirm_delete_all_search_history)
                            .setPositiveButton(R.string.confirm, (dialog, which) -> clearHistory())
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            })
                            .create()
                            .show();
                    break;
                case R.id.cart_root:
                    showCartList();
                    break;
            }
        }
    }

    /**
     * Shows two kinds of rows: one summary header row, whose bean has type VIEW_TYPE_SUMMARY,
     * placed first by updateSearchResult(), and product rows for every other type value.
     */
    private class Adapter extends BaseRecyclerAdapter<SearchResultBean, ArrayList<SearchResultBean>> {

        @Override
        protected ArrayList<SearchResultBean> getList() {
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // Summary rows get no child click handlers and return here, so the lookups below run
            // only for product rows.
            if (VIEW_TYPE_SUMMARY == viewType) {
                return holder;
            }

            /*查看供应商信息*/
            holder.getView(R.id.company_site).setOnClickListener(v -> {
                // The bean is looked up by the holder's current adapter position when the click
                // happens, not when the holder is created, so the handler follows whatever data
                // the holder is later bound to.
                SearchResultBean bean = getDataAt(holder.getAdapterPosition());
                if (bean != null) {
                    EcerAppCompanyActivity.start(EcerAppSearchActivity.this, bean.companyName, bean.corpName, bean.companyId);
                }
            });

            /*加入/取消 购物车*/
            holder.getView(R.id.add_to_cart).setOnClickListener(v -> {
                SearchResultBean bean = getDataAt(holder.getAdapterPosition());
                if (bean != null) {
                    // Toggles cart membership. If the cart is already full, add2Cart() puts the
                    // flag back to false, so the refresh below shows the row as not added.
                    if (bean.add2Cart) {
                        bean.add2Cart = false;
                        deleteCart(bean);
                    } else {
                        bean.add2Cart = true;
                        add2Cart(bean);
                    }
                    // Redraws the whole list so the add-to-cart label and activated state pick up
                    // the new add2Cart flag.
                    notifyDataSetChanged();
                }
            });

            /*搜索关键字1*/
            holder.getView(R.id.keyword_0).setOnClickListener(v -> {
                SearchResultBean bean = getDataAt(holder.getAdapterPosition());
                if (bean != null) {
                    // Tapping a keyword tag fills the input, moves the cursor to the end and
                    // starts a fresh page-1 search for that keyword.
                    searchInputView.setText(bean.keyword0);
                    optInputCursor();
                    search(bean.keyword0);
                }
            });

            /*搜索关键字2*/
            holder.getView(R.id.keyword_1).setOnClickListener(v -> {
                SearchResultBean bean = getDataAt(holder.getAdapterPosition());
                if (bean != null) {
                    searchInputView.setText(bean.keyword1);
                    optInputCursor();
                    search(bean.keyword1);
                }
            });
            return holder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, SearchResultBean bean) {
            // The summary row is built from its bean's total and the current keyword. For example,
            // with total 25 the first two characters are bold dark grey and the keyword is
            // coloured green starting at 2 + left.length().
            if (VIEW_TYPE_SUMMARY == bean.type) {
                String left = getResources().getString(R.string.str_ecer_app_tip_search_summary_prefix);
                String right = getResources().getString(R.string.str_ecer_app_tip_search_summary_suffix);
                String total = "" + bean.total;
                // This is the untrimmed text the user searched, as kept by search(), not the
                // trimmed text that was sent.
                String keyword = currentKeyword;
                SpannableString ss = new SpannableString(total + left + keyword + right);

                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, total.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(0xFF333333), 0, total.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int start = total.length() + left.length();
                ss.setSpan(new ForegroundColorSpan(0xFF00A43D), start, start + (keyword == null ? 0 : keyword.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.setText(R.id.summary, ss);
                return;
            }

            holder.setText(R.id.product_name, bean.productName);
            holder.setText(R.id.company_site, bean.companyName);
            ((KeyValueView) holder.getView(R.id.price)).setKeyValue("Price:", bean.price);
            ((KeyValueView) holder.getView(R.id.moq)).setKeyValue("MOQ:", bean.moq);
            ((KeyValueView) holder.getView(R.id.delivery_time)).setKeyValue("Delivery time:", bean.deliveryTime);

            /*关键字1、2的显示*/
            holder.setText(R.id.keyword_0, bean.keyword0);
            {
                TextView keyword1 = holder.getTextView(R.id.keyword_1);
                keyword1.setText(bean.keyword1);
                // The second keyword tag is hidden when it is null or empty.
                keyword1.setVisibility(bean.keyword1 == null || bean.keyword1.length() <= 0 ? View.GONE : View.VISIBLE);
            }

            // The whole keyword area depends only on keyword0: when it is null or empty the area
            // is hidden even if keyword1 has text.
            holder.getView(R.id.keyword_root).setVisibility(bean.keyword0 == null || bean.keyword0.length() <= 0 ? View.GONE : View.VISIBLE);

            /*加入/取消 购物车*/
            {
                TextView addToCart = holder.getTextView(R.id.add_to_cart);
                // The label and the activated state both come from add2Cart, so they always match
                // the cart flag set by the click handler or by the cart lookup in onResponse.
                addToCart.setText(!bean.add2Cart ? R.string.str_ecer_app_add_to_cart : R.string.str_ecer_app_alread_add_cart);
                addToCart.setActivated(bean.add2Cart);
            }

            LoadImage.loadImage(holder.getImageView(R.id.company_icon), bean.companyIcon);
        }

        @Override
        protected int getViewType(int position, SearchResultBean bean) {
            return bean.type;
        }

        @Override
        protected void onItemClick(int position, SearchResultBean bean, ViewHolder holder) {
            if (VIEW_TYPE_SUMMARY == bean.type) {
                return;
            }
            // A tap on a product row opens its detail screen; taps on the summary row are ignored.
            EcerAppProductDetailActivity.start(EcerAppSearchActivity.this, bean.companyId, bean.productId);
        }

        @Override
        protected int getLayoutId(int viewType) {
            // The layout is chosen by view type, which getViewType() takes from bean.type.
            return VIEW_TYPE_SUMMARY == viewType ? R.layout.layout_list_ecer_app_search_summary
                    : R.layout.layout_list_ecer_app_search_item;
        }
    }

    /**
     * 关键字 保存key
     */
    private static final String SEARCH_HISTORY_SAVE_KEY = "ecerAppSearchHistoryKey";

    private View clearHistoryBtn;
    private ViewGroup searchHistoryList;
    private View searchBtn;
    private View clearSearchInput;
    private EditText searchInputView;

    /**
     * Compared with SearchResultBean.type both for choosing the layout and for telling the summary
     * row apart from product rows.
     */
    private static final int VIEW_TYPE_SUMMARY = 1;
    private View searchHistoryRoot;
    private View emptyView;
    private TextView emptyTextView;
    private TextView searchResultSummary;
    private View divider;
    private Adapter adapter;
    private RefreshContainer refreshContainer;
    private RecyclerView searchList;

    /*购物车*/
    private View cartRoot;
    private TextView cartCountView;
    /**
     * Created on the first showCartList() call and reused after that; dismissed when the cart
     * empties and in onDestroy.
     */
    private CartListBottomSheetDialog cartListDialog;

    /**
     * Sends the search requests; released in onDestroy.
     */
    private final EcerAppRequestTools requestTools = new EcerAppRequestTools();

    /**
     * Page of the last loaded result. search() resets it to 1, and it only goes up after a
     * load-more reply that is OK and has a non-null list, so a failed load-more asks for the same
     * page again.
     */
    private int currentPage = 1;

    /**
     * Keyword of the current search as typed. loadMore() trims it before reuse, and the summary
     * and empty texts show it unchanged.
     */
    private String currentKeyword = "";

    /**
     * In-memory cart, holding at most 10 beans. It is filled from storage in onCreate, saved in
     * onDestroy and after a quotation, and passed to the dialog itself rather than as a copy.
     */
    private final List<SearchResultBean> cartList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_search);

        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);

        clearSearchInput = findViewById(R.id.ecer_app_clear_search_input);
        clearSearchInput.setOnClickListener(listener);

        searchBtn = findViewById(R.id.ecer_app_do_search);
        searchBtn.setOnClickListener(listener);

        searchInputView = findViewById(R.id.ecer_app_search_input);
        searchInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text, even spaces only, enables the search button and shows the clear icon;
                // blank text is rejected later by search().
                boolean visible = s != null && s.toString().length() > 0;
                searchBtn.setEnabled(visible);
                clearSearchInput.setVisibility(!visible ? View.GONE : View.VISIBLE);

                if (!visible) {
                    // Once the input is empty, the results and empty message are hidden and the
                    // history panel is shown again.
                    clearSearchResult();
                }
            }
        });
        // The keyboard's search action does the same as the search button; returning true marks
        // the action as handled.
        searchInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                Editable editable = searchInputView.getText();
                search(editable == null ? null : editable.toString());
                return true;
            }
            return false;
        });

        clearHistoryBtn = findViewById(R.id.delete_all_history);
        clearHistoryBtn.setOnClickListener(listener);
        searchHistoryRoot = findViewById(R.id.search_history_root);
        searchHistoryList = findViewById(R.id.search_history_list);
        emptyView = findViewById(R.id.empty_view);
        emptyTextView = findViewById(R.id.empty_text_view);
        emptyView.setOnClickListener(listener);

        searchResultSummary = findViewById(R.id.search_result_summary);
        divider = findViewById(R.id.divider);

        adapter = new Adapter();
        refreshContainer = findViewById(R.id.refresh_container);

        searchList = findViewById(R.id.search_list);
        // Rows are separated by a 5 dp divider.
        searchList.addItemDecoration(new RecyclerViewDivider(dp2px(5), 0xFFF8F8F8));
        searchList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchList.setAdapter(adapter);

        // Must run after refreshContainer is found, since it configures that view.
        initRefreshContainer();

        /*购物车*/
        cartRoot = findViewById(R.id.cart_root);
        cartCountView = findViewById(R.id.cart_count);
        cartRoot.setOnClickListener(listener);

        updateSearchHistory();

        // Restores the cart saved by an earlier screen instance; the cart entry is shown only when
        // at least one item comes back.
        List<SearchResultBean> list = loadCartData();
        if (list != null && list.size() > 0) {
            cartList.addAll(list);

            cartRoot.setVisibility(View.VISIBLE);
            cartCountView.setText(list.size() + "");
        }

        // Focuses the input and opens the keyboard 300 ms after creation.
        postDelay(() -> {
            searchInputView.requestFocus();
            showKeyboard(true);
        }, 300);
    }

    @Override
    protected void onDestroy() {
        if (cartListDialog != null) {
            cartListDialog.dismiss();
        }
        // Releases the request helper before the cart is saved.
        requestTools.release();
        // Saving has to come before cartList.clear() below, or an empty cart would be written to
        // storage.
        saveCartData();
        super.onDestroy();
        cartList.clear();
    }

    private void initRefreshContainer() {
        OrdinaryLoadMoreView loadMoreView = new OrdinaryLoadMoreView(refreshContainer.getContext());
        loadMoreView.setIcon(R.mipmap.ic_launcher_foreground);

        // Pull-to-refresh is off and only load-more is on; each load-more gesture calls
        // loadMore(), and _doSearch's onFinally ends it with setWorkCompleted().
        refreshContainer
                .setEnableRefresh(false)
                .setEnableLoadMore(true)
                .setDuration(320)
                .setRefreshStyle(new OrdinaryRefreshStyle())
                .setLoadMoreView(loadMoreView)
                .setRefreshLoadMoreCallback(new IRefreshLoadMoreCallback() {
                    @Override
                    public void onRefresh() {

                    }

                    @Override
                    public void onLoadMore() {
                        loadMore();
                    }
                })
                .execute();
    }

    /**
     * With loadMore true the page is appended. Otherwise the list is replaced, and a non-empty
     * reply first gets a summary bean at index 0 that copies the first result's total. For
     * example, 3 results with total 120 give 4 rows, and row 0 reads 120.
     */
    private void updateSearchResult(List<SearchResultBean> list, boolean loadMore) {
        if (loadMore) {
            adapter.addData((ArrayList<SearchResultBean>) list);
        } else {
            if (list != null && list.size() > 0) {/*查询结果，第一个item为摘要*/
                SearchResultBean summary = new SearchResultBean();
                summary.type = VIEW_TYPE_SUMMARY;
                summary.total = list.get(0).total;
                list.add(0, summary);
            }
            adapter.setData((ArrayList<SearchResultBean>) list);
        }

        adapter.notifyDataSetChanged();
        // Only a new search jumps back to the top; appended pages keep the scroll position.
        if (!loadMore && adapter.getItemCount() > 0) {
            searchList.scrollToPosition(0);
        }

        // true表示搜索结果为空
        boolean tag = list == null || list.size() <= 0;

        // An empty load-more page leaves the screen as it is; only a first-page reply can switch
        // to the empty view.
        if (tag && loadMore) {
            return;
        }

        emptyView.setVisibility(tag ? View.VISIBLE : View.GONE);
        refreshContainer.setVisibility(tag ? View.GONE : View.VISIBLE);
        // The history panel is hidden whenever a first-page reply or a non-empty page arrives.
        searchHistoryRoot.setVisibility(View.GONE);

        String keyword = currentKeyword;
        if (tag) {
            String prefix = getResources().getString(R.string.str_ecer_app_tip_empty_prefix);
            String suffix = getResources().getString(R.string.str_ecer_app_tip_empty_suffix);
            SpannableString ss = new SpannableString(prefix + keyword + suffix);
            // The empty message reads prefix + keyword + suffix, with the keyword part coloured
            // green.
            ss.setSpan(new ForegroundColorSpan(0xFF00A43D), prefix.length(), prefix.length() + (keyword == null ? 0 : keyword.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyTextView.setText(ss);
        } else {
            String prefix = getResources().getString(R.string.str_ecer_app_tip_search_summary_prefix);
            String suffix = getResources().getString(R.string.str_ecer_app_tip_search_summary_suffix);
            // Builds the same text and spans as the summary row in onBindData, for the separate
            // searchResultSummary view; on load-more, total comes from the first item of the new
            // page.
            String total = "" + list.get(0).total;
            SpannableString ss = new SpannableString(total + prefix + keyword + suffix);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, total.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(0XFF333333), 0, total.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(0xFF00A43D), total.length() + prefix.length(), total.length() + prefix.length() + (keyword == null ? 0 : keyword.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchResultSummary.setText(ss);
        }
    }

    /**
     * Goes back to the history view without touching the adapter data or currentPage.
     */
    private void clearSearchResult() {
        emptyView.setVisibility(View.GONE);
        refreshContainer.setVisibility(View.GONE);
        searchHistoryRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Called after setText from a tag or history chip so the cursor sits at the end of the text.
     * Any exception from setSelection is printed and ignored.
     */
    private void optInputCursor() {
        Editable editable = searchInputView.getText();
        if (editable != null && editable.length() > 0) {
            try {
                searchInputView.setSelection(editable.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-blank keyword becomes currentKeyword as typed, the page goes back to 1, and the
     * trimmed keyword is sent. For " bolt " the request uses "bolt", while the summary shows "
     * bolt ".
     */
    private void search(String keyword) {
        if (keyword != null && keyword.trim().length() > 0) {
            currentKeyword = keyword;
            currentPage = 1;
            _doSearch(keyword.trim(), currentPage, false);
        } else {
            toast(R.string.str_ecer_app_empty_input);
        }
    }

    /**
     * The second argument is passed to the request as the page: search() gives currentPage and
     * loadMore() gives currentPage + 1. The flag is true only for load-more.
     */
    private void _doSearch(String keyword, int type, boolean tag) {
        searchInputView.clearFocus();

        showLoading();
        // The keyword is moved to the front of history and the chips are rebuilt before the
        // request goes out, so this happens even when the request fails and also on every
        // load-more.
        saveSearchKeyword(keyword);
        updateSearchHistory();

        requestTools.search(keyword, type, new DefaultObserverCallback2<EcerAppResponse, List<SearchResultBean>>() {

            @Override
            protected List<SearchResultBean> doResponseInBackground(EcerAppResponse response) {
                // Runs off the main thread; data that is not valid gives a null list, which
                // updateSearchResult() treats as an empty result.
                if (response.isValidData()) {
                    return SearchResultBean.convert(response.data);
                }
                return null;
            }

            @Override
            protected void onResponse(EcerAppResponse response, List<SearchResultBean> searchResultBeanList) {
                if (response.isOK()) {
                    if (searchResultBeanList != null) {
                        for (SearchResultBean searchResultBean : searchResultBeanList) {
                            // Marks each result whose productId matches an item already in the
                            // cart, so its add-to-cart button starts in the added state. The cart
                            // holds at most 10 items, so this loop stays short.
                            for (SearchResultBean bean : cartList) {
                                if (bean.productId == searchResultBean.productId) {
                                    searchResultBean.add2Cart = true;/*如果已经加入到购物车，则设为true*/
                                }
                            }
                        }

                        // Only a successful, non-null load-more moves currentPage on; a first-page
                        // search keeps the 1 set in search().
                        if (tag) {
                            currentPage++;
                        }
                    }
                    updateSearchResult(searchResultBeanList, tag);
                } else {
                    // Replies that are not OK show the generic failure text plus the server
                    // message, and leave the list unchanged.
                    toast(getResources().getText(R.string.op_failed) + "\n" + response.msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
            }

            @Override
            protected void onFinally(boolean success) {
                // Runs whether the request succeeds or fails: it hides the loading indicator and
                // ends any load-more state in the container.
                dismissLoading();
                if (refreshContainer != null) {
                    refreshContainer.setWorkCompleted();
                }
            }
        });
    }

    private void loadMore() {
        _doSearch(currentKeyword.trim(), currentPage + 1, true);
    }

    /**
     * Gson wrapper, so the cart is stored as an object with a data array.
     */
    private static class Temp {
        public List<SearchResultBean> data;
    }

    /**
     * Returns null when nothing is stored, when the stored text is empty, when parsing fails, or
     * when the parsed object has no data.
     */
    private List<SearchResultBean> loadCartData() {
        try {
            String data = SharePreferencesUtil.getInstance().getStringValue(CART_LIST_DATA);
            if (data != null && data.length() > 0) {
                Temp temp = new Gson().fromJson(data, Temp.class);
                if (temp != null && temp.data != null) {
                    return temp.data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the whole of cartList as JSON under CART_LIST_DATA. Any exception is printed and the
     * earlier stored value stays.
     */
    private void saveCartData() {
        try {
            Temp temp = new Temp();
            temp.data = cartList;
            String data = new Gson().toJson(temp);
            SharePreferencesUtil.getInstance().savaKeyValue(CART_LIST_DATA, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cart holds at most 10 items. Past that, a toast is shown, the bean's cart flag is reset
     * and the bean is not added to cartList.
     */
    private void add2Cart(SearchResultBean bean) {/*加入购物车*/
        if (cartList.size() >= 10) {
            toast(R.string.str_ecer_app_cart_exceed);
            bean.add2Cart = false;
            return;
        }
        // addTime orders the cart dialog newest first, and selected = true makes a newly added
        // item part of the quotation selection by default.
        bean.addTime = System.currentTimeMillis();
        bean.add2Cart = true;
        bean.selected = true/*加入购物车，默认被选中*/;
        cartList.add(bean);

        cartRoot.setVisibility(View.VISIBLE);
        cartCountView.setText("" + cartList.size());
    }

    /**
     * Removes the bean from the cart and then clears the flags on every adapter row with the same
     * productId. This matters when the cart bean is not the same object as the visible row, as
     * with items restored from storage or added during an earlier search.
     */
    private void deleteCart(SearchResultBean bean) {
        bean.addTime = 0;
        bean.add2Cart = false;
        bean.selected = false;
        cartList.remove(bean);

        cartCountView.setText("" + cartList.size());
        // When the last item goes, the cart entry is hidden and an open cart dialog is dismissed.
        if (cartList.size() <= 0) {
            cartRoot.setVisibility(View.GONE);

            if (cartListDialog != null) {
                cartListDialog.dismiss();
            }
        }

        ArrayList<SearchResultBean> allItems = adapter.getData();
        if (allItems != null) {/*根据productId(产品id)的值更新搜索列表*/
            for (SearchResultBean temp : allItems) {
                if (temp.productId == bean.productId) {
                    temp.addTime = 0;
                    temp.add2Cart = false;
                    temp.selected = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Batch form of deleteCart(bean): each bean is cleared, removed from cartList and matched
     * against adapter rows by productId, and then the count, visibility and list are updated once.
     * Null or empty input does nothing.
     */
    private void deleteCart(List<SearchResultBean> selectItems) {/*从购物车中删除选中列表*/
        if (selectItems != null && selectItems.size() > 0) {
            for (SearchResultBean bean : selectItems) {
                bean.addTime = 0;
                bean.add2Cart = false;
                bean.selected = false;
                cartList.remove(bean);

                /*根据productId(产品id)的值更新搜索列表*/
                ArrayList<SearchResultBean> allItems = adapter.getData();
                if (allItems != null) {
                    for (SearchResultBean temp : allItems) {
                        if (temp.productId == bean.productId) {
                            temp.addTime = 0;
                            temp.add2Cart = false;
                            temp.selected = false;
                        }
                    }
                }
            }

            cartCountView.setText("" + cartList.size());
            if (cartList.size() <= 0) {
                cartRoot.setVisibility(View.GONE);

                if (cartListDialog != null) {
                    cartListDialog.dismiss();
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties cartList and hides the cart entry but leaves the add2Cart flags on visible rows as
     * they are.
     */
    private void clearCart() {/*清空购物车*/
        cartList.clear();

        cartRoot.setVisibility(View.GONE);
        cartCountView.setText("0");
    }

    private void showCartList() {
        // The dialog and its listener are created only once; later calls only re-sort and show it
        // again.
        if (cartListDialog == null) {
            cartListDialog = new CartListBottomSheetDialog(this);
            cartListDialog.setListener(new CartListBottomSheetDialog.Listener() {
                @Override
                public boolean onConfirm(List<SearchResultBean> selectItems) {
                    // An empty selection only shows a toast; otherwise the selected items go to
                    // the quotation screen, whose result comes back to onActivityResult with code
                    // 1000.
                    if (selectItems.size() <= 0) {
                        toast(R.string.str_ecer_app_tip_select_none);
                        return true;
                    } else {
                        EcerAppQuotationActivity.start(EcerAppSearchActivity.this, selectItems, 1000);
                    }
                    return false;
                }

                @Override
                public void onDelete(SearchResultBean results) {
                    // Deleting a single item from the dialog uses the same path as un-toggling it
                    // from a result row.
                    deleteCart(results);
                }
            });
        }

        // Sorted newest first by addTime before each show; for example, addTime 200 comes before
        // 100.
        Collections.sort(cartList, (o1, o2) -> Long.compare(o2.addTime, o1.addTime));
        cartListDialog.setMenuItem((ArrayList<SearchResultBean>) cartList);
        cartListDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (1000 == requestCode) {
            if (RESULT_OK == resultCode) {
                // The dialog shows cartList itself, so its selection is the selected flag of the
                // cart's beans; a recreated activity has no dialog but the restored cart.
                List<SearchResultBean> selectItems = new ArrayList<>();
                for (SearchResultBean bean : cartList) {
                    if (bean.selected) {
                        selectItems.add(bean);
                    }
                }
                // Removes the quoted items from the cart and the rows, then saves right away
                // rather than waiting for onDestroy.
                deleteCart(selectItems);
                saveCartData();
            }
        } else {
            // Every other request code goes to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static class SearchHistoryBean {
        public long timestamp;
        public String keyword;

        /**
         * Two entries match only when this keyword is non-null and equal to the other's keyword,
         * case-sensitive; the timestamps are ignored.
         */
        public boolean isSame(SearchHistoryBean other) {
            if (other == null) {
                return false;
            }
            if (keyword == null) {
                return false;
            }
            return keyword.equals(other.keyword);
        }
    }

    /**
     * Gson wrapper, so history is stored as an object with a list array.
     */
    private static class SearchHistories {
        public List<SearchHistoryBean> list;
    }

    /**
     * Moves the keyword to the front of the stored history. For example, [a, b, c] plus b gives
     * [b, a, c]. Null or empty keywords are skipped, and any exception is printed and nothing is
     * saved.
     */
    private void saveSearchKeyword(String keyword) {
        if (keyword != null && keyword.length() > 0) {
            try {
                String data = SharePreferencesUtil.getInstance().getStringValue(SEARCH_HISTORY_SAVE_KEY);
                // Gson returns null for a null or empty string, which the null check below
                // replaces with a new, empty history.
                SearchHistories histories = new Gson().fromJson(data, SearchHistories.class);

                if (histories == null) {
                    histories = new SearchHistories();
                }
                if (histories.list == null) {
                    histories.list = new ArrayList<>();
                }

                SearchHistoryBean bean = new SearchHistoryBean();
                bean.timestamp = System.currentTimeMillis();
                bean.keyword = keyword;

                if (histories.list.size() <= 0) {
                    histories.list.add(bean);
                } else {
                    Iterator<SearchHistoryBean> iter = histories.list.iterator();
                    while (iter.hasNext()) {/*如果关键字已经存在，则删除*/
                        if (bean.isSame(iter.next())) {
                            iter.remove();
                        }
                    }
                    histories.list.add(0, bean);/*把新关键字插入到0的位置(最新搜索的关键字排在第一)*/
                    // Only one entry is added per call, so the list is at most 11 long here, and
                    // dropping index 10 (the oldest) keeps it at 10.
                    if (histories.list.size() > 10) {/*保证用户的长时间使用的情况用，关键字排行榜的数量的大小在固定的数值上下*/
                        histories.list.remove(10);
                    }
                }
                data = new Gson().toJson(histories);

                SharePreferencesUtil.getInstance().savaKeyValue(SEARCH_HISTORY_SAVE_KEY, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every chip from storage in the stored order, which saveSearchKeyword keeps newest
     * first, and hides the delete-all button when there are no entries.
     */
    private void updateSearchHistory() {
        try {
            String data = SharePreferencesUtil.getInstance().getStringValue(SEARCH_HISTORY_SAVE_KEY);
            SearchHistories histories = new Gson().fromJson(data, SearchHistories.class);

            searchHistoryList.removeAllViews();

            if (histories == null || histories.list == null || histories.list.size() <= 0) {
                clearHistoryBtn.setVisibility(View.GONE);
            } else {
                clearHistoryBtn.setVisibility(View.VISIBLE);
                List<SearchHistoryBean> sortList = histories.list;
                for (int i = 0; i < sortList.size(); i++) {
                    searchHistoryList.addView(createHistoryView(this, sortList.get(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one single-line chip that ends in an ellipsis. The FlexboxLayout params add 10 dp
     * right and bottom margins, and the padding is 10 dp horizontally and half that vertically.
     */
    private View createHistoryView(Context context, SearchHistoryBean bean) {
        TextView textView = new TextView(context);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(getResources().getColorStateList(R.color.color_ecer_app_search_history));
        textView.setText(bean.keyword);
        textView.setBackgroundResource(R.drawable.drawable_bg_for_ecer_app_search_history_item);
        {
            int h = dp2px(10);
            int v = h / 2;
            textView.setPadding(h, v, h, v);
        }

        // Tapping a chip fills the input, puts the cursor at the end and runs a fresh search,
        // which also moves that keyword to the front of history.
        textView.setOnClickListener(v -> {
            searchInputView.setText(bean.keyword);
            optInputCursor();
            search(bean.keyword);
        });

        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = dp2px(10);
        layoutParams.bottomMargin = dp2px(10);
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    private void clearHistory() {
        // Overwrites the stored history, and the refresh that follows finds no entries, so it
        // shows no chips and hides the delete-all button.
        SharePreferencesUtil.getInstance().savaKeyValue(SEARCH_HISTORY_SAVE_KEY, "");
        updateSearchHistory();
    }

    /**
     * 获取所有的搜索记录，根据创建时间降序排列(先搜索的在后面)
     */
    public static SearchHistories loadSearchRecord() {
        try {
            String data = SharePreferencesUtil.getInstance().getStringValue(SEARCH_HISTORY_SAVE_KEY);
            // When nothing is stored, the method returns a new SearchHistories at the end whose
            // list is still null; only parsed data gets an empty list put in.
            if (data != null && data.length() > 0) {
                SearchHistories histories = new Gson().fromJson(data, SearchHistories.class);

                if (histories.list == null) {
                    histories.list = new ArrayList<>();
                }
                // Sorts by timestamp in descending order, so an entry with timestamp 300 comes
                // before one with 100, whatever order was stored.
                Collections.sort(histories.list, (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));

                return histories;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new SearchHistories();
    }
}
