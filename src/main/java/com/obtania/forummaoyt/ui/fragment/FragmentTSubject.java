/*
 * Shows a user's posted threads in a pull-to-refresh list, fetching them page by page with Volley
 * and, when the flag argument is 1, letting each row be swiped to delete its thread. onCreateView
 * reads uid and flag from the arguments, builds the views and loading dialog, then calls initData,
 * which requests page nowpage; the response listener parses the JSON into ForumDisplay items,
 * advances nowpage and stores total_page in totalpage. Pulling down resets nowpage to 1 so the
 * next response replaces the list, while pulling up either loads the next page or, past totalpage,
 * posts a delayed message that ends the refresh. The fragment and the inner TieZiAdapter hold the
 * same ArrayList, so a row the adapter removes after a delete also leaves forumDisplayList.
 * onDestroy cancels the tagged list request and dismisses any open dialogs.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTSubject extends Fragment implements IViews {

    private View view;
    private TextView tailTv;
    private PullToRefreshListView pullToRefresh;
    private ArrayList<ForumDisplay> forumDisplayList;
    private TieZiAdapter tieZiAdapter;
    private MyStringObjectRequest stringRequest;
    private ResponseMeg responseMeg;
    private String uid;
    /**
     * Starts at 1 and is incremented after every successful HTTP response, whatever its result
     * field says, so after page N loads it holds N+1; a network error leaves it unchanged so the
     * same page is retried.
     */
    private int nowpage=1;//影响每次访问的页码
    /**
     * Stays 0 until a response carries data.page_info.total_page, so a pull-up before the first
     * reply already counts as past the last page (1 > 0).
     */
    private int totalpage=0;
    private ManagerToast managerToast;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    private CustomDialog customDialog;
    private LinearLayout tiezi_layout;
    private int flag=0;//flag==0,显示用户的帖子，没有右滑删除，flag==1，显示个人帖子，有右滑删除

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_tsubject, container,false);
        initGetIntents();
        initView();
        initDataObject();
        initData();
        return view;
    }

    private void initGetIntents() {
        // Throws if the fragment was created without arguments; uid goes into every list request
        // and flag decides whether rows show delete controls.
        uid=getArguments().getString("uid");
        flag=getArguments().getInt("flag");
    }

    @Override
    public void initView() {
        tailTv=view.findViewById(R.id.tail);
        pullToRefresh=view.findViewById(R.id.pullToRefresh);
        tiezi_layout=view.findViewById(R.id.message_layout);
        forumDisplayList=new ArrayList<>();
        tieZiAdapter=new TieZiAdapter(getActivity(),forumDisplayList);
        // Mode BOTH enables pull-down and pull-up, which the listener below maps to reload from
        // page 1 and load the next page.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(tieZiAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                nowpage=1;//因为是刷新所以是从第一页开始
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                /**
                 * 判断初始在第几页，获取的总页数是几页
                 */
                if(nowpage >totalpage){
                    // The 600 ms delay lets the refresh indicator appear before handler calls
                    // onRefreshComplete.
                    handler.sendEmptyMessageDelayed(100,600);
                }else{
                    initData();
                }
            }
        });
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from the refreshable list are one ahead of forumDisplayList, so
                // position 1 maps to index 0.
                ForumDisplay forumDisplay = forumDisplayList.get(position - 1);
                Intent intent=new Intent(getActivity(),NoteDescActivity.class);
                // NoteDescActivity receives the thread id plus subject, reply and view counts as
                // strings under these extra keys.
                intent.putExtra("TID",forumDisplay.getTid());
                intent.putExtra("SUBJECT",forumDisplay.getSubject());
                intent.putExtra("REPLY",forumDisplay.getReplies());
                intent.putExtra("VIEW",forumDisplay.getViews());
                startActivity(intent);
            }
        });
        managerToast=ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());
        managerLodingDialog=ManagerLodingDialog.getInstance();
        // One loading dialog is created per fragment and reused by every list and delete request;
        // touching outside cancels it.
        dialog=managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 判断该页没有数据了
     */
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==100){
                pullToRefresh.onRefreshComplete();
                Toast.makeText(getActivity(),"没有更多帖子了",Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });
    /**
     * 初始化下拉刷新控件
     */
    private void initPullToRefresh(){
        // The first proxy covers both the header and footer layouts, so these labels are set on
        // both ends and the next proxy then overwrites the footer ones; swapping the two blocks
        // would leave the footer with the pull-down labels.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    @Override
    public void initDataObject() {
        responseMeg=new ResponseMeg();
    }

    @Override
    public void initData() {
        // The dialog is shown only while the hosting activity is still alive, since showing a
        // dialog for a finishing activity can fail.
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        initStringPequestPostThreads(nowpage,uid);//获取用户发表的帖子信息
    }

    /**
     * 获取用户发表的帖子信息
     * @param page
     * @param uid
     */
    private void initStringPequestPostThreads(int page,String uid) {
        // Reads the cached USER object and EC_AUTH3 string; both are appended to the query string,
        // so a missing USER entry makes getEc_uid throw before any request is sent.
        User user = (User) LocalApplication.cache.getAsObject("USER");
        String url="https://api.forum.example/index.php?r=userInfo/postThreads"+"&page="+page+"&uid="+uid+"&ec_uid="+user.getEc_uid()+"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3");
        stringRequest=new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Incremented before parsing, so even a result other than "1" or a JSON error
                // advances to the next page.
                nowpage++;
                pullToRefresh.onRefreshComplete();
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    if(jsonObject.has("result")){
                        responseMeg.setResult(jsonObject.getString("result"));
                        if(jsonObject.has("msg")){
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // page is the value captured when the request was built, so only a page-1
                        // response clears the list; a pull-down therefore replaces the rows while
                        // later pages append.
                        if("1".equals(responseMeg.getResult())){
                            if(1 == page){
                                forumDisplayList.clear();
                            }
                            if(jsonObject.has("data")){
                                JSONObject jsonObject1=jsonObject.getJSONObject("data");
                                if(jsonObject1.has("page_info")){
                                    JSONObject jsonObject2=jsonObject1.getJSONObject("page_info");
                                    if(jsonObject2.has("total_page")){
                                        // total_page arrives as a string and is parsed to an int;
                                        // if page_info or total_page is absent, the previous
                                        // totalpage is kept.
                                        totalpage=Integer.valueOf(jsonObject2.getString("total_page"));
                                    }
                                }
                                if(jsonObject1.has("list")){
                                    JSONArray jsonArray=jsonObject1.getJSONArray("list");
                                    for(int i=0;i<jsonArray.length();i++){
                                        // Each list entry becomes one ForumDisplay; any missing
                                        // key just leaves that field unset.
                                        JSONObject jsonObject2=jsonArray.getJSONObject(i);
                                        ForumDisplay forumDisplay=new ForumDisplay();
                                        if(jsonObject2.has("tid")){
                                            forumDisplay.setTid(jsonObject2.getString("tid"));
                                        }
                                        if(jsonObject2.has("subject")){
                                            forumDisplay.setSubject(jsonObject2.getString("subject"));
                                        }
                                        if(jsonObject2.has("views")){
                                            forumDisplay.setViews(jsonObject2.getString("views"));
                                        }
                                        if(jsonObject2.has("replies")){
                                            forumDisplay.setReplies(jsonObject2.getString("replies"));
                                        }
                                        if(jsonObject2.has("lastpost")){
                                            forumDisplay.setLastpost(jsonObject2.getString("lastpost"));
                                        }
                                        if(jsonObject2.has("highlight")){
                                            forumDisplay.setHighlight(jsonObject2.getString("highlight"));
                                        }
                                        if(jsonObject2.has("attachment")){
                                            forumDisplay.setAttachment(jsonObject2.getString("attachment"));
                                        }
                                        if(jsonObject2.has("author")){
                                            forumDisplay.setAuthor(jsonObject2.getString("author"));
                                        }
                                        if(jsonObject2.has("message")){
                                            forumDisplay.setMessage(jsonObject2.getString("message"));
                                        }
                                        // Every thread here is given display order "0" regardless
                                        // of the server data.
                                        forumDisplay.setDisplayorder("0");
                                        forumDisplayList.add(forumDisplay);
                                    }
                                    // forumDisplayList is already the adapter's list, so this
                                    // mainly triggers notifyDataSetChanged.
                                    tieZiAdapter.setData(forumDisplayList);
                                    // An empty list after parsing, or a data object with no list
                                    // key, swaps the list container for the tail text.
                                    if(forumDisplayList.size()==0){
                                        tailTv.setVisibility(View.VISIBLE);
                                        tiezi_layout.setVisibility(View.GONE);
                                    }
                                }else{
                                    tailTv.setVisibility(View.VISIBLE);
                                    tiezi_layout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors only end the loading UI and show a toast; nowpage is not advanced, so the
                // next pull-up requests the same page again.
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                pullToRefresh.onRefreshComplete();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        //标记
        stringRequest.setTag("FRAGMENTTSUBJECTSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending end-of-data message so handleMessage cannot run against a destroyed
        // fragment.
        handler.removeMessages(100);
        if(stringRequest !=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTSUBJECTSTRINGREQUEST");
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Nulling the dialog makes later show and dismiss calls skip it, because each guards
            // on dialog != null.
            dialog=null;
        }
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * 删除帖子
     * @param tid
     */
    private void delTieZi(String tid) {
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        // Uses the same cached EC_AUTH3 and USER entries as the list request, with the thread id
        // appended to DEL_POST_THREAD.
        String url= UtilString.DEL_POST_THREAD+"&tid="+tid+"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest request=new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    if(jsonObject.has("result")){
                        // Comparing through toString accepts the result either as the number 1 or
                        // the string "1".
                        if(jsonObject.get("result").toString().equals("1")){
                            Toast.makeText(getActivity(),"删除成功",Toast.LENGTH_SHORT).show();
                        }else{
                            // If the failure reply has no msg key, getString throws and the catch
                            // below shows the generic delete failure toast.
                            Toast.makeText(getActivity(),jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    managerToast.getCustomToast("删除失败，请稍后再试！").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        request.setTag("delTieZi");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
    /**
     * Swipe adapter built over the fragment's own list; generateView creates a row layout and
     * fillValues binds a ForumDisplay to it, including the delete action when flag is 1.
     */
    class TieZiAdapter extends BaseSwipeAdapter {
        private Context context;
        private ArrayList<ForumDisplay> list;
        public TieZiAdapter(Context context,ArrayList<ForumDisplay> list){
            this.context=context;
            this.list=list;
        }
        public void setData(ArrayList<ForumDisplay> forumDisplayList){
            // Replaces the adapter's reference, so after this call the adapter and the caller
            // share the passed list.
            list=forumDisplayList;
            notifyDataSetChanged();
        }
        @Override
        public int getSwipeLayoutResourceId(int position) {
            // The swipe library looks up this view id in each row to find the layout it opens and
            // closes.
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup viewGroup) {
            // Rows are inflated without a parent; the library reuses them and rebinds through
            // fillValues.
            View view=View.inflate(context,R.layout.user_tizi_item,null);
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            // Swiping is enabled on every row, but when flag is not 1 the delete views are hidden,
            // so nothing is revealed.
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
            return view;
        }

        @Override
        public void fillValues(int position, View view) {
            TextView title_tv=(TextView)view.findViewById(R.id.v_r_text);
            TextView author_tv=(TextView)view.findViewById(R.id.author_tv);
            TextView time_tv=(TextView)view.findViewById(R.id.time_tv);
            TextView views_tv=(TextView)view.findViewById(R.id.views_tv);
            TextView replies_tv=(TextView)view.findViewById(R.id.replies_tv);
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            LinearLayout trash = (LinearLayout) view.findViewById(R.id.swipe_delete);
            LinearLayout rl = (LinearLayout) view.findViewById(R.id.trash);
            TextView message_tv=(TextView)view.findViewById(R.id.message_tv);
            ForumDisplay forumDisplay=list.get(position);
            title_tv.setText(forumDisplay.getSubject());
            author_tv.setText(forumDisplay.getAuthor());
            replies_tv.setText(forumDisplay.getReplies());
            views_tv.setText(forumDisplay.getViews());
            // Html.fromHtml renders any markup contained in lastpost instead of showing the tags
            // as text.
            time_tv.setText(Html.fromHtml(forumDisplay.getLastpost()));
            // An empty message clears message_tv's text.
            if (!TextUtils.isEmpty(forumDisplay.getMessage())) {
                message_tv.setText(forumDisplay.getMessage());
            } else {
                message_tv.setText("");
            }

            // flag == 1 is the only case that shows the delete area and its click target.
            if (flag == 1) {
                rl.setVisibility(View.VISIBLE);
                trash.setVisibility(View.VISIBLE);
            } else {
                rl.setVisibility(View.GONE);
                trash.setVisibility(View.GONE);
            }

            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is stored in the fragment field so onDestroy can dismiss it if it
                    // is still open.
                    customDialog = new CustomDialog(context, R.style.DialogTheme, "确定删除该帖?", "取消", "确定");
                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            // Closing all open rows before notifying prevents a rebound row from
                            // staying swiped open.
                            closeAllItems();// 关闭所有壳子
                            notifyDataSetChanged();
                            swipeLayout.close();// 关闭当前壳子

                            if (customDialog != null && !getActivity().isFinishing()) {
                                customDialog.dismiss();
                            }
                        }
                    });
                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            // The row is removed locally right after the request is queued, before
                            // the server replies; the server result is only reported as a toast.
                            delTieZi(forumDisplay.getTid());
                            // position is the one bound when this listener was set, and since the
                            // list is shared the item also leaves forumDisplayList.
                            list.remove(position);
                            closeAllItems();// 关闭所有壳子
                            notifyDataSetChanged();
                            swipeLayout.close();// 关闭当前壳子

                            if (customDialog != null && !getActivity().isFinishing()) {
                                customDialog.dismiss();
                            }
                        }
                    });
                    if (customDialog != null && !getActivity().isFinishing()) {
                        customDialog.show();
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, so ids change whenever rows are removed.
            return i;
        }
    }
}
