/*
 * Shows the details of one red envelope, sent or received, loaded from the server by its id.
 * onCreate reads the id, the group flag and the direction ("type") from the launching intent and
 * binds the views and the two header buttons. It then queues one Volley GET. The callback of that
 * request fills the header, picks the title text from group flag, direction and receive count, and
 * feeds the "list" array of receivers into the inner adapter. The two count fields are written
 * only inside that callback, so their values exist only once the response has been parsed.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ReceiveHongbao;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.ImageLoaderUtil;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到的红包和发出去的红包详情
 */
public class HongBaoDetailActivity extends ParentActivity {
    /**
     * Total number of envelopes in the packet; stays 0 when the response has no
     * "red_envelope_num".
     */
    private int redenvelopeNum;    //总的红包个数
    private int receiveNum;    //已领取红包个数
    /**
     * Value 1 means the current user sent the envelope; any other value, including the default 0
     * when the intent has no "type", is treated as received.
     */
    private int ismySend;    //我的发出，收到
    /**
     * Envelope id from the intent, appended as the last query parameter of the request.
     */
    private String id;
    /**
     * Selects the group title wording; false by default, which gives the one-to-one branch.
     */
    private boolean isGroup = false;
    private TextView closeTv;
    private TextView recordTv;    //返回到领取记录史
    private ImageView picIv;    //头像
    private TextView sendNameTv;    //发送人名字
    private TextView descriptionTv;    //红包留言
    private TextView dateLineTv;    //日期
    private TextView titleTv;    //红包个数
    private ListView hongbaoLv;
    private List<ReceiveHongbao> receiveHongbaoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_hongbao);
        // Intent data must be read before initData, because the id goes into the URL and the flags
        // are read in the callback; findViews must run before the views are touched.
        getIntentData();
        findViews();
        initViews();
        initData();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        isGroup = intent.getBooleanExtra("isGroup", false);
        ismySend = intent.getIntExtra("type", 0);
    }

    private void findViews() {
        closeTv = (TextView) findViewById(R.id.close_tv);
        recordTv = (TextView) findViewById(R.id.record_tv);
        picIv = (ImageView) findViewById(R.id.pic_iv);
        sendNameTv = (TextView) findViewById(R.id.name_tv);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        dateLineTv = (TextView) findViewById(R.id.date_line_tv);
        titleTv = (TextView) findViewById(R.id.list_title);
        hongbaoLv = (ListView) findViewById(R.id.hongbao_lv);
    }

    private void initViews() {
        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the record list with no extras; this screen stays on the back stack
                // underneath.
                Intent intent = new Intent(HongBaoDetailActivity.this, HongBaoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // A fresh list is made before the request; the adapter later wraps this same instance.
        receiveHongbaoList = new ArrayList<>();

        // The URL needs a logged-in user cached under "USER" and a token cached under "EC_AUTH3";
        // both are added as query parameters ahead of the id.
        String uri = UtilString.GET_SEND_REDENVELOPE_INFO + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&id=" + id;
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws JSONException when "result" is absent, which lands in the
                    // catch below; 1 means success, and any other value shows the server's "msg".
                    int result = jsonObject.getInt("result");
                    if (1 == result) {
                        if (jsonObject.has("data")) {
                            JSONObject jsondata = jsonObject.getJSONObject("data");
                            // All display work, including the receiver list further down, is
                            // nested under "re", so a response without it leaves the screen with
                            // its layout defaults.
                            if (jsondata.has("re")) {
                                JSONObject jsonobj = jsondata.getJSONObject("re");
                                if (jsonobj.has("content")) {
                                    descriptionTv.setText(jsonobj.getString("content"));    //留言
                                }
                                if (jsonobj.has("sender_name")) {
                                    sendNameTv.setText(jsonobj.getString("sender_name"));
                                }
                                if (jsonobj.has("sender_avatar")) {
                                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                                            .showImageForEmptyUri(R.mipmap.ic_launcher)	//设置图片Uri为空或是错误的时候显示的图片
                                            .cacheInMemory(true)	//设置缓存到内存
                                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                                            .displayer(new RoundedBitmapDisplayer(20))	//设置成圆角弧度显示
                                            .build();
                                    ImageLoaderUtil.getInstance().displayFromInternetCorner(jsonobj.getString("sender_avatar"), picIv, options); //头像
                                }
                                // Absent keys leave the counts at their earlier value, 0 at first,
                                // and the title then shows 0.
                                if (jsonobj.has("red_envelope_num")) {
                                    redenvelopeNum = jsonobj.getInt("red_envelope_num");
                                }
                                if (jsonobj.has("receive_num")) {
                                    receiveNum = jsonobj.getInt("receive_num");
                                }
                                if (jsonobj.has("expiry_day")) {
                                    // get(...).toString() accepts either a number or a string; a
                                    // value of 3 yields "询盘红包已入账，剩余有效期3天", and an empty string
                                    // leaves the date line untouched.
                                    String nowTime = jsonobj.get("expiry_day").toString();
                                    if (!TextUtils.isEmpty(nowTime)) {
                                        dateLineTv.setText("询盘红包已入账，剩余有效期" + nowTime + "天");
                                    }
                                }
                                // Example: group, receiveNum 2, redenvelopeNum 5, sent by me gives
                                // "领取2/5个，24小时未领取将退回"; as a receiver it gives "领取2/5个".
                                if (isGroup) {
                                    //群红包
                                    if (1 == ismySend) {
                                        //我发出去的
                                        titleTv.setText("领取" + receiveNum + "/" + redenvelopeNum + "个，24小时未领取将退回");
                                    } else {
                                        //我收到的
                                        titleTv.setText("领取" + receiveNum + "/" + redenvelopeNum + "个");
                                    }
                                    hongbaoLv.setVisibility(View.VISIBLE);
                                    dateLineTv.setVisibility(View.VISIBLE);
                                } else {
                                    // In a one-to-one envelope a receive count of 0 means it is
                                    // still unclaimed, so the receiver list is hidden.
                                    if (0 == receiveNum) {
                                        //单聊红包
                                        if (1 == ismySend) {
                                            titleTv.setText("询盘红包等待对方领取，24小时未领取将退回");
                                        } else {
                                            titleTv.setText("询盘红包等待对方领取");
                                        }
                                        hongbaoLv.setVisibility(View.GONE);
                                    } else {
                                        // Once claimed, the sender's view hides the expiry line
                                        // while the receiver's view shows it.
                                        if (1 == ismySend) {
                                            titleTv.setText("领取了你的询盘红包，24小时未领取将退回");
                                            dateLineTv.setVisibility(View.GONE);
                                        } else {
                                            titleTv.setText("你领取了询盘红包");
                                            dateLineTv.setVisibility(View.VISIBLE);
                                        }
                                        hongbaoLv.setVisibility(View.VISIBLE);
                                    }
                                }
                                //领取人的信息
                                if (jsondata.has("list")) {
                                    JSONArray jsonArray = jsondata.getJSONArray("list");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject TransferRecord = jsonArray.getJSONObject(i);
                                        // Each element is mapped field by field into a
                                        // ReceiveHongbao; the adapter is set once after the loop,
                                        // so the list is complete before the ListView reads it.
                                        ReceiveHongbao receiveHongbao = JsonUtil.convertJsonToObj(TransferRecord, ReceiveHongbao.class);
                                        receiveHongbaoList.add(receiveHongbao);
                                    }
                                    hongbaoLv.setAdapter(new ReceiveHongBaoAdapter(receiveHongbaoList));
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HongBaoDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged; fields set before the failure stay on
                    // screen.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure produces the same generic network toast, with no retry.
                Toast.makeText(HongBaoDetailActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        // Volley delivers both listeners on the main thread, which is why the callbacks can touch
        // views directly.
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    /**
     * Read-only adapter over the receiver list; the item id is just the position.
     */
    private class ReceiveHongBaoAdapter extends BaseAdapter {
        private List<ReceiveHongbao> receiveHongbaoList;

        public ReceiveHongBaoAdapter(List<ReceiveHongbao> receiveHongbaoList) {
            this.receiveHongbaoList = receiveHongbaoList;
        }

        @Override
        public int getCount() {
            return receiveHongbaoList.size();
        }

        @Override
        public Object getItem(int i) {
            return receiveHongbaoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when no old view is passed in, and its
            // holder rides in the view tag.
            if (view == null) {
                view = LayoutInflater.from(HongBaoDetailActivity.this).inflate(R.layout.item_receive_hongbao, null);
                holder = new ViewHolder();
                holder.pic = view.findViewById(R.id.pic_iv);
                holder.name = view.findViewById(R.id.name_tv);
                holder.time = view.findViewById(R.id.receive_time_tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ReceiveHongbao receiveHongbao = receiveHongbaoList.get(i);
            // Same rounded-corner avatar options as the header, rebuilt for every row bind.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.ic_launcher)	//设置图片Uri为空或是错误的时候显示的图片
                    .cacheInMemory(true)	//设置缓存到内存
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new RoundedBitmapDisplayer(20))	//设置成圆角弧度显示
                    .build();
            ImageLoaderUtil.getInstance().displayFromInternetCorner(receiveHongbao.getReceive_avatar(), holder.pic, options); //头像
            holder.name.setText(receiveHongbao.getReceive_name());

            // The timestamp is formatted as "yyyy-MM-dd HH:mm:ss" and then split. Splitting on the
            // space gives the date and time parts, and splitting the date on "-" puts the month at
            // index 1 and the day at index 2, so the text reads "MM月dd日 HH:mm:ss".
            String sT = HelperDate.timeStamp2Date(receiveHongbao.getReceive_time(), "yyyy-MM-dd HH:mm:ss");
            String time = sT.split(" ")[1];
            String month = sT.split(" ")[0].split("-")[1];
            String day = sT.split(" ")[0].split("-")[2];
            holder.time.setText(month + "月" + day + "日 " + time);    //12月23日 21:05:00

            return view;
        }

        class ViewHolder {
            SimpleDraweeView pic;    //头像
            TextView name;
            TextView time;
        }
    }
}
