/*
 * Shows a dialog-style screen that fetches a page of recommended group chats, lists them for
 * selection and asks the server to join the chosen ones. onCreate registers with EventBus, wires
 * the views, then calls initData. The initData response replaces the contents of qunzuList, adds
 * groups not yet in LocalApplication.groupMap and refreshes the adapter. Selections arrive as
 * BbsEvent TYPE_SELECT_GROUP posts that replace selectGroupChats, and confirm joins their gcids
 * with commas for joinGroup. Both requests carry tags so onDestroy can cancel them, and the page
 * field advances after each successful fetch so refresh asks for the next page.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐群组页面，展示群组列表
 */
public class TuiJianQunZuDialogActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(TuiJianQunZuDialogActivity.class);
    private TextView freshTv;
    private ListView qunzuLv;
    private TextView cancleTv, confirmTv;
    private LinearLayout loading;
    private ImageView ring;
    /**
     * Backing list given to the adapter; initData clears and refills this same instance rather
     * than replacing it, so the adapter keeps reading it.
     */
    private ArrayList<GroupChat> qunzuList;
    private QunZuAdapter tuiJianAdapter;
    /**
     * Groups the user has ticked; starts empty, is passed to the adapter, and is swapped for the
     * list carried by each TYPE_SELECT_GROUP event.
     */
    private ArrayList<GroupChat> selectGroupChats = new ArrayList<>();
    private RequestQueue requestQueue;
    /**
     * Next page to request, starting at 1; only a reply with result 1 increments it, so a failed
     * or unparsable fetch leaves it alone and refresh retries the same page.
     */
    private int page = 1;
    /**
     * Groups per page, sent as the pagesize query parameter.
     */
    private int pageSize = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_tuijian_qunzu);
        // Touching outside the dialog-styled window does not close it; cancel and a successful
        // join call finish.
        setFinishOnTouchOutside(false);
        // Registered before any request starts so selection events can arrive; undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        findViews();
        initViews();
        initData(page);
    }

    private void findViews() {
        freshTv = (TextView) findViewById(R.id.fresh_tv);
        qunzuLv = (ListView) findViewById(R.id.qunzu_lv);
        cancleTv = (TextView) findViewById(R.id.cancel);
        confirmTv = (TextView) findViewById(R.id.confirm);
        loading = (LinearLayout) findViewById(R.id.loading);
        ring = (ImageView) findViewById(R.id.ring);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        freshTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh fetches whatever page the field now holds, which is the next one after a
                // successful load, so repeated taps step through the recommendations.
                initData(page);
            }
        });
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the user is warned and no request is sent.
                if (selectGroupChats.size() == 0) {
                    Toast.makeText(TuiJianQunZuDialogActivity.this, "请选择加入的群组", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Builds a comma-separated id list, skipping null gcids: gcids 12 and 34 give
                // "12,34," and the substring below drops the trailing comma to give "12,34".
                String s1 = "";
                for (int i = 0; i < selectGroupChats.size(); i++) {
                    String gcid = selectGroupChats.get(i).getGcid();
                    if (gcid != null) {
                        s1 += gcid + ",";
                    }
                }
                String s2 = s1.substring(0, s1.length() - 1);
                joinGroup(s2);
            }
        });
        qunzuList = new ArrayList<GroupChat>();
        tuiJianAdapter = new QunZuAdapter(this, qunzuList, selectGroupChats, 1);
        qunzuLv.setAdapter(tuiJianAdapter);
        //设置加载动画
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.xz);
        ring.startAnimation(animation);
    }

    /**
     * Sends the gcids with the cached EC_AUTH3 token and the cached USER's ec_uid, showing the
     * loading overlay until a reply or error arrives. Result 1 toasts success and closes the
     * screen; any other result shows the server's msg. A reply without result, or one that fails
     * to parse, only hides the overlay.
     */
    private void joinGroup(String gcids) {
        loading.setVisibility(View.VISIBLE);
        String str = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString(
                "EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&gcids=" + gcids;
        StringRequest stringRequest = new MyStringObjectRequest(str, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            Toast.makeText(TuiJianQunZuDialogActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(TuiJianQunZuDialogActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
            }
        });
        // The tag lets onDestroy cancel this request, so Volley does not deliver its callbacks
        // after the activity is gone.
        stringRequest.setTag("joinGroup");
        requestQueue.add(stringRequest);
    }

    /**
     * The parameter shadows the page field: the request uses the value passed in, while the
     * response increments the field itself.
     */
    private void initData(int page) {
        loading.setVisibility(View.VISIBLE);
        //将时间保存到sp
        String time = System.currentTimeMillis() + "";
        //通过ec_uid来区分不同的用户。如果同一部手机两个不同的用户登录
        SharePreferencesUtil.getInstance().savaKeyValue("groupShowTime&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), time);
        String str = "https://api.forum.example/index.php?r=groupchat/Recommend&ec_auth3=" + LocalApplication.cache.getAsString(
                "EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&page=" + page + "&pagesize=" + pageSize;
        StringRequest stringRequest = new MyStringObjectRequest(str, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            // The counter moves on before the data is read, so a result-1 reply
                            // without a data array still advances to the next page.
                            TuiJianQunZuDialogActivity.this.page++;
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // Each successful page replaces the previous one instead of
                                // appending, so the list shows one page at a time.
                                if (qunzuList.size() != 0) {
                                    qunzuList.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    GroupChat groupChat = JsonUtil.convertJsonToObj(
                                            jsonArray.getJSONObject(i), GroupChat.class);
                                    qunzuList.add(groupChat);
                                    //存放尚未缓存的群组
                                    if (!LocalApplication.groupMap.containsKey(groupChat.getGcid())) {
                                        LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                                    }
                                }
                                // Handing selectGroupChats to the adapter again matters because
                                // the event handler may have replaced the list object the adapter
                                // was built with.
                                tuiJianAdapter.setSelectList(selectGroupChats);
                                tuiJianAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(TuiJianQunZuDialogActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
            }
        });
        stringRequest.setTag("Group");
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll("Group");
        requestQueue.cancelAll("joinGroup");
        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // this finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread. A TYPE_SELECT_GROUP event replaces the selection
     * with the event's list rather than merging, so the latest post decides what confirm joins;
     * other event types are ignored.
     */
    public void onEventMainThread(BbsEvent event) {

        switch (event.event) {
            case TYPE_SELECT_GROUP:
                selectGroupChats = event.getGroupChats();
                logger.e(selectGroupChats.size() + "");
                break;
            default:
                break;
        }
    }


}
