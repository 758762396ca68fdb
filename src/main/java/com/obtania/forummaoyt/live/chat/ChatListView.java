/*
 * A chat message list built on a RecyclerView that stacks from the bottom and fades only its top
 * edge. It smooth-scrolls to the newest row when data is set, or when a new message arrives while
 * the last row is visible. Older history is prepended by addHistoryData together with a sentinel
 * row at index 0, whose sendStatus marks whether more history may exist. When scrolling stops with
 * that row visible and marked loading, the load-history callback receives the row after it.
 * Touches can go first to a linked view until a vertical drag that the list can follow takes over,
 * and a static flag can shut off touch handling for every instance.
 */
package com.obtania.forummaoyt.live.chat;

import android.content.Context;
import android.graphics.Outline;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChatListView extends FrameLayout {
    /**
     * View type of the sentinel row, kept apart from the ChatMessageBean message types.
     */
    private static final int TYPE_LOAD_HISTORY = -100;
    private static final int LOAD_HISTORY_LOADING = 0;
    private static final int LOAD_HISTORY_NO_MORE = 1;
    /**
     * Static, so setting it affects every ChatListView in the process.
     */
    private static boolean disableChatListTouchEvent = false;
    /**
     * One sentinel bean per list, reused across history loads. Its sendStatus holds
     * LOAD_HISTORY_LOADING or LOAD_HISTORY_NO_MORE instead of a send state, and addHistoryData
     * finds it again by identity.
     */
    private final ChatMessageBean loadHistoryBean = new ChatMessageBean(TYPE_LOAD_HISTORY);
    private RecyclerViewWithFadingEdge recyclerView;
    private Adapter mAdapter;
    private SmoothScroller mSmoothScroller;
    private LinearLayoutManager listLayoutManager;
    private OnLoadHistoryCallback mOnLoadHistoryCallback;
    private View.OnClickListener mOnClickListener;
    /**
     * Zero means not yet read; dp2px fills it on first use.
     */
    private float density = 0;

    public interface OnLoadHistoryCallback {
        void onLoadHistory(ChatMessageBean bean);
    }

    public ChatListView(Context context) {
        this(context, null);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mSmoothScroller = new SmoothScroller(context);
        final int edgeHeight = dp2px(50);
        recyclerView = new RecyclerViewWithFadingEdge(context, edgeHeight);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        listLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a list shorter than the view pinned to the bottom.
        listLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(listLayoutManager);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (needLoadHistory(newState)) {
                    loadHistory();
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerViewClickListener(context, recyclerView, new RecyclerViewClickListener.OnClickRecyclerViewListener() {
            @Override
            public void onClick(RecyclerView view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }

            @Override
            public void onLongClick(RecyclerView view) {
                // A long press is handled the same as a tap, so the view click listener gets both.
                onClick(view);
            }
        }));

        mAdapter = new Adapter();
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Turns taps and long presses anywhere on the list into whole-list callbacks that carry no
     * item position.
     */
    private static class RecyclerViewClickListener implements RecyclerView.OnItemTouchListener {
        public interface OnClickRecyclerViewListener {
            void onClick(RecyclerView view);

            void onLongClick(RecyclerView view);
        }

        private final GestureDetector mGestureDetector;
        private final OnClickRecyclerViewListener mClickListener;

        public RecyclerViewClickListener(Context context, final RecyclerView recyclerView, OnClickRecyclerViewListener listener) {
            mClickListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true makes the detector report the up event of a tap as handled, which
                // is what onInterceptTouchEvent checks for.
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                public void onLongPress(MotionEvent e) {
                    if (mClickListener != null) {
                        mClickListener.onLongClick(recyclerView);
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // On a tap the event is intercepted after the click callback, so the rows themselves
            // do not receive that up event. Other events pass through untouched.
            if (mClickListener != null && mGestureDetector.onTouchEvent(e)) {
                mClickListener.onClick(rv);
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Shares one vertical gesture between the list and a linked view. Events go to the linked view
     * and are hidden from the list until the finger moves past touch slop in a direction the list
     * can scroll. The linked view then gets a cancel, and the list takes the rest of the gesture.
     */
    private static class NestedScroll {
        private final RecyclerView recyclerView;
        private final int touchSlop;
        private View linkView = null;
        private float y = 0;
        private boolean dispatchRecyclerView = false;

        public NestedScroll(RecyclerView list) {
            recyclerView = list;
            touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        }

        public void setLinkView(View linkView) {
            this.linkView = linkView;
        }

        public boolean onTouchEvent(MotionEvent event) {
            if (linkView == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new gesture: remembers the start y and hands the down event to the
                    // linked view.
                    y = event.getY();
                    dispatchRecyclerView = false;
                    linkView.dispatchTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dispatchRecyclerView) {
                        return false;
                    }

                    float deltaY = event.getY() - y;
                    // A positive delta is a downward drag, which the list follows only if it can
                    // scroll up toward older rows. The else-if handles the upward case toward
                    // newer rows, and a move within slop, or in a direction the list cannot
                    // scroll, stays with the linked view.
                    if (deltaY > touchSlop && recyclerView.canScrollVertically(-1)) {
                        dispatchRecyclerView = true;
                        // The same event object is sent to the linked view as a cancel, then
                        // rewritten to a down and returned as unhandled, so RecyclerView's own
                        // dispatch sees it as the start of its gesture.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        linkView.dispatchTouchEvent(event);
                        event.setAction(MotionEvent.ACTION_DOWN);
                        return false;
                    } else if (deltaY < -touchSlop && recyclerView.canScrollVertically(1)) {
                        dispatchRecyclerView = true;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        linkView.dispatchTouchEvent(event);
                        event.setAction(MotionEvent.ACTION_DOWN);
                        return false;
                    } else {
                        dispatchRecyclerView = false;
                        linkView.dispatchTouchEvent(event);
                        break;
                    }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    y = 0;
                    // If the list owned the gesture, the up or cancel goes only to the list, to
                    // end its scroll.
                    if (dispatchRecyclerView) {
                        dispatchRecyclerView = false;
                        return false;
                    }
                    linkView.dispatchTouchEvent(event);
                    break;

                default:
                    linkView.dispatchTouchEvent(event);
                    break;
            }
            // True means the linked view took the event, and the list's own dispatch is skipped.
            return true;
        }
    }

    private static class RecyclerViewWithFadingEdge extends RecyclerView {
        private final NestedScroll mNestedScroll;

        public RecyclerViewWithFadingEdge(Context context, int fadingEdge) {
            super(context);

            setVerticalFadingEdgeEnabled(true);
            setFadingEdgeLength(fadingEdge);
            mNestedScroll = new NestedScroll(this);
        }

        public void setNestedScrollLinkView(View linkView) {
            mNestedScroll.setLinkView(linkView);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false drops the event for both the list and its linked view while the
            // static flag is set.
            if (disableChatListTouchEvent) {
                return false;
            }

            if (mNestedScroll.onTouchEvent(event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * A top strength of 1 and a bottom strength of 0 fade only the top edge, over the length
         * given to the constructor.
         */
        @Override
        protected float getTopFadingEdgeStrength() {
            return 1.0f;
        }

        @Override
        protected float getBottomFadingEdgeStrength() {
            return 0.0f;
        }
    }

    private class Adapter extends BaseRecyclerAdapter<ChatMessageBean, List<ChatMessageBean>> {
        @Override
        protected List<ChatMessageBean> getList() {
            // Returns a new empty ArrayList on each call.
            return new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // Rounding is set once when the holder is made, not on each bind: the receive layout's
            // country icon is clipped to a rectangle with 7dp corners.
            if (ChatMessageBean.TYPE_USER_MSG_RECEIVE == viewType) {
                ImageView imageView = holder.getImageView(R.id.country_icon);
                if (imageView != null) {
                    imageView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(7));
                        }
                    });
                    imageView.setClipToOutline(true);
                }
            }
            return holder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int pos, ChatMessageBean item) {
            // The view type is the bean's msgType, so the sentinel's TYPE_LOAD_HISTORY reaches the
            // first branch.
            int viewType = getViewType(pos, item);
            if (TYPE_LOAD_HISTORY == viewType) {
                // For the sentinel, sendStatus picks between the loading text and the
                // no-more-history text.
                holder.setText(R.id.msg, item.sendStatus == LOAD_HISTORY_LOADING ? R.string.str_live_load_history : R.string.str_live_no_history);
                return;
            }

            if (ChatMessageBean.TYPE_SYS_MSG == viewType) {
                holder.setText(R.id.msg, item.message);
                return;
            }

            if (ChatMessageBean.TYPE_USER_MSG_SEND == viewType) {
                holder.setText(R.id.msg, optSendMsg(item));
                boolean isAssistant = IMDataProtocol.isRoleAssistant(item.senderRole);
                holder.setText(R.id.host_tag, isAssistant ? R.string.live_role_assistant : R.string.live_role_host);
                // An assistant shows its own name; any other sender role is shown as "Me:".
                holder.setText(R.id.host_name, isAssistant ? item.senderName + ":" : "Me:");
                holder.getView(R.id.send_status).setVisibility(ChatMessageBean.MESSAGE_STATUS_SENDING == item.sendStatus ? View.VISIBLE : View.GONE);
                holder.getView(R.id.send_error).setVisibility(ChatMessageBean.MESSAGE_STATUS_ERROR == item.sendStatus ? View.VISIBLE : View.GONE);
                return;
            }

            if (ChatMessageBean.TYPE_USER_MSG_RECEIVE == viewType) {
                holder.setText(R.id.msg, concatNameAndMsg(item));
                holder.setText(R.id.country_code, item.userCountryCode);
                updateCountryIcon(holder.getImageView(R.id.country_icon), item);
            }
        }

        private void updateCountryIcon(ImageView imageView, ChatMessageBean item) {
            // The resolved icon resource id is cached on the bean, with 0 meaning not yet
            // resolved. A code that converts to 0 is therefore looked up again on each bind.
            if (0 == item.userCountryIcon) {
                item.userCountryIcon = IMDataProtocol.convertCountryCode(item.userCountryCode);
            }
            imageView.setImageResource(item.userCountryIcon);
        }

        /**
         * The result is cached on the bean, so it is built once per bean, and a later change to
         * senderName or message is not shown. The width of the placeholder depends on the locale
         * only for an assistant.
         */
        private CharSequence optSendMsg(ChatMessageBean item) {
            if (item.nameAndMsgHolder != null) {
                return item.nameAndMsgHolder;
            }

            String tag;
            boolean isAssistant = IMDataProtocol.isRoleAssistant(item.senderRole);
            if (isAssistant) {
                // 作为 "助理:" 所占据的宽度，根据语言区分：目前仅区分中英
                tag = ActivityRouter.isZH(getContext()) ? "WWWLL" + item.senderName : "WWWWWLL" + item.senderName;
            } else {
                // 作为自己所占据的宽度
                tag = "WWWWLLL";
            }

            // 占位文字使用透明色，不显示
            SpannableString ss1 = new SpannableString(tag + item.message);
            // 0xFFFFFF has zero alpha, so the placeholder is invisible but still takes up width
            // beside the tag and name views.
            ForegroundColorSpan span = new ForegroundColorSpan(0xFFFFFF);
            ss1.setSpan(span, 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            item.nameAndMsgHolder = ss1;
            return ss1;
        }

        private CharSequence concatNameAndMsg(ChatMessageBean item) {
            if (item.nameAndMsgHolder != null) {
                return item.nameAndMsgHolder;
            }

            // The sender name, a colon and two spaces are colored 0xFFFFE9BA, and the message
            // keeps the layout's text color. The result is cached on the bean, the same way as in
            // optSendMsg.
            String name = item.senderName + ":  ";
            SpannableString ss1 = new SpannableString(name + item.message);
            ForegroundColorSpan span = new ForegroundColorSpan(0xFFFFE9BA);
            ss1.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.nameAndMsgHolder = ss1;
            return ss1;
        }

        @Override
        protected int getViewType(int position, ChatMessageBean item) {
            return item.msgType;
        }

        @Override
        protected int getLayoutId(int viewType) {
            // Any type not listed, including TYPE_USER_MSG_SEND and TYPE_USER_MSG_RESPONSE, uses
            // the send layout.
            switch (viewType) {
                case TYPE_LOAD_HISTORY:
                    return R.layout.layout_list_item_live_chat_load_history;

                case ChatMessageBean.TYPE_SYS_MSG:
                    return R.layout.layout_list_item_live_chat_msg_sys;

                case ChatMessageBean.TYPE_USER_MSG_RECEIVE:
                    return R.layout.layout_list_item_live_chat_msg_receive;
            }
            return R.layout.layout_list_item_live_chat_msg_send;
        }
    }

    private static class SmoothScroller extends LinearSmoothScroller {
        public SmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Places the target row at the top of the viewport when the scroll reaches it.
            return LinearSmoothScroller.SNAP_TO_START;
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // A fixed 500, regardless of the distance dx.
            return 500;
        }
    }

    public void setData(List<ChatMessageBean> data) {
        // Replaces the adapter data, redraws every row and then smooth-scrolls to the last row.
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
        smoothScrollToBottom();
    }

    /**
     * The data list must be mutable, because the sentinel is added to it before it is placed above
     * the current rows.
     */
    public void addHistoryData(List<ChatMessageBean> data) {
        int firstEnableViewPosition = 0;

        final List<ChatMessageBean> adapterDataList = mAdapter.getData();
        // The old sentinel is removed only when it sits at index 0. It is then re-added at the new
        // top below.
        if (adapterDataList.size() > 0 && loadHistoryBean == adapterDataList.get(firstEnableViewPosition)) {
            adapterDataList.remove(loadHistoryBean);
        }

        if (data.size() > 0) {
            // A batch of 10 or more is taken to mean more history may exist, so the sentinel stays
            // in the loading state; fewer marks the end. Example: 10 rows give LOADING, and 9 give
            // NO_MORE.
            loadHistoryBean.sendStatus = data.size() >= 10 ? LOAD_HISTORY_LOADING : LOAD_HISTORY_NO_MORE;
            data.add(0, loadHistoryBean);
        } else {
            loadHistoryBean.sendStatus = LOAD_HISTORY_NO_MORE;
            // When no history is returned, the list gets only the sentinel, marked no-more.
            data.add(loadHistoryBean);
        }

        if (adapterDataList.size() > 0) {
            adapterDataList.addAll(firstEnableViewPosition, data);
            mAdapter.notifyDataSetChanged();

            // Keeps the reading position, since index data.size() is the row that was first before
            // the insert. Example: 10 history rows plus the sentinel make 11 items, so the old
            // first row at index 11 is placed 36dp below the top.
            listLayoutManager.scrollToPositionWithOffset(data.size(), dp2px(36));
        } else {
            setData(data);
        }
    }

    public void addData(ChatMessageBean bean) {
        if (bean == null) return;

        // Checked before the add, because afterwards the last visible row is no longer the last
        // row. Only a user already at the bottom is carried to the new message.
        boolean autoScrollBottom = needAutoScrollToBottom();
        mAdapter.addData(bean);
        mAdapter.notifyDataSetChanged();
        if (autoScrollBottom) {
            smoothScrollToBottom();
        }
    }

    public void clear() {
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();
    }

    public List<ChatMessageBean> getDataList() {
        return mAdapter.getData();
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void updateMessage(boolean success, String mSerNum) {
        if (mSerNum == null || mSerNum.length() <= 0) {
            return;
        }

        final List<ChatMessageBean> list = mAdapter.getData();
        // Searches from the newest row backward and updates only the first bean whose sendSerNum
        // matches.
        for (int i = list.size() - 1; i >= 0; i--) {
            ChatMessageBean bean = list.get(i);
            if (bean.sendSerNum != null && bean.sendSerNum.equals(mSerNum)) {
                bean.sendStatus = success ? ChatMessageBean.MESSAGE_STATUS_OK : ChatMessageBean.MESSAGE_STATUS_ERROR;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private boolean needAutoScrollToBottom() {
        // On an empty list both sides are -1 (RecyclerView.NO_POSITION, and a count of 0 minus 1),
        // so this returns true.
        int lastVisiblePosition = listLayoutManager.findLastVisibleItemPosition();
        if (lastVisiblePosition == mAdapter.getItemCount() - 1) {
            return true;
        }
        return false;
    }

    private void smoothScrollToBottom() {
        int itemCount = mAdapter.getItemCount();
        if (itemCount > 0) {
            mSmoothScroller.setTargetPosition(itemCount - 1);
            listLayoutManager.startSmoothScroll(mSmoothScroller);
        }
    }

    private boolean needLoadHistory(int newState) {
        // History is requested only when scrolling has stopped, the sentinel is in the loading
        // state and row 0 is on screen.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && loadHistoryBean.sendStatus == LOAD_HISTORY_LOADING) {
            return listLayoutManager.findFirstVisibleItemPosition() == 0;
        }
        return false;
    }

    public void setOnLoadHistoryCallback(OnLoadHistoryCallback callback) {
        mOnLoadHistoryCallback = callback;
    }

    public void setOnViewClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Index 1 is the row just after the sentinel, which is the oldest loaded message, passed as
     * the anchor to load before. With one row or fewer, nothing is requested. A callback must be
     * set before the list can be scrolled to its top.
     */
    private void loadHistory() {
        if (mAdapter.getItemCount() > 1) {
            mOnLoadHistoryCallback.onLoadHistory(mAdapter.getDataAt(1));
        }
    }

    /**
     * Rounds to the nearest pixel. Example: at density 3, 50dp gives 150.5, which is cast to 150.
     */
    protected int dp2px(int dp) {
        if (0 == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (density * dp + 0.5f);
    }

    /**
     * Sets the view that receives touches before the list does, as handled by NestedScroll.
     */
    public void setLinkScrollView(View nestedScrollLink) {
        recyclerView.setNestedScrollLinkView(nestedScrollLink);
    }

    /**
     * Applies to all ChatListView instances at once.
     */
    public static void setDisableChatListTouchEvent(boolean disable) {
        disableChatListTouchEvent = disable;
    }
}
