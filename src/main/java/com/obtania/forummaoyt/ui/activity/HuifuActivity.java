/*
 * Lists, page by page, replies other users wrote to the signed-in user, and opens the thread at a
 * tapped reply. getReplies fetches one page with the cached user's ec_uid and EC_AUTH3, parses
 * data.list into Reply rows kept in replies, and updates nowpage and totalpage; ReplyAdapter and
 * the item click read that same list. Page 1 replaces the list and any later page appends, so the
 * pull handlers only choose which page to ask for. Every request carries TAG_REPLIES so onDestroy
 * can cancel the ones still pending.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复我的 — replies other users wrote to my threads and posts, opened from the message centre
 * (XiaoXiZXActivity, which clears the unread count before).
 * <p>
 * Pages come from UtilString.HUIFUSJIEKOU ("&page&ec_uid&ec_auth3"); the reply has the same
 * shape as the user's own replies list (userInfo/postReply): data.list entries with tid, pid,
 * subject, author, message, dateline, and data.page_info.total_page. Pull down reloads page 1,
 * pull up loads the next page. Tapping a reply opens the thread at that post (NoteDescActivity
 * with TID, pid, SUBJECT).
 */
public class HuifuActivity extends ParentActivity {

    /**
     * Lets onDestroy cancel only this screen's requests on the shared Volley queue.
     */
    private static final String TAG_REPLIES = "huifuList";

    private ImageView back;
    private TextView titleTv;
    private PullToRefreshListView pullToRefresh;
    private TextView tailTv;
    private Dialog dialog;
    /**
     * Filled by getReplies and read by ReplyAdapter and the item click; final, so the adapter
     * always works on the same instance.
     */
    private final ArrayList<Reply> replies = new ArrayList<>();
    private ReplyAdapter adapter;
    /**
     * Until a page_info arrives, totalpage stays 1, so pulling up after the first page only
     * reports that there is nothing more.
     */
    private int nowpage = 1;
    private int totalpage = 1;

    /** One reply row. */
    private static class Reply {
        String tid;
        String pid;
        String subject;
        String author;
        String message;
        String dateline;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huifu);
        findViews();
        initViews();
        // Only the first load shows the dialog; later pulls rely on the list's own refresh
        // indicator, since getReplies never shows the dialog itself.
        if (!isFinishing())
            dialog.show();
        getReplies(1);
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.title);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        tailTv = (TextView) findViewById(R.id.tail);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        titleTv.setText("回复我的");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new ReplyAdapter();
        pullToRefresh.setAdapter(adapter);
        // BOTH enables the header pull (reload) and the footer pull (next page) handled below.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getReplies(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With nowpage 2 and totalpage 3 this asks for page 3; with nowpage 3 it shows the
                // toast instead.
                if (nowpage < totalpage) {
                    getReplies(nowpage + 1);
                } else {
                    Toast.makeText(HuifuActivity.this, "没有更多内容了", Toast.LENGTH_SHORT).show();
                    // The footer still has to leave its refreshing state even though nothing is
                    // loaded; the call is posted to run after this callback returns.
                    pullToRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefresh.onRefreshComplete();
                        }
                    });
                }
            }
        });
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header takes position 0
                int index = position - 1;
                // Also ignores the footer row and any position past the list.
                if (index < 0 || index >= replies.size()) {
                    return;
                }
                Reply reply = replies.get(index);
                Intent intent = new Intent(HuifuActivity.this, NoteDescActivity.class);
                intent.putExtra("TID", reply.tid);
                intent.putExtra("pid", reply.pid);
                intent.putExtra("SUBJECT", reply.subject);
                startActivity(intent);
            }
        });
    }

    /**
     * nowpage changes only after an answer has been parsed, so a failed load-more leaves it as it
     * was and the next pull asks for the same page again.
     */
    private void getReplies(final int page) {
        // Reads the cached USER object and auth value on each call, so both must be in the cache
        // before this screen opens.
        String url = UtilString.HUIFUSJIEKOU + "&page=" + page
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing())
                    dialog.dismiss();
                // Every answer, successful or not, ends the pull indicator so the list can be
                // pulled again.
                pullToRefresh.onRefreshComplete();
                try {
                    JSONObject res = new JSONObject(response);
                    // This API reports success as result "1"; optString also turns a numeric 1
                    // into "1". On failure the msg is shown only when present.
                    if (!"1".equals(res.optString("result"))) {
                        if (res.has("msg"))
                            Toast.makeText(HuifuActivity.this, res.getString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = res.optJSONObject("data");
                    // Cleared only after a successful answer, so a failed refresh keeps the rows
                    // already shown.
                    if (page == 1) {
                        replies.clear();
                    }
                    JSONArray list = data == null ? null : data.optJSONArray("list");
                    // A missing data or list leaves the loop with no rows added.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        Reply reply = new Reply();
                        reply.tid = item.optString("tid");
                        reply.pid = item.optString("pid");
                        reply.subject = item.optString("subject");
                        reply.author = item.optString("author");
                        reply.message = item.optString("message");
                        reply.dateline = item.optString("dateline");
                        replies.add(reply);
                    }
                    JSONObject pageInfo = data == null ? null : data.optJSONObject("page_info");
                    if (pageInfo != null && pageInfo.has("total_page")) {
                        // Read as text and parsed, so both "3" and 3 work; text that is not a
                        // number throws NumberFormatException, which is caught and leaves the old
                        // total.
                        totalpage = Integer.valueOf(pageInfo.getString("total_page"));
                    }
                    nowpage = page;
                    adapter.notifyDataSetChanged();
                    // With no rows at all, the tail text takes the list's place; as soon as any
                    // row exists, the list is shown again.
                    tailTv.setVisibility(replies.isEmpty() ? View.VISIBLE : View.GONE);
                    pullToRefresh.setVisibility(replies.isEmpty() ? View.GONE : View.VISIBLE);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Checked because the dialog may belong to an activity that is already finishing.
                if (!isFinishing())
                    dialog.dismiss();
                pullToRefresh.onRefreshComplete();
                Toast.makeText(HuifuActivity.this, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG_REPLIES);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also closes the dialog so it is not left attached to a destroyed activity.
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_REPLIES);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Binds each row straight from replies; convertView is reused when offered, while its child
     * views are looked up on every bind.
     */
    private class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(HuifuActivity.this).inflate(R.layout.item_huifu, parent, false);
            }
            Reply reply = replies.get(position);
            ((TextView) convertView.findViewById(R.id.author)).setText(reply.author);
            ((TextView) convertView.findViewById(R.id.time)).setText(reply.dateline);
            ((TextView) convertView.findViewById(R.id.message)).setText(
                    TextUtils.isEmpty(reply.message) ? "" : Html.fromHtml(reply.message));
            ((TextView) convertView.findViewById(R.id.subject)).setText("回复了：" + reply.subject);
            return convertView;
        }
    }
}
