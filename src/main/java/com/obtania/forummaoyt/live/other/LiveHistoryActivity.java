/*
 * Shows a room's past broadcasts in a three-tab list (all, live, recorded) and returns one chosen
 * recording to the caller. Rows come from getHistory2, which pages the live server over HTTP with
 * a separate offset per tab and caches each tab's rows in resultHolder2, so switching tabs redraws
 * cached rows without a new request. Scrolling to the last row while idle asks for the next page
 * of the current tab. Alongside this, getHistory posts a RequestHistory on EventBus, and its
 * answer, like the tab counts, comes back through the onEvent methods. A positive roomId from the
 * Intent is required; otherwise the screen closes before EventBus is registered.
 */
package com.obtania.forummaoyt.live.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.live.net.LiveHistoryResponse;
import com.obtania.forummaoyt.live.net.LiveRequestTools;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 直播历史
 */
public class LiveHistoryActivity extends BaseActivity {
    /**
     * Trailer rows added after each page. The adapter treats viewType 0 as a history row, and
     * these two values select the end-of-list and load-more layouts.
     */
    private static final int VIEW_TYPE_BOTTOM = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;

    /**
     * Stays -1 until onCreate reads the "roomId" extra. getHistory2 refuses to request with a
     * non-positive value.
     */
    private int roomId = -1;
    private RecyclerView recyclerView;
    private TextView btnAll;
    private TextView btnLive;
    private TextView btnRecord;

    /**
     * Holds the id of the checked RadioButton. getTagIndex and getTagType map it to a cache slot
     * and a server type.
     */
    private int currentTagId = R.id.all;

    /**
     * Paging state for the EventBus path only. page counts the pages received and is sent in the
     * next RequestHistory.
     */
    private int page = 0;
    private boolean hasMore = true;

    private final List<LiveHistoryBean> resultHolder = new ArrayList<>();
    /**
     * One list per tab, indexed 0 = all, 1 = live, 2 = record. After each response the list ends
     * with exactly one trailer row from its latest page.
     */
    private List<List<LiveHistoryBean>> resultHolder2 = new ArrayList<>();
    /**
     * Per-tab HTTP paging state. offsets is the number of real rows received so far, and hasMores
     * becomes false once a page comes back shorter than 30.
     */
    private final int[] offsets = new int[3];
    private final boolean[] hasMores = new boolean[3];

