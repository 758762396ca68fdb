/*
 * Shows the notices of one notice category. The chosen category and the full category list arrive
 * as serializable extras. onCreate sets the title from the category and then asks the server,
 * through Volley, for that category's notices using the cached token. A result of 0 stores the
 * parsed list in mNoticeList and attaches a new adapter over it; any other result shows the
 * server's message. Tapping a row finds the category whose type matches the notice's own type,
 * sets that category's name as the notice title and opens NoticeInfoActivity with the notice.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeListResponse;
import com.obtania.forummaoyt.bean.NoticeModel;
import com.obtania.forummaoyt.bean.NoticeTypeModel;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息中心  消息列表
 */
public class NoticeListActivity extends ParentActivity implements AdapterView.OnItemClickListener {

    /**
     * Category being listed. Its name becomes the screen title and its type goes into the request
     * query. initView dereferences it, so the "type" extra must be present.
     */
    private NoticeTypeModel myType;

    /**
     * All categories, passed through from the previous screen. Used only to turn a notice's type
     * into a category name on click. It may be null, and the lookup guards for that.
     */
    private ArrayList<NoticeTypeModel> typeList;

    private ListView mListView;
    /**
     * Stays null until the first successful response. While it is null the adapter reports zero
     * rows, so no row can be clicked before it is filled.
     */
    private List<NoticeModel> mNoticeList;
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticelist_layout);

        myType = (NoticeTypeModel) getIntent().getExtras().getSerializable("type");

        // Unchecked cast of the serialized list. A null extra leaves typeList null rather than
        // failing here.
        typeList = (ArrayList<NoticeTypeModel>) getIntent().getExtras().getSerializable("typelist");

        // initView assigns mListView, which the response callback set up in initData later uses to
        // attach the adapter.
        initView();
        initData();
    }

    private void initView() {

        ((TextView) (findViewById(R.id.title_center_tv))).setText(myType.getName());

        mListView = (ListView) findViewById(R.id.noticelist_listview);
        mListView.setOnItemClickListener(this);

        findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {

        // NOTICE_LIST_URL is extended with "&type=" and "&token=", so it must already hold a query
        // string. For example, category type 2 appends "&type=2&token=" followed by the value
        // cached under USERTOKEN.
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.NOTICE_LIST_URL + "&type=" + myType.getType() + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Here 0 means success. Any other value shows the server's "message" text as a
                    // toast.
                    if (response.getInt("result") == 0) {

                        // The "data" field is read as a string and converted by JsonUtil into
                        // NoticeListResponse, whose message list holds the notices.
                        NoticeListResponse noticeListResponse = JsonUtil.convertJsonToObj(response.getString("data"), NoticeListResponse.class);
                        // A missing list is turned into an exception. It then lands in the catch
                        // below and shows the parse-failure toast instead of an empty screen.
                        if (noticeListResponse.getMessage() == null) {
                            throw new IllegalStateException("notice list missing");
                        }
                        mNoticeList = noticeListResponse.getMessage();

                        // A fresh adapter is set on every successful response rather than
                        // notifying an existing one. It reads mNoticeList directly.
                        mListView.setAdapter(new MyAdapter());
                    } else {
                        Toast.makeText(NoticeListActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure in the block ends here with one fixed toast: a missing key, a
                    // failed conversion or the null list above.
                    Toast.makeText(NoticeListActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // The tag lets the request be found in the shared queue by name, for example to cancel it.
        request.setTag("queryNoticeList");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows exist only after mNoticeList was filled, so the position indexes straight into it.
        NoticeModel noticeModel = mNoticeList.get(position);

        int type = noticeModel.getType();
        String title = null;

        // Linear scan where the first category with an equal type wins. For example, a notice of
        // type 1 with categories of types 0, 1 and 2 gets the second category's name. If nothing
        // matches, or typeList is null, the title is set to null.
        if (typeList != null) {
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getType() == type) {
                    title = typeList.get(i).getName();
                    break;
                }
            }
        }
        // Changes the model object held in mNoticeList itself before it is put into the intent.
        noticeModel.setTitle(title);

        Intent intent = new Intent(NoticeListActivity.this, NoticeInfoActivity.class);
        intent.putExtra("model", noticeModel);
        startActivity(intent);
    }

    /**
     * Reads mNoticeList on every call, so it reflects whatever list was stored when it was
     * attached. Each row shows the notice subject and publish time.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mNoticeList == null) {
                return 0;
            }
            return mNoticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNoticeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Standard holder reuse: a new row is inflated only when no recycled view is given,
            // and its TextViews are cached in the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.noticetlist_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.noticelist_item_name);
                holder.time = (TextView) convertView.findViewById(R.id.noticelist_item_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NoticeModel item = mNoticeList.get(position);
            holder.name.setText(item.getSubject());
            holder.time.setText(item.getPubtime());
            return convertView;
        }
    }

    /**
     * Holds a row's two TextViews so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView name;
        TextView time;
    }
}
