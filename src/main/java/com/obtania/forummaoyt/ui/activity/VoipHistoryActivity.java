/*
 * Shows the signed-in user's VoIP call history, loaded from the server once when the screen is
 * created. The loaded records are kept in the shared `historys` list, and the adapter reads that
 * list directly. Tapping a row hands that record's dialled number back to the calling activity as
 * a result and closes the screen. Swiping a row reveals a single delete button, which asks the
 * server to delete that record by its callsid and removes it from the list only if the server
 * succeeds. `initView` must run before `initData`, because the load callback attaches the adapter
 * to `mListView`.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.VoipDialModel;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipemenulistview.BaseSwipListAdapter;
import swipemenulistview.SwipeMenu;
import swipemenulistview.SwipeMenuCreator;
import swipemenulistview.SwipeMenuItem;
import swipemenulistview.SwipeMenuListView;

public class VoipHistoryActivity extends ParentActivity{
    private SwipeMenuListView mListView;
    /**
     * Filled only by the `initData` response and shrunk only by `deleteHistory`. Because the
     * adapter reads this list live, every change must be followed by `notifyDataSetChanged`.
     */
    private List<VoipDialModel> historys = new ArrayList<VoipDialModel>();
    /**
     * Stays null until the first successful history response creates it.
     */
    private MyAdapter myAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_history);
        initView();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title_center_tv)).setText("最近通话");
        mListView = (SwipeMenuListView)findViewById(R.id.listView);
        LinearLayout mtitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoipHistoryActivity.this.finish();
            }
        });
        // Each row gets a menu with exactly one item, so that item's index is 0, the only case
        // handled in `onMenuItemClick`.
        SwipeMenuCreator mCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable (Color.rgb(0xE3, 0x0A, 0x20)));
                // set item width
                deleteItem.setWidth(Util.dp2px(getApplicationContext(), 65));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(getResources().getColor(R.color.white));
                deleteItem.setTitleSize(12);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // Rows map one-to-one onto `historys`, so the clicked position indexes the list
                // directly, and the number travels back under the "tocall" extra.
                intent.putExtra("tocall",historys.get(i).getTo());
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // set creator
        mListView.setMenuCreator(mCreator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        deleteHistory(position);
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Captures the model object instead of keeping the index, so the reply removes the record that
     * was swiped even if positions shift while the request is in flight.
     */
    private void deleteHistory(final int index){
        final VoipDialModel target = historys.get(index);
        // The callsid and the cached user token are appended as query parameters to the delete
        // endpoint constant.
        MyJsonObjectRequest mJsonObjectRequest = new MyJsonObjectRequest(StringUtil.VOIP_HISTORY_DELETE + "&callsid="
                + target.getCallsid()
                + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A result of 0 means the delete succeeded; any other result shows the
                    // server's message, and the row stays. A JSON parsing failure is only printed.
                    if (response.getInt("result") == 0) {
                        historys.remove(target);
                        myAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(VoipHistoryActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or Volley failure shows a generic toast and leaves the list untouched.
                Toast.makeText(VoipHistoryActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }
        });
        // The request runs asynchronously on the shared Volley queue, and Volley delivers its
        // listeners on the main thread.
        HelperVolley.getInstance().getRequestQueue().add(mJsonObjectRequest);
    }

    /**
     * Requests the whole history with the user's token and fills `historys` from the
     * `data.calllist` array of the response.
     */
    private void initData(){
        MyJsonObjectRequest mJsonObjectRequest = new MyJsonObjectRequest(StringUtil.VOIP_HISTORY
                + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getInt("result")==0){
                        JSONObject mJSONObject = response.getJSONObject("data");
                        // If `calllist` is missing, nothing is added, but the code still falls
                        // through to the empty hint and attaches the adapter.
                        if(mJSONObject.has("calllist")){
                            JSONArray mJsonarray = mJSONObject.getJSONArray("calllist");
                            // A null array returns early, so in that case no adapter is ever
                            // attached.
                            if(mJsonarray==null){
                                return;
                            }
                            Gson gson = new Gson();
                            for(int i=0;i<mJsonarray.length();i++){
                                // Each array element is turned back into a JSON string and parsed
                                // by Gson into a `VoipDialModel`.
                                VoipDialModel model = gson.fromJson(mJsonarray.getJSONObject(i).toString(),
                                VoipDialModel.class);
                                    historys.add(model);
                            }
                        }

                        // An empty history only shows a hint; the adapter is attached anyway so
                        // the list renders empty.
                        if(historys.size()==0){
                            Toast.makeText(VoipHistoryActivity.this,"还没有通话记录",Toast.LENGTH_SHORT).show();
                        }
                        // This is the only place the adapter is created, so `deleteHistory`'s
                        // refresh depends on a successful load having reached this point.
                        myAdapter = new MyAdapter(VoipHistoryActivity.this);
                        mListView.setAdapter(myAdapter);
                    }else{
                        Toast.makeText(VoipHistoryActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VoipHistoryActivity.this,"请求失败",Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(mJsonObjectRequest);
    }

    /**
     * Renders rows straight from the outer `historys` list, so its count tracks that list with no
     * copying.
     */
    class MyAdapter extends BaseSwipListAdapter {
        LayoutInflater inflater;
        public MyAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return historys == null ? 0 : historys.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the model, so code that needs the record
            // reads `historys` directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null){
                view = inflater.inflate(R.layout.item_voip_history,null);
                // the holder attaches itself to the view as its tag
                new ViewHolder(view);
            }
            // The holder was attached as the tag when the view was inflated, so recycled views
            // reuse their cached TextViews.
            ViewHolder mViewHodler = (ViewHolder) view.getTag();
            VoipDialModel mModel = historys.get(i);
            mViewHodler.toPhone.setText(mModel.getTo());
            int duration = mModel.getCallduration();
            String durartionText= "";
            // The duration is in seconds: 0 shows the not-connected label, 45 shows "45秒", and 125
            // shows 125/60 = 2 minutes and 125%60 = 5 seconds.
            if(duration == 0){
                durartionText ="未接通";
            }else if(duration < 60){
                durartionText = "通话时长：" + duration + "秒";
            }else{
                durartionText = "通话时长：" + duration/60 + "分" + duration%60 + "秒";
            }
            mViewHodler.duration.setText(durartionText);
            // The call time is split at spaces; the first part goes to `time1` and the second to
            // `time2`, so the value must contain at least one space.
            String[] items = mModel.getCalltime().split(" ");
            mViewHodler.time1.setText(items[0]);
            mViewHodler.time2.setText(items[1]);
            return view;
        }
    }

    /**
     * Caches the row's four TextViews and stores itself as the view's tag so that `getView` can
     * retrieve it.
     */
    class ViewHolder{
        TextView toPhone;
        TextView duration;
        TextView time1;
        TextView time2;
        public ViewHolder(View v){
            toPhone = (TextView) v.findViewById(R.id.toPhone);
            duration = (TextView) v.findViewById(R.id.duration);
            time1 = (TextView) v.findViewById(R.id.time_1);
            time2 = (TextView) v.findViewById(R.id.time_2);
            v.setTag(this);
        }
    }
}