    private LiveRequestTools liveRequestTools;

    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(0xFFF7F7F7);
        setContentView(R.layout.layout_activity_live_history);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.anim_list_layout));
        mAdapter = new Adapter();
        recyclerView.setAdapter(mAdapter);
        // Loads the next page when scrolling stops on the last item, which is the trailer row.
        // Example: 30 rows plus a trailer give 31 items, so last visible position 30 == count - 1
        // triggers a request at offset 30.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!hasMores[getTagIndex()]) {
                            return;
                        }
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int count = manager.getItemCount();
                        if (count <= 0) {
                            return;
                        }
                        int firstVisibleItemPosition = manager.findLastVisibleItemPosition();

                        if (firstVisibleItemPosition == count - 1) {
                            getHistory2(true);

                        }
                        break;
                }

            }
        });
        RadioGroup group = findViewById(R.id.tag_root);
        // The listener receives the checked button's id, which switchTag stores as currentTagId.
        group.setOnCheckedChangeListener((radioGroup, i) -> switchTag(i));
        btnAll = group.findViewById(R.id.all);
        btnLive = group.findViewById(R.id.live);
        btnRecord = group.findViewById(R.id.record);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Request code 3000 is matched in onActivityResult, which forwards the chosen cycle record
        // to this screen's caller.
        findViewById(R.id.cycle_record_entry).setOnClickListener(v ->
                ActivityRouter.enterLiveCycleActivity(LiveHistoryActivity.this, roomId, 3000));
        roomId = getIntent().getIntExtra("roomId", -1);
        if (roomId <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        // All three cache lists must exist before any getHistory2 callback calls
        // resultHolder2.get(index).
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 0;
            hasMores[i] = true;
            resultHolder2.add(new ArrayList<LiveHistoryBean>());
        }
        EventBus.getDefault().register(this);
        // Starts both loads for the initial "all" tab.
        getHistory(false);
        getHistory2(false);
    }

    @Override
    protected void onDestroy() {
        if (liveRequestTools != null) {
            liveRequestTools.release();
        }
        liveRequestTools = null;
        EventBus.getDefault().unregister(this);
        resultHolder.clear();
        super.onDestroy();
    }

    /**
     * Shows the new tab's cached rows at once. A first page is fetched only when the cache is
     * empty and the tab is not already known to be exhausted. The adapter gets a copy, so trailer
     * edits on the adapter list do not touch the cache directly.
     */
    private void switchTag(int id) {
        currentTagId = id;
        List<LiveHistoryBean> resultHolder = resultHolder2.get(getTagIndex());
        if (resultHolder.size() <= 0 && hasMores[getTagIndex()]) {
            getHistory2(false);
        }
        mAdapter.setData(new ArrayList<>(resultHolder));
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        recyclerView.scheduleLayoutAnimation();
    }

    public void onEvent(ResponseHistory response) {
        // The socket's page (getHistory's request, answered through the push screen): kept with
        // its paging state; the rows shown come from getHistory2's HTTP pages.
        dismissLoading();
        if (response.isOk) {
            if (!response.isLoadMore) {
                resultHolder.clear();
                page = 0;
            }
            resultHolder.addAll(response.data);
            // A full page of 30 means more may follow. page is then advanced so the next
            // RequestHistory asks for the following page.
            hasMore = response.data.size() >= 30;
            page++;
        }
    }

    /**
     * Totals shown in the three tab labels, delivered through EventBus.
     */
    public static class BroadcastHistoryCount {
        public int totalTimes;
        public int liveTimes;
        public int recordTimes;
    }

    public void onEvent(BroadcastHistoryCount count) {
        updateTypeCount(count.totalTimes, count.liveTimes, count.recordTimes);
    }

    private void reloadHistory() {
        getHistory(false);
    }

    /**
     * The "all" tab returns the input list itself, not a copy. The other tabs keep only rows whose
     * typeInt matches, as decided by isTypeLive and isTypeRecord.
     */
    private List<LiveHistoryBean> filter(@NonNull List<LiveHistoryBean> data) {
        List<LiveHistoryBean> properData = new ArrayList<>();
        switch (currentTagId) {
            default:
            case R.id.all:
                return data;
            case R.id.live:
                for (LiveHistoryBean bean : data) {
                    if (bean.isTypeLive()) {
                        properData.add(bean);
                    }
                }
                //补加一个 尽头标识
                if (data.size() > 0)
                    properData.add(data.get(data.size() - 1));
                return properData;
            case R.id.record:
                for (LiveHistoryBean bean : data) {
                    if (bean.isTypeRecord()) {
                        properData.add(bean);
                    }
                }
                //补加一个 尽头标识
                if (data.size() > 0)
                    properData.add(data.get(data.size() - 1));
                return properData;
        }
    }

    /**
     * Each label becomes its string resource followed by the count in brackets, for example "all
     * (12)".
     */
    private void updateTypeCount(int all, int live, int record) {
        btnAll.setText(R.string.live_history_all);
        btnAll.append(" (");
        btnAll.append("" + all);
        btnAll.append(")");
        btnLive.setText(R.string.live_history_live);
        btnLive.append(" (");
        btnLive.append("" + live);
        btnLive.append(")");
        btnRecord.setText(R.string.live_history_record);
        btnRecord.append(" (");
        btnRecord.append("" + record);
        btnRecord.append(")");
    }

    /**
     * A refresh resets only hasMore. page is sent unchanged and goes back to 0 in onEvent when a
     * non-load-more answer arrives.
     */
    private void getHistory(boolean isLoadMore) {
        if (!isLoadMore) {
            hasMore = true;
        }
        showLoading();
        RequestHistory requestHistory = new RequestHistory();
        requestHistory.page = page;
        requestHistory.isLoadMore = isLoadMore;
        EventBus.getDefault().post(requestHistory);
    }

    /**
     * The tab index is captured at call time, so the callback updates the tab that made the
     * request even if the user has switched tabs since.
     */
    private void getHistory2(boolean isLoadMore) {
        if (roomId <= 0) {
            toast(R.string.op_failed);
            return;
        }
        if (liveRequestTools == null) {
            // Created on first use and released in onDestroy.
            liveRequestTools = new LiveRequestTools(IMDataProtocol.getLiveServerBaseUrl());
        }

        int index = getTagIndex();
        if (!isLoadMore) {
            offsets[index] = 0;
        }
        showLoading();
        // Asks for 30 rows of the current tab type, starting at that tab's offset.
        liveRequestTools.getPushHistory(roomId, getTagType(), offsets[index], 30, new DefaultObserverCallback2<LiveHistoryResponse, ArrayList<LiveHistoryBean>>() {

            @Override
            protected ArrayList<LiveHistoryBean> doResponseInBackground(LiveHistoryResponse response) {
                // The Gson records are serialized back to JSON so IMDataProtocol can parse them as
                // a JSONArray. A parse failure or missing records yields an empty list, which is
                // then handled as a short final page.
                if (response.records != null) {
                    try {
                        // Extract history from live server.
                        return IMDataProtocol.convertHistoryList(new JSONArray(new Gson().toJson(response.records)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return new ArrayList<>();
            }

            @Override
            protected void onResponse(LiveHistoryResponse response, ArrayList<LiveHistoryBean> result) {
                // A non-zero code or null result is shown as a retry dialog when the list is
                // empty. When rows are already shown, only an error message appears.
                if (0 != response.code || null == result) {
                    if (mAdapter.getItemCount() <= 0) {
                        // Not result.
                        showRetryDialog(() -> getHistory2(false), getResources().getString(R.string.op_failed), true);
                    } else {
                        // There are some cache data, just tip.
                        onError(new IllegalStateException("Error: " + response.msg));
                    }
                    return;
                }
                // The offset grows by the real rows only, before the trailer is added. Example: 12
                // rows move the offset from 30 to 42 and produce a bottom trailer.
                offsets[index] += result.size();
                LiveHistoryBean bottom;
                if (result.size() >= 30) {
                    bottom = new LiveHistoryBean(VIEW_TYPE_LOAD_MORE);
                } else {
                    bottom = new LiveHistoryBean(VIEW_TYPE_BOTTOM);
                    hasMores[index] = false;
                    toast(R.string.no_more_history);
                }
                result.add(bottom);
                // On load-more, the old trailer is removed from the adapter (only if this tab is
                // still shown) and from the cache, then the new rows and trailer are appended.
                // This keeps a single trailer at the end of each list.
                if (isLoadMore) {
                    // Remove load more view before append data.
                    if (index == getTagIndex()) {
                        mAdapter.getData().remove(mAdapter.getItemCount() - 1);
                        mAdapter.addData(result);
                    }
                    resultHolder2.get(index).remove(resultHolder2.get(index).size() - 1);
                } else {
                    // Refresh
                    if (index == getTagIndex()) {
                        // On refresh, the adapter takes the result list itself. The cache is
                        // cleared and later filled with copies of the same references.
                        mAdapter.setData(result);
                    }
                    resultHolder2.get(index).clear();
                }
                mAdapter.notifyDataSetChanged();
                List<LiveHistoryBean> liveHistoryBeans = resultHolder2.get(index);
                liveHistoryBeans.addAll(result);
            }

            @Override
            public void onError(Throwable e) {
                // Uses the same rule as a failed response: retry dialog when nothing is shown, a
                // short message otherwise.
                if (mAdapter.getItemCount() <= 0) {
                    // Not result.
                    showRetryDialog(() -> getHistory2(false), getResources().getString(R.string.op_failed), true);
                } else {
                    // There are some cache data, just tip.
                    toast(e.getMessage());
                }
            }

            @Override
            protected void onFinally(boolean isOk) {
                // Runs after success or failure, so the loading view shown before the request is
                // always dismissed.
                dismissLoading();
            }
        });


    }

    /**
     * Unknown ids fall through default to the "all" slot.
     */
    private int getTagIndex() {
        switch (currentTagId) {
            default:
            case R.id.all:
                return 0;
            case R.id.live:
                return 1;
            case R.id.record:
                return 2;
        }
    }

    /**
     * The value sent to the server: -1 for all, 0 for live and 1 for record. These match the
     * typeInt values that LiveHistoryBean tests.
     */
    private int getTagType() {
        switch (currentTagId) {
            default:
            case R.id.all:
                return -1;
            case R.id.live:
                return 0;
            case R.id.record:
                return 1;
        }
    }

    public static class RequestHistory {
        public int page;
        public boolean isLoadMore;
    }

    public static class ResponseHistory {
        public boolean isOk = false;
        public boolean isLoadMore;
        public List<LiveHistoryBean> data = new ArrayList<>();
    }

    /**
     * Lets a caller read this screen's result. It returns null when the Intent is null or the
     * extra is missing or of another type.
     */
    public static LiveCycleRecordInfo getCycleRecordBean(Intent data) {
        if (null == data) {
            return null;
        }
        Serializable bean = data.getSerializableExtra("liveCycleRecordInfo");
        if (bean instanceof LiveCycleRecordInfo) {
            return (LiveCycleRecordInfo) bean;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from the cycle-record screen is passed on unchanged to this screen's
        // caller, and this screen closes.
        if (RESULT_OK == resultCode && 3000 == requestCode && null != data) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class Adapter extends BaseRecyclerAdapter<LiveHistoryBean, List<LiveHistoryBean>> {
        @Override
        protected List<LiveHistoryBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, LiveHistoryBean item) {
            // Trailer rows use static layouts, so there is nothing to bind.
            if (item.viewType != 0) {
                return;
            }
            holder.setText(R.id.title, item.title);
            holder.setText(R.id.user, item.user);
            holder.setText(R.id.type, item.type);
            holder.setText(R.id.start_time, item.timestamp);
            holder.setText(R.id.duration, item.duration);
            holder.setText(R.id.introduc_product_count, item.introduceCount);
            holder.setText(R.id.watch_count, item.watchCount);
            holder.setText(R.id.like_count, item.likeCount);
            // The recording section is shown only when recordFileUrl is non-empty.
            boolean hasRecord = item.hasRecord();
            holder.getView(R.id.record_root).setVisibility(hasRecord ? View.VISIBLE : View.GONE);
            if (hasRecord) {
                holder.setText(R.id.show_record_time, item.recordDuration);
            }
        }

        @Override
        protected int getViewType(int position, LiveHistoryBean data) {
            return data.viewType;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // The click listener is attached once per history holder, and the row position is read
            // at click time. Stale positions are ignored. The chosen row is wrapped as a single
            // RecordHistoryBean in LiveCycleRecordInfo(1) and returned with RESULT_OK.
            if (viewType == 0) {
                // 使用录播
                holder.getView(R.id.use_record).setOnClickListener(v -> {
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= getItemCount()) {
                        return;
                    }
                    LiveHistoryBean liveHistoryBean = getDataAt(position);
                    Intent intent = new Intent();
                    List<LiveHistoryBean.RecordHistoryBean> records = new ArrayList<>();
                    records.add(LiveHistoryBean.create(liveHistoryBean));
                    LiveCycleRecordInfo data = new LiveCycleRecordInfo(1);
                    data.records = records;
                    intent.putExtra("liveCycleRecordInfo", data);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            }
            return holder;
        }

        @Override
        protected int getLayoutId(int viewType) {
            // Chooses the layout by view type; every other value, including 0, uses the history
            // row layout.
            if (VIEW_TYPE_BOTTOM == viewType) {
                return R.layout.layout_live_list_item_no_data;
            } else if (VIEW_TYPE_LOAD_MORE == viewType) {
                return R.layout.layout_live_list_item_load_more;
            }
            return R.layout.layout_live_item_history;
        }

    }
}
