/*
 * Shows a paged list of history records fetched from a server, filtered by email, selected
 * countries and attachment state. initView binds the views and initListener wires the filter
 * panels and the list; onCreate then calls initData, which loads the first page, replaces the list
 * contents and rebuilds the country grid from the same response. Pulling up calls initDatamore,
 * which appends the next page; the shared url field acts as a token so that a response whose URL
 * has since been replaced is dropped. Filter state lives in mail, countryarrya, fujian and
 * listforselect, and every filter change resets page to 1 before reloading.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ContryModel;
import com.obtania.forummaoyt.bean.LishiLogModle;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LishiAdapter;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the history screen: two drop-down filter panels (attachment and more), a pull-up-to-load
 * list, and a country grid whose choices become part of the request URL.
 */
public class LishiActivity extends ParentActivity {
    View back;
    TextView gengduo, textView, caigouhinttv, nomessage, enquirymoreclearText;
    View fujianview, youfujian, meifuji, quanbu;
    ImageView image1, image2, image3, imageup2, iamgeup, imageview;
    TextView text1, text2, text3;
    LishiAdapter adapter;
    LinearLayout yixianghintlayout, onlinemarketingselecterattachmentlayout, onlinemarketingselectermorelayout,
            onlinemarketingtitleview, enquirymorelistlayout, enquryselectlayout;
    TextView onlinemarketingselecterattachmenttext;
    Button enquirymoreconfirmBtn;
    EditText enquiryedittext;
    GridView enquirymorelist;
    Grideadapter grideadapter;
    RelativeLayout activitylishi;
    PullToRefreshListView listView;
    ListView enquirystatuslist, enquiryattachmentlist;
    /**
     * Last request URL built by initData or initDatamore. initDatamore compares it with the URL it
     * captured, so any newer request makes an older paging response stale.
     */
    String url;
    /**
     * page is the last page requested, starting at 1. fujian is the attachment filter: 1 means
     * with attachments, 0 means without, and -1 (the default) means all, matching the three option
     * views.
     */
    int page = 1, fujian = -1;
    /**
     * mail is stored as entered and URL-encoded when sent. countryarrya is either "" or a
     * complete "&countrycode=[...]"
     * fragment.
     */
    String mail = "", countryarrya = "";
    /**
     * Countries from the latest response, mapping display name to numeric id. It is replaced, not
     * cleared, each time a response carries country_infos, and the grid adapter is pointed at the
     * new list.
     */
    ArrayList<ContryModel> coutrylist = new ArrayList<>();
    /**
     * Names of the countries picked in the grid. They are stored by name, not id, so a pick
     * survives the country list being rebuilt; a name missing from the new list simply yields no
     * id on confirm.
     */
    ArrayList<String> listforselect = new ArrayList<>();
    SwipeRefreshLayout idswipely;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lishi);
        // Views must be bound before initListener attaches handlers to them and before the
        // adapters are set below.
        initView();
        initListener();
        //设置默认状态
        adapter = new LishiAdapter(LishiActivity.this, new ArrayList<LishiLogModle>());
        listView.setAdapter(adapter);
        grideadapter = new Grideadapter(LishiActivity.this, coutrylist);
        enquirymorelist.setAdapter(grideadapter);
        // First load uses the default filters: no email, no countries, and fujian -1, so the URL
        // carries hasattachment=-1.
        initData(page);
    }

    /**
     * Loads the first page and replaces the list contents. The URL carries no page parameter. Each
     * filter handler calls this after setting page to 1, so it resets paging as well as the data.
     */
    private void initData(final int page) {
        String urlmoreparam = "";
        // The email is URL-encoded here. countryarrya is already a complete fragment and is
        // appended as is.
        if (mail.length() > 0) {
            urlmoreparam += "&email=" + Uri.encode(mail);
        }
        if (countryarrya.length() > 0) {
            urlmoreparam += countryarrya;
        }

        // Only 0, 1 and -1 add a hasattachment parameter; any other value adds nothing. The
        // handlers in this class only ever assign these three values, so the parameter is present
        // on every request.
        if (0 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        } else if (1 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        } else if (-1 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        }
        // Assigning the shared url field here also makes any in-flight initDatamore response
        // stale, so a filter change while a page is loading discards that page.
        url = StringUtil.LISHI_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) +
                urlmoreparam;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int result = response.getInt("result");
                            // The server signals success with result 0. For any other value its
                            // msg text is shown instead; a missing msg throws JSONException, which
                            // is caught and only logged.
                            if (result == 0) {
                                // The refresh indicator is closed only on success here. On a
                                // non-zero result or an error it is left alone, since this load is
                                // not started by a pull.
                                if (listView.isRefreshing()) {
                                    listView.onRefreshComplete();
                                }
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("webimlist")) {
                                    JSONArray webimlist = data.getJSONArray("webimlist");
                                    ArrayList<LishiLogModle> userInfoLogs = new ArrayList<>();
                                    for (int i = 0; i < webimlist.length(); i++) {
                                        JSONObject jsonObject = webimlist.getJSONObject(i);
                                        // Each array entry is re-serialised and parsed by Gson
                                        // into a LishiLogModle; fields the model lacks are
                                        // ignored. An empty array leaves the list empty.
                                        LishiLogModle userInfoLog = new Gson().fromJson(jsonObject.toString(), LishiLogModle.class);
                                        userInfoLogs.add(userInfoLog);
                                    }
                                    // The new page replaces the adapter's list rather than adding
                                    // to it, which is what makes this the first-page load.
                                    adapter.setLishiLogModles(userInfoLogs);
                                    adapter.notifyDataSetChanged();
                                }
                                // The same response also supplies the selectable countries as a
                                // JSON object mapping name to id, for example {"A":"12"}, which
                                // becomes name A with id 12. Iteration follows the JSONObject key
                                // order.
                                if (data.has("country_infos")) {
                                    JSONObject contry_infos = data.getJSONObject("country_infos");
                                    Iterator<String> keys = contry_infos.keys();
                                    coutrylist = new ArrayList<ContryModel>();
                                    while (keys.hasNext()) {
                                        ContryModel contryModel = new ContryModel();
                                        String key = keys.next();
                                        String value = contry_infos.getString(key);
                                        contryModel.setContryName(key);
                                        // Integer.valueOf throws NumberFormatException if the
                                        // value is not an integer string. The JSONException
                                        // handler below does not catch that exception.
                                        contryModel.setContryId(Integer.valueOf(value));
                                        coutrylist.add(contryModel);
                                    }
                                    grideadapter.setList(coutrylist);
                                    grideadapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(LishiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first-page request empties the list, so rows from the old filter are
                // not left on screen under the new one.
                adapter.setLishiLogModles(new ArrayList<LishiLogModle>());
                adapter.notifyDataSetChanged();
                Toast.makeText(LishiActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void initView() {
        imageup2 = findViewById(R.id.imageup2);
        iamgeup = findViewById(R.id.imageup);
        gengduo = findViewById(R.id.gengduo);
        textView = findViewById(R.id.title_center_tv);
        textView.setText("历史记录");
        fujianview = findViewById(R.id.fujianbuj);
        youfujian = findViewById(R.id.youfuj);
        meifuji = findViewById(R.id.meifuji);
        quanbu = findViewById(R.id.quanbufj);
        image1 = findViewById(R.id.image1);
        text1 = findViewById(R.id.text1);
        image2 = findViewById(R.id.image2);
        text2 = findViewById(R.id.text2);
        image3 = findViewById(R.id.image3);
        text3 = findViewById(R.id.text3);
        caigouhinttv = findViewById(R.id.caigou_hint_tv);
        yixianghintlayout = findViewById(R.id.yixiang_hint_layout);
        onlinemarketingselecterattachmenttext = findViewById(R.id.onlinemarketing_selecter_attachment_text);
        onlinemarketingselecterattachmentlayout = findViewById(R.id.onlinemarketing_selecter_attachment_layout);
        onlinemarketingselectermorelayout = findViewById(R.id.onlinemarketing_selecter_more_layout);
        onlinemarketingtitleview = findViewById(R.id.onlinemarketing_titleview);
        imageview = findViewById(R.id.imageview);
        nomessage = findViewById(R.id.nomessage);
        enquirystatuslist = findViewById(R.id.enquiry_status_list);
        enquiryattachmentlist = findViewById(R.id.enquiry_attachment_list);
        enquiryedittext = findViewById(R.id.enquiry_edittext);
        enquirymorelist = findViewById(R.id.enquiry_more_list);
        enquirymoreclearText = findViewById(R.id.enquiry_more_clearText);
        enquirymoreconfirmBtn = findViewById(R.id.enquiry_more_confirmBtn);
        enquirymorelistlayout = findViewById(R.id.enquiry_more_list_layout);
        enquryselectlayout = findViewById(R.id.enqury_select_layout);
        listView = (PullToRefreshListView) findViewById(R.id.my_list);
        // Only pulling from the bottom is enabled, so onPullUpToRefresh is the sole refresh
        // callback that fires and it drives paging.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        activitylishi = (RelativeLayout) findViewById(R.id.activity_lishi);
        back = findViewById(R.id.back_iv);
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Toggles the more panel (email and country filters). Opening it first closes the
        // attachment panel, so at most one panel is open, and the arrow and background icons
        // follow the panel state.
        onlinemarketingselectermorelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fujianview.getVisibility() == View.VISIBLE) {
                    fujianview.setVisibility(View.GONE);
                    onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_none);
                    iamgeup.setImageResource(R.drawable.selecter_open);
                }
                if (enquryselectlayout.getVisibility() == View.GONE) {
                    enquryselectlayout.setVisibility(View.VISIBLE);
                    onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_pre);
                    imageup2.setImageResource(R.drawable.selecter_close);
                } else {
                    onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
                    enquryselectlayout.setVisibility(View.GONE);
                    imageup2.setImageResource(R.drawable.selecter_open);
                }

            }
        });

        // Tapping a country toggles its name in listforselect. The grid is redrawn so getView can
        // recolour the tile. Nothing is sent until confirm is pressed.
        enquirymorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listforselect.contains(grideadapter.getList().get(position).getContryName())) {
                    //如果包含就删除
                    listforselect.remove(grideadapter.getList().get(position).getContryName());
                } else {
                    listforselect.add(grideadapter.getList().get(position).getContryName());
                }
                grideadapter.notifyDataSetChanged();
            }
        });
        //清空事件
        enquirymoreclearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail = "";
                countryarrya = "";
                enquiryedittext.setText("");
                listforselect.clear();
                grideadapter.notifyDataSetChanged();
            }
        });
        //确认事件
        enquirymoreconfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is taken exactly as typed and encoded later in initData. Whitespace
                // alone still counts as a non-empty filter.
                mail = enquiryedittext.getText().toString();
                if (listforselect.size() > 0) {
                    // Turns the selected names into their ids in coutrylist order. For example, if
                    // picks map to ids 3 and 7, the fragment becomes "&countrycode=[3,7]" in JSON
                    // array form, not URL-encoded.
                    JSONArray phones = new JSONArray();
                    for (ContryModel contryModel : coutrylist) {

                        if (listforselect.contains(contryModel.getContryName())) {
                            phones.put(contryModel.getContryId());
                        }
                    }
                    countryarrya = "&countrycode=" + phones.toString();
                } else {
                    countryarrya = "";
                }
                // The more label is highlighted while any email or country filter is active, and
                // greyed when none is.
                if (listforselect.size() > 0 || !mail.isEmpty()) {
                    gengduo.setTextColor(getResources().getColor(R.color.mainlinecolor));
                } else {
                    gengduo.setTextColor(getResources().getColor(R.color.hintcolor));
                }
                // A new filter restarts paging at 1, so the next pull-up asks for page 2 of the
                // filtered results.
                page = 1;
                initData(page);
                enquryselectlayout.setVisibility(View.GONE);
                onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
                imageup2.setImageResource(R.drawable.selecter_open);
            }
        });
        // The first pull-up asks for page 2, because page 1 came from initData without a page
        // parameter.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is raised before the request. initDatamore's error handler lowers it again,
                // so a failed load is retried on the next pull.
                page++;
                initDatamore(page);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one because the pull-to-refresh list puts a header row before the
                // data, so tapped position 1 is record index 0.
                String id1 = adapter.getLishiLogModles().get(position - 1).getId();
                Intent intent = new Intent(LishiActivity.this, LishiDiatelActivity.class);
                intent.putExtra("id", id1);
                startActivity(intent);
            }
        });

        // Toggles the attachment panel and closes the more panel first, mirroring the more-panel
        // handler so both panels are never open together.
        onlinemarketingselecterattachmentlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enquryselectlayout.getVisibility() == View.VISIBLE) {
                    enquryselectlayout.setVisibility(View.GONE);
                    onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
                    imageup2.setImageResource(R.drawable.selecter_open);
                }
                if (fujianview.getVisibility() == View.VISIBLE) {
                    //设置不可见
                    fujianview.setVisibility(View.GONE);
                    iamgeup.setImageResource(R.drawable.selecter_open);
                    onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_none);
                } else {
                    fujianview.setVisibility(View.VISIBLE);
                    onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_pre);
                    iamgeup.setImageResource(R.drawable.selecter_close);
                }
            }
        });
        // Each of the three attachment options highlights its own icon and text, greys the other
        // two, closes the panel, sets the label text, then reloads from page 1 with the matching
        // fujian value. Here the value is 1.
        youfujian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image1.setImageResource(R.drawable.have_annex_formal);
                text1.setTextColor(getResources().getColor(R.color.mainlinecolor));
                image2.setImageResource(R.drawable.no_annex_normal);
                text2.setTextColor(getResources().getColor(R.color.hintcolor));
                image3.setImageResource(R.drawable.status_all_nomal);
                text3.setTextColor(getResources().getColor(R.color.hintcolor));
                fujianview.setVisibility(View.GONE);
                iamgeup.setImageResource(R.drawable.selecter_open);
                onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.mainlinecolor));
                onlinemarketingselecterattachmenttext.setText("有附件");
                page = 1;
                fujian = 1;
                initData(page);

            }
        });
        // Same pattern as above, choosing 0 (without attachments).
        meifuji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image1.setImageResource(R.drawable.have_annex_normal);
                text1.setTextColor(getResources().getColor(R.color.hintcolor));
                image2.setImageResource(R.drawable.no_annex_formal);
                text2.setTextColor(getResources().getColor(R.color.mainlinecolor));
                image3.setImageResource(R.drawable.status_all_nomal);
                text3.setTextColor(getResources().getColor(R.color.hintcolor));
                onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.mainlinecolor));
                onlinemarketingselecterattachmenttext.setText("无附件");
                fujianview.setVisibility(View.GONE);
                iamgeup.setImageResource(R.drawable.selecter_open);
                page = 1;
                fujian = 0;
                initData(page);
            }
        });
        // Same pattern for -1 (all records). The label goes back to its hint colour because no
        // attachment filter is active.
        quanbu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image1.setImageResource(R.drawable.have_annex_normal);
                text1.setTextColor(getResources().getColor(R.color.hintcolor));
                image2.setImageResource(R.drawable.no_annex_normal);
                text2.setTextColor(getResources().getColor(R.color.hintcolor));
                image3.setImageResource(R.drawable.status_all_prel);
                text3.setTextColor(getResources().getColor(R.color.mainlinecolor));
                fujianview.setVisibility(View.GONE);
                iamgeup.setImageResource(R.drawable.selecter_open);
                onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.hintcolor));
                onlinemarketingselecterattachmenttext.setText("附件");
                page = 1;
                fujian = -1;
                initData(page);
            }
        });

    }

    /**
     * Loads the page passed in, using the current filters, and appends it to the list. It repeats
     * initData's filter string and adds a page parameter.
     */
    private void initDatamore(final int page) {
        String urlmoreparam = "";
        if (mail.length() > 0) {
            urlmoreparam += "&email=" + Uri.encode(mail);
        }
        if (countryarrya.length() > 0) {
            urlmoreparam += countryarrya;
        }

        if (0 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        } else if (1 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        } else if (-1 == fujian) {
            urlmoreparam += "&hasattachment=" + fujian;
        }
        url = StringUtil.LISHI_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) +
                urlmoreparam + "&page=" + page;
        // The captured URL is final so both callbacks can compare it with the shared url field and
        // tell whether a newer request has been built since this one.
        final String requestUrl = url;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int result = response.getInt("result");
                            // The refresh indicator is closed before the result is checked, so a
                            // pull always ends, even when the server reports a non-zero result.
                            if (listView.isRefreshing()) {
                                listView.onRefreshComplete();
                            }
                            if (result == 0) {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("webimlist")) {
                                    JSONArray webimlist = data.getJSONArray("webimlist");
                                    ArrayList<LishiLogModle> userInfoLogs = new ArrayList<>();
                                    for (int i = 0; i < webimlist.length(); i++) {
                                        JSONObject jsonObject = webimlist.getJSONObject(i);
                                        LishiLogModle userInfoLog = new Gson().fromJson(jsonObject.toString(), LishiLogModle.class);
                                        userInfoLogs.add(userInfoLog);
                                    }
                                    // If url changed after this request was sent, the whole
                                    // response is dropped, including its country list. For
                                    // example, if a filter change runs initData while page 3 is in
                                    // flight, page 3's rows are never appended to the new results.
                                    if (!requestUrl.equals(url)) {
                                        return;
                                    }
                                    // New rows are added to the list the adapter already holds,
                                    // then handed back to it, so the earlier pages stay in place.
                                    ArrayList<LishiLogModle> lishiLogModles = adapter.getLishiLogModles();
                                    lishiLogModles.addAll(userInfoLogs);
                                    adapter.setLishiLogModles(lishiLogModles);
                                    adapter.notifyDataSetChanged();
                                }
                                if (data.has("country_infos")) {
                                    JSONObject contry_infos = data.getJSONObject("country_infos");
                                    Iterator<String> keys = contry_infos.keys();
                                    coutrylist = new ArrayList<ContryModel>();
                                    while (keys.hasNext()) {
                                        ContryModel contryModel = new ContryModel();
                                        String key = keys.next();
                                        String value = contry_infos.getString(key);
                                        contryModel.setContryName(key);
                                        contryModel.setContryId(Integer.valueOf(value));
                                        coutrylist.add(contryModel);
                                    }
                                    grideadapter.setList(coutrylist);
                                    grideadapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(LishiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The indicator is closed on failure too, or the list would stay in its loading
                // state.
                if (listView.isRefreshing()) {
                    listView.onRefreshComplete();
                }
                // The page counter is rolled back only if no newer request has been built. For
                // example, if a pull to page 2 fails, page returns to 1 and the next pull retries
                // page 2. If a filter change has already reset page to 1, it is left alone.
                if (requestUrl.equals(url)) {
                    LishiActivity.this.page = page - 1;
                }
                Toast.makeText(LishiActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Inner class rather than static, because getView reads the activity's listforselect and
     * resources to mark the selected countries.
     */
    class Grideadapter extends BaseAdapter {
        Context context;
        ArrayList<ContryModel> list;

        public ArrayList<ContryModel> getList() {
            return list;
        }

        /**
         * Only swaps the reference. The caller must call notifyDataSetChanged afterwards, as both
         * response handlers do.
         */
        public void setList(ArrayList<ContryModel> list) {
            this.list = list;
        }

        public Grideadapter(Context context, ArrayList<ContryModel> list) {
            this.context = context;
            this.list = list;

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the grid item handler uses position, not id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated only when no recycled one is given. Its holder is stored in
            // the tag so later reuse skips the lookup.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.select_onlinecontry_item, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ContryModel string = list.get(position);
            viewHolder.selectstatusname.setText(string.getContryName());
            // Selection is decided by name membership in listforselect. A recycled view is always
            // fully restyled in both branches, so it never keeps the previous tile's colours.
            if (listforselect.contains(string.getContryName())) {
                viewHolder.selectstatusname.setTextColor(getResources().getColor(R.color.chartgreencolor));
                viewHolder.selectstatusname.setBackgroundResource(R.drawable.buttomgreenborder);
            } else {
                viewHolder.selectstatusname.setTextColor(getResources().getColor(R.color.hintcolor));
                viewHolder.selectstatusname.setBackgroundResource(R.drawable.layoutborder_round);
            }


            return convertView;
        }

        /**
         * Holds the tile's text view so getView does not repeat findViewById for every recycled
         * row.
         */
        public class ViewHolder {

            public final View root;
            public final TextView selectstatusname;

            public ViewHolder(View root) {
                selectstatusname = root.findViewById(R.id.select_status_name);

                this.root = root;
            }

        }

    }
}
