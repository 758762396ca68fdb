/*
 * Lets the user build a looping playlist of a room's recorded broadcasts and hands it back to the
 * caller. A bottom-sheet picker pages through the room's record history 30 at a time. Confirmed
 * picks move into a reorderable list, and removing one from that list returns it to the picker.
 * The loop count times the summed record durations gives the total shown on the submit button.
 * Submit asks the server to validate count and duration, and on success finishes with a
 * LiveCycleRecordInfo extra under "liveCycleRecordInfo".
 */
package com.obtania.forummaoyt.live.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.live.net.LiveHistoryResponse;
import com.obtania.forummaoyt.live.net.LiveRequestTools;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LiveCycleRecordConfigActivity extends BaseActivity {

    /**
     * Sentinel view types for the picker's trailing row; real record rows use view type 0, which
     * onItemClicked and onBindMenuItemData test for.
     */
    private static final int VIEW_TYPE_BOTTOM = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;

    /**
     * Kept so a newer rejection dialog can replace a showing one and onDestroy can dismiss it.
     */
    private AlertDialog submitErrorDialog;
    /**
     * Created lazily by the first history request, so submit stays inert until the picker has
     * loaded at least once with a valid roomId.
     */
    private LiveRequestTools liveRequestTools;
    private RecyclerView selectedListView;
    private Adapter mAdapter;
    private TextView countView, submitView;
    private View emptyView, minusBtn;
    private ItemTouchHelper itemTouchHelper;
    private CycleSourceDialog cycleSourceDialog;

    private boolean isEnableDrag = false;
    /**
     * Starts at 1 and minusCount never lets it fall below 1.
     */
    private int cycleCount = 1;
    /**
     * Summed duration of one pass through the selected records; sent on submit as the single-cycle
     * length.
     */
    private int durationOnce = 0;
    private int roomId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(0xFFF7F7F7);
        setContentView(R.layout.layout_activity_live_cycle_record_config);

        final Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        minusBtn = findViewById(R.id.cycle_count_minus);
        minusBtn.setOnClickListener(listener);
        findViewById(R.id.cycle_count_plus).setOnClickListener(listener);
        findViewById(R.id.add_cycle_source).setOnClickListener(listener);
        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(listener);

        countView = findViewById(R.id.show_cycle_count);
        emptyView = findViewById(R.id.empty_view);

        mAdapter = new Adapter();
        selectedListView = findViewById(R.id.selected_list);
        selectedListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        selectedListView.setAdapter(mAdapter);
        // Only vertical drag is allowed and swipe flags are 0, so rows cannot be swiped away;
        // drags are started manually from each row's handle.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                isEnableDrag = false;
                // The backing list is swapped in step with the visual move so the submitted order
                // matches the screen; a long drag triggers this once per row crossed.
                final int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
                Collections.swap(mAdapter.getData(), from, to);
                mAdapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(selectedListView);

        // Defaults to -1 when the caller passes no room, which getRecordHistory rejects.
        roomId = getIntent().getIntExtra("roomId", -1);

        // The list is empty here, so this disables submit and shows 00:00:00.
        updateTotalDuration();
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before the activity goes, so no window outlives it.
        if (submitErrorDialog != null) submitErrorDialog.dismiss();
        submitErrorDialog = null;

        if (liveRequestTools != null) liveRequestTools.release();

        if (cycleSourceDialog != null) cycleSourceDialog.dismiss();
        cycleSourceDialog = null;

        super.onDestroy();
    }


    private void updateEmptyView() {
        emptyView.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Recomputes the submit label and enabled state from the selected records and cycleCount;
     * called after every list or count change.
     */
    private void updateTotalDuration() {
        String durationText;
        if (mAdapter.getItemCount() <= 0) {
            submitView.setEnabled(false);
            durationText = "00:00:00";
        } else {
            int sum = 0;
            for (LiveHistoryBean bean : mAdapter.getData()) {
                sum += bean.recordDurationLong;
            }
            // durationOnce is only refreshed when at least one record is selected.
            this.durationOnce = sum;
            sum *= this.cycleCount;
            durationText = convertTime(sum);
            // Example: records of 600 and 900 seconds with cycleCount 2 give durationOnce 1500,
            // total 3000, text "00:50:00"; a zero total keeps submit disabled.
            submitView.setEnabled(sum > 0);
        }

        // setText resets the label first, so the appended suffix does not pile up across calls.
        submitView.setText(R.string.live_use_record);

        final String prefix = getResources().getString(R.string.live_cycle_total_duration_prefix);
        final SpannableString ss = new SpannableString(" (" + prefix + " " + durationText + ")");
        // The whole suffix is drawn at 11dp, smaller than the base label.
        ss.setSpan(new AbsoluteSizeSpan(11, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        submitView.append(ss);
    }

    private void minusCount() {
        if (cycleCount > 1) {
            --cycleCount;
            countView.setText("" + cycleCount);
        }

        // The minus button is disabled once the count reaches 1.
        minusBtn.setEnabled(cycleCount > 1);
        updateTotalDuration();
    }

    private void plusCount() {
        ++cycleCount;
        countView.setText("" + cycleCount);
        minusBtn.setEnabled(true);
        updateTotalDuration();
    }

    /**
     * Fetches one page of 30 records for roomId; with a non-positive roomId it only toasts and
     * never invokes the callback.
     */
    private void getRecordHistory(int offset, boolean wrapOffset, DefaultObserverCallback2<LiveHistoryResponse, ArrayList<LiveHistoryBean>> callback) {
        if (roomId <= 0) {
            toast(R.string.op_failed);
            return;
        }

        if (liveRequestTools == null) {
            liveRequestTools = new LiveRequestTools(IMDataProtocol.getLiveServerBaseUrl());
        }

        // A non-wrapped call is a first load or retry and always starts from offset 0.
        if (!wrapOffset) offset = 0;

        liveRequestTools.getPushWithRecordHistory(roomId, offset, 30, callback);
    }

    private void onClickAdd() {

        // The picker is built once and reused, so its loaded pages and per-record selected and
        // hidden flags survive between openings; building it starts the first page load.
        if (cycleSourceDialog == null) {
            cycleSourceDialog = new CycleSourceDialog(this);
            cycleSourceDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<LiveHistoryBean>() {
                @Override
                public void onMenuItemClick(int index, LiveHistoryBean data) {

                }

                @Override
                public void onConfirmClick(View v) {
                    // Moves the confirmed picks into the selected list and hides them in the
                    // picker.
                    onAddRecord(cycleSourceDialog.assembleSelectedList());
                }

                @Override
                public void onCancelClick(View v) {

                }
            });
        }

        cycleSourceDialog.show();
    }

    private void onAddRecord(List<LiveHistoryBean> selectedList) {
        mAdapter.addData(selectedList);
        // New items are appended at the end, and the whole list is then rebound.
        mAdapter.notifyDataSetChanged();

        updateEmptyView();
        updateTotalDuration();
    }

    private void onClickSubmit() {
        // Submit does nothing until the picker exists and a history request has created the
        // request tools.
        if (cycleSourceDialog != null && liveRequestTools != null) {
            showLoading();
            // The server checks cycleCount together with durationOnce, the length of one pass.
            liveRequestTools.checkLiveCycleRecordConfig(roomId, cycleCount, durationOnce, new DefaultObserverCallback<LiveCycleConfigResponse>() {
                @Override
                protected void onResponse(LiveCycleConfigResponse response, LiveCycleConfigResponse data) {
                    if (response.code == 0) {
                        /**
                         * 将已选的LiveHistoryBean转化为RecordHistoryBean后作为结果返回
                         */
                        final Intent intent = new Intent();

                        // Each selected bean is converted in current on-screen order, so drag
                        // reordering carries into the result.
                        final List<LiveHistoryBean.RecordHistoryBean> list = new ArrayList<>();
                        for (LiveHistoryBean bean : mAdapter.getData()) {
                            list.add(LiveHistoryBean.create(bean));
                        }

                        final LiveCycleRecordInfo liveCycleRecordInfo = new LiveCycleRecordInfo(cycleCount);
                        liveCycleRecordInfo.records = list;
                        intent.putExtra("liveCycleRecordInfo", liveCycleRecordInfo);

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any showing rejection dialog is dismissed first; the dismiss listener
                        // clears the field so only the current dialog is tracked.
                        if (submitErrorDialog != null) submitErrorDialog.dismiss();
                        submitErrorDialog = new MeetDialog(LiveCycleRecordConfigActivity.this).setOnDismissListener(dialog -> {
                            submitErrorDialog = null;
                        }).setTitle(R.string.tip).setMessage(-9 == response.code ? getResources().getString(R.string.live_cycle_exceed_duration_2, response.maxTime) : response.msg).setPositiveButton(R.string.confirm, (dialog, which) -> {

                        }).create();
                        submitErrorDialog.show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Network or parsing failure only toasts; the selection is left as it was.
                    toast(R.string.op_failed);
                }

                @Override
                protected void onFinally(boolean suc) {
                    // Runs on both success and failure, so the loading indicator is always
                    // cleared.
                    dismissLoading();
                }
            });
        }
    }

    /**
     * Formats seconds as HH:MM:SS; 45 gives "00:00:45", 75 gives "00:01:15", 3725 gives "01:02:05"
     * (3725/3600 = 1, 125/60 = 2, remainder 5).
     */
    private String convertTime(long sec) {
        if (sec < 60) return String.format(Locale.CHINA, "00:00:%02d", sec);

        long min = sec / 60;
        if (min < 60) {
            return String.format(Locale.CHINA, "00:%02d:%02d", min, sec % 60);
        }

        long H = sec / 3600;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", H, sec % 3600 / 60, sec % 60);
    }

    /**
     * Routes each toolbar and button click to its handler by view id; unknown ids are ignored.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.cycle_count_minus:
                    minusCount();
                    break;
                case R.id.cycle_count_plus:
                    plusCount();
                    break;
                case R.id.add_cycle_source:
                    onClickAdd();
                    break;
                case R.id.submit:
                    onClickSubmit();
                    break;
            }
        }
    }

    /**
     * Backs the selected list with a fresh ArrayList that onMove swaps and the remove button edits
     * directly.
     */
    private class Adapter extends BaseRecyclerAdapter<LiveHistoryBean, List<LiveHistoryBean>> {

        @Override
        protected List<LiveHistoryBean> getList() {
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            holder.getView(R.id.remove_cycle_source).setOnClickListener(v -> {
                // The position is read at click time rather than bind time, because drags and
                // removals shift rows after binding.
                final int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION means the row is already being removed or is not yet laid out, so
                // the click is dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                final LiveHistoryBean temp = getData().remove(adapterPosition);
                notifyItemRemoved(adapterPosition);

                updateTotalDuration();
                updateEmptyView();

                // The removed record is handed back to the picker, which clears its flags so it
                // can be chosen again.
                if (cycleSourceDialog != null) cycleSourceDialog.unseletect(temp);
            });

            holder.getView(R.id.drag).setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touching the handle starts the drag at once; returning false lets the touch
                    // continue to other listeners.
                    itemTouchHelper.startDrag(holder);
                }
                return false;
            });
            return holder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, LiveHistoryBean data) {
            holder.setText(R.id.title, data.titleString);
            holder.setText(R.id.duration, data.recordDurationOri);
            holder.setText(R.id.user, data.userOri);
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.layout_list_item_cycle_source;
        }
    }

    /**
     * Bottom-sheet picker over the room's record history with paging, multi-select, and records
     * hidden once moved to the selected list.
     */
    private class CycleSourceDialog extends BaseBottomSheetMenu<LiveHistoryBean> {

        private View contentRoot, loadingView, retryView;
        private RecyclerView listView;

        /**
         * hasMore and offset track paging: offset counts real records loaded so far, and hasMore
         * stops further loads after a short page.
         */
        private boolean hasMore = true;
        private int offset = 0;

        /**
         * Records toggled on but not yet confirmed; emptied by assembleSelectedList.
         */
        private final List<LiveHistoryBean> selectedList = new ArrayList<>();

        public CycleSourceDialog(Context context) {
            super(context);
            // loadData uses loadingView, so the views found in initOtherView must already exist
            // when this runs.
            loadData(false);
        }

        /**
         * With wrapOffset false it replaces the list from offset 0; with true it appends the next
         * page from the current offset.
         */
        private void loadData(boolean wrapOffset) {
            loadingView.setVisibility(View.VISIBLE);

            getRecordHistory(offset, wrapOffset, new DefaultObserverCallback2<LiveHistoryResponse, ArrayList<LiveHistoryBean>>() {
                @Override
                protected ArrayList<LiveHistoryBean> doResponseInBackground(LiveHistoryResponse response) {
                    if (response.records != null) {
                        try {
                            // The raw records are written back to JSON with Gson so they can be
                            // parsed by IMDataProtocol.convertHistoryList into beans.
                            return IMDataProtocol.convertHistoryList(new JSONArray(new Gson().toJson(response.records)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A conversion failure or missing records yields an empty page, which then
                    // reads as the end of the list.
                    return new ArrayList<>();
                }

                @Override
                protected void onResponse(LiveHistoryResponse response, ArrayList<LiveHistoryBean> data) {
                    if (response.code == 0) {
                        contentRoot.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        retryView.setVisibility(View.GONE);

                        // offset is advanced before the sentinel row is added, so it counts only
                        // real records.
                        offset += data.size();

                        /**
                         * 在列表末尾追加一项: 返回满30条时为加载更多, 否则为没有更多数据
                         */
                        final LiveHistoryBean last;
                        // Example: a first page of 30 gives offset 30 and a load-more row (31
                        // rows); a following page of 12 gives offset 42 and a bottom row.
                        if (data.size() >= 30) {
                            last = new LiveHistoryBean(VIEW_TYPE_LOAD_MORE);
                            hasMore = true;

                        } else {
                            last = new LiveHistoryBean(VIEW_TYPE_BOTTOM);
                            hasMore = false;

                        }
                        data.add(last);

                        if (wrapOffset) {
                            // The old trailing sentinel is removed before appending, so only one
                            // sentinel row ever ends the list.
                            final ArrayList<LiveHistoryBean> oriList = getData();
                            oriList.remove(oriList.size() - 1);
                            cycleSourceDialog.addMenuItem(data);
                        } else {
                            cycleSourceDialog.setMenuItem(data);
                        }
                    } else {
                        // A non-zero code goes down the same path as a network failure.
                        onError(new IllegalStateException("Error: " + response.msg));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LiveCycleRecordConfigActivity.this.toast(e.getMessage());

                    // The retry view replaces content only on a first load; a failed page append
                    // keeps the rows already shown.
                    if (!wrapOffset) {
                        contentRoot.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        retryView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void onFinally(boolean suc) {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void initOtherView(View rootView) {
            super.initOtherView(rootView);
            contentRoot = rootView.findViewById(R.id.content_root);
            loadingView = rootView.findViewById(R.id.first_loading);
            retryView = rootView.findViewById(R.id.retry);
            // Retry always reloads from the start.
            retryView.setOnClickListener(v -> loadData(false));
        }

        @Override
        protected void initListView(Context mContext, RecyclerView recyclerView) {
            listView = recyclerView;

            final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            final ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            if (params != null) {
                // Example: a 2000-pixel-high screen gives 2000 / 5 * 3 = 1200 pixels minus 30dp;
                // this is set before the base class sets up the list.
                params.height = (dm.heightPixels / 5 * 3) - LiveCycleRecordConfigActivity.this.dp2px(30);
                recyclerView.setLayoutParams(params);
            }

            super.initListView(mContext, recyclerView);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Skips loading when the last page was short or a load is already showing,
                        // so one scroll cannot fire duplicate requests.
                        if (!hasMore || loadingView.getVisibility() == View.VISIBLE) return;

                        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        final int count = layoutManager.getItemCount();
                        if (count <= 0) return;

                        // Reaching the last row, which is the sentinel, triggers the next page.
                        if (layoutManager.findLastVisibleItemPosition() == (count - 1)) {
                            loadData(true);
                        }
                    }
                }
            });
        }

        @Override
        protected void onItemClicked(int position, LiveHistoryBean data, ViewHolder viewHolder) {
            // Sentinel rows are not selectable.
            if (data.viewType != 0) return;
            data.isSelected = !data.isSelected;
            if (data.isSelected) {
                // The contains check keeps a record from being listed twice.
                if (!selectedList.contains(data)) selectedList.add(data);
            } else {
                selectedList.remove(data);
            }
            viewHolder.getView(R.id.select).setActivated(data.isSelected);
            updateConfirmBtn();
        }

        @Override
        public void show() {
            // Each opening starts at the top of the list.
            if (listView != null) listView.scrollToPosition(0);
            super.show();
        }

        /**
         * Returns the confirmed picks in the order they were tapped, marks them hidden in the
         * picker, and empties the pending selection.
         */
        public List<LiveHistoryBean> assembleSelectedList() {
            final List<LiveHistoryBean> assembled = new ArrayList<>();

            /**
             * 确认后将选中的录播交给已选列表, 并在选择列表中隐藏
             */
            for (LiveHistoryBean bean : selectedList) {
                // Hidden records stay in the picker's data so paging offsets are unchanged; they
                // are only collapsed when bound.
                bean.hide = true;
            }
            assembled.addAll(selectedList);
            selectedList.clear();
            notifyDataSetChanged();
            updateConfirmBtn();

            return assembled;
        }

        /**
         * Clears both flags so the record shows again, unselected, in the picker.
         */
        public void unseletect(LiveHistoryBean history) {
            history.isSelected = false;
            history.hide = false;
            notifyDataSetChanged();
            updateConfirmBtn();
        }

        private void updateConfirmBtn() {
            final TextView confirmView = getConfirmView();
            // The label embeds the pending selection count, and confirm is enabled only while at
            // least one record is pending.
            confirmView.setText(LiveCycleRecordConfigActivity.this.getResources().getString(R.string.live_cycle_select_confirm, selectedList.size()));
            confirmView.setEnabled(selectedList.size() > 0);
        }

        @Override
        protected void onBindMenuItemData(ViewHolder holder, int position, LiveHistoryBean data) {
            if (data.viewType != 0) return;

            final View root = holder.getRootView();
            root.setVisibility(data.hide ? View.GONE : View.VISIBLE);
            final ViewGroup.LayoutParams rootParams = root.getLayoutParams();
            // Recycled rows may have been collapsed for a hidden record, so visible rows must
            // restore the full 124dp height.
            rootParams.height = data.hide ? 0 : LiveCycleRecordConfigActivity.this.dp2px(124);
            root.setLayoutParams(rootParams);
            if (data.hide) return;

            holder.setText(R.id.title, data.title);
            holder.setText(R.id.user, data.user);
            holder.setText(R.id.starttime, data.timestamp);
            holder.setText(R.id.total_duration, data.recordDurationWithTag);

            holder.getView(R.id.select).setActivated(data.isSelected);
        }

        @Override
        protected int _getViewType(int position, LiveHistoryBean data) {
            return data.viewType;
        }

        @Override
        protected int getMenuItemLayout(int viewType) {
            // Sentinels choose the end-of-list or load-more layout; view type 0 and any other
            // value use the record row.
            if (VIEW_TYPE_BOTTOM == viewType) return R.layout.layout_live_list_item_no_data;
            if (VIEW_TYPE_LOAD_MORE == viewType) return R.layout.layout_live_list_item_load_more;
            return R.layout.layout_dialog_item_cycle_source;
        }

        @Override
        protected int getMenuRootLayout() {
            return R.layout.layout_dialog_cycle_source;
        }
    }
}
