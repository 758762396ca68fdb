/*
 * Shows the user's pictures in a pull-to-refresh grid, filtered by a group picked in a spinner and
 * by a quote status picked with two checkboxes, and lets the user select pictures to delete them
 * or move them to another group. Every listing request carries the cached token plus the current
 * groupid and status fields. Its response is spread into parallel lists (display URI, large URI,
 * id, isused flag, raw JSON) that the inner grid adapter reads by position. The map field records
 * checked grid positions, and its keys become comma-joined picture ids for the delete request or
 * for GroupActivity. The shared checkboxOnOff flag switches the grid between browsing, where a tap
 * opens a detail screen, and selecting, where a tap toggles the tile's checkbox.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片中心页面
 */
public class PictrueActivity extends ParentActivity {
    /**
     * Bar shown instead of originalbar while picking pictures to delete; grouplayout below plays
     * the same role for regrouping.
     */
    private LinearLayout deletelayout;
    private LinearLayout grouplayout;
    /**
     * Normal toolbar, hidden when either selection bar is shown and restored by the back handler.
     */
    private LinearLayout originalbar;
    private PullToRefreshGridView mGridView;
    private GridViewAdapter gridViewAdapter;
    private CheckBox checkboxquote;
    private CheckBox checkboxquoteyes;
    /**
     * Checked grid positions mapped to true. An unchecked tile is removed rather than stored as
     * false, so size() is the selection count. The TreeMap keeps keys ascending, which the delete
     * response relies on when it reverses them to remove from the highest index down.
     */
    private TreeMap<Integer, Boolean> map = new TreeMap<>();
    /**
     * Key view of map taken when delete is confirmed. Because clearing map empties this view too,
     * the delete response copies it out before the selection is cleared.
     */
    private Set<Integer> set;
    //删除
    private Button delete;
    //取消
    private Button cancel;
    //确认删除
    private Button hidedelete;
    //分组
    private Button group;
    //取消调整分组
    private Button groupcancel;
    //完成调整分组
    private Button groupconfirm;
    /**
     * Display image URIs from picurl_d, one per picture; its size is the adapter's item count.
     */
    private ArrayList<Uri> listd = new ArrayList<>();
    /**
     * Picture ids as strings, indexed like listd; checked positions are mapped through it to build
     * request id lists.
     */
    private ArrayList<String> listid = new ArrayList<>();
    /**
     * Large image URIs from picurl_l, passed to the detail screen when a tile is tapped in
     * browsing mode.
     */
    private ArrayList<Uri> listl = new ArrayList<>();
    /**
     * isused values as strings, read per tile to decide whether the used label shows. All five
     * lists share one index only while every picture object carries all four keys, since each
     * append is guarded separately.
     */
    private ArrayList<String> listisused = new ArrayList<>();
    //图片分组信息
    private ArrayList<JSONObject> grouplist = new ArrayList<>();
    //图片信息
    private ArrayList<JSONObject> picturelist = new ArrayList<>();
    /**
     * Group ids in spinner order, without the leading ungrouped entry, so spinner position p maps
     * to index p - 1. It is null until the first listing response with picture_centers arrives,
     * and the spinner listener does nothing before then.
     */
    private ArrayList<String> idarraylist;
    /**
     * Visibility applied to every tile's checkbox: GONE while browsing, VISIBLE in delete or group
     * selection mode. It also decides what a tile tap does.
     */
    private int checkboxOnOff = View.GONE;
    /**
     * Listing page number. Every full reload resets it to 1 and pull-up increments it, with the
     * increment undone if that request fails. Example: at page 2 a pull-up asks for page 3, and a
     * network error sets it back to 2.
     */
    private int page = 1;
    /**
     * Comma-joined ids of the pictures chosen for deletion, filled when delete is pressed and read
     * later when the confirmation's submit runs.
     */
    private String idsarray;
    /**
     * Group filter sent as pcid; "0" selects ungrouped pictures and matches the spinner's first
     * entry.
     */
    private String groupid = "0";
    /**
     * Quote filter sent as status: "-1" when neither checkbox is checked, "0" with checkboxquote,
     * "1" with checkboxquoteyes.
     */
    private String status = "-1";
    private RequestQueue requestQueue;
    private Spinner spinner;
    private TextView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictrue);
        //创建请求队列
        requestQueue = Volley.newRequestQueue(this);

        navigation = (TextView) findViewById(R.id.navigation);

        spinner = (Spinner) findViewById(R.id.spinner);

        // Starts in browsing mode, so tiles hide their checkboxes and open the detail screen on
        // tap.
        checkboxOnOff = View.GONE;

        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode, back leaves selection instead of closing the screen.
                // checkboxOnOff is set to GONE before the cancel clicks, so the adapter refresh
                // that those clicks trigger already hides every checkbox. Both cancel buttons are
                // clicked because either selection bar may be the one showing.
                if (checkboxOnOff == View.VISIBLE) {
                    checkboxOnOff = View.GONE;
                    cancel.performClick();
                    groupcancel.performClick();
                    originalbar.setVisibility(View.VISIBLE);
                    deletelayout.setVisibility(View.GONE);
                    grouplayout.setVisibility(View.GONE);

                } else
                    finish();
            }
        });

        final LinearLayout quoteyes = (LinearLayout) findViewById(R.id.quoteyes);
        final LinearLayout quote = (LinearLayout) findViewById(R.id.quote);
        checkboxquote = (CheckBox) findViewById(R.id.checkboxquote);
        checkboxquoteyes = (CheckBox) findViewById(R.id.checkboxquoteyes);

        // Tapping anywhere on the row toggles its checkbox, and the checkbox's own change listener
        // then reloads the list.
        quoteyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkboxquoteyes.isChecked())
                    checkboxquoteyes.setChecked(false);
                else
                    checkboxquoteyes.setChecked(true);
            }
        });

        // Same row toggle for the other quote checkbox.
        quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkboxquote.isChecked())
                    checkboxquote.setChecked(false);
                else
                    checkboxquote.setChecked(true);
            }
        });

        mGridView = (PullToRefreshGridView) findViewById(R.id.gridview);
        // BOTH enables pull-down to reload from page 1 and pull-up to append the next page.
        mGridView.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        gridViewAdapter = new GridViewAdapter();
        mGridView.setAdapter(gridViewAdapter);
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                //pcid 为 0 表示未分组图片
                page = 1;
                // Each request shows its own loading dialog, which is dismissed in both the
                // success and error callbacks; tapping outside also closes it.
                final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The first page is requested without a page parameter, using the cached token,
                // the current group and the current status.
                MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        // A response without data leaves the current lists and grid untouched.
                        if (response.has("data")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("pictures")) {
                                    // optJSONArray returns null when pictures is not an array,
                                    // such as a JSON null. The loop's null check then leaves the
                                    // just-cleared lists empty instead of throwing.
                                    JSONArray pictures = data.optJSONArray("pictures");
                                    //刷新就要清除旧的数据
                                    listd.clear();
                                    listl.clear();
                                    listid.clear();
                                    listisused.clear();
                                    picturelist.clear();
                                    // Each picture object is kept whole in picturelist, and its
                                    // fields are appended to the parallel lists in the same order.
                                    for (int i = 0; pictures != null && i < pictures.length(); i++) {
                                        JSONObject pictureobj = pictures.getJSONObject(i);
                                        //picturelist是图片信息列表
                                        picturelist.add(pictureobj);
                                        if (pictureobj.has("picurl_d"))
                                            listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                        if (pictureobj.has("picurl_l"))
                                            listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                        if (pictureobj.has("id"))
                                            listid.add(pictureobj.get("id").toString());
                                        if (pictureobj.has("isused"))
                                            listisused.add(pictureobj.get("isused").toString());
                                    }
                                }
                                // Runs even when data has no pictures, redrawing the grid with the
                                // unchanged lists.
                                gridViewAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
                //执行刷新滚动条
                new FinishRefresh().execute();
                // Queued after FinishRefresh has started, so the indicator's fixed delay runs
                // independently of the network round trip.
                requestQueue.add(myJsonObjectRequest);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                // Advances to the next page before requesting it; the error callback steps back so
                // a retry asks for the same page.
                page++;
                final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Adds the page parameter. Nothing is cleared, so the response appends to the
                // existing lists and earlier pictures keep their positions and any checked state
                // in map.
                MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status + "&page=" + page, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.has("data")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("pictures")) {
                                    // getJSONArray throws when pictures is not an array. The catch
                                    // below then leaves the lists unchanged and skips the adapter
                                    // refresh.
                                    JSONArray pictures = data.getJSONArray("pictures");
                                    for (int i = 0; i < pictures.length(); i++) {
                                        JSONObject pictureobj = pictures.getJSONObject(i);
                                        picturelist.add(pictureobj);
                                        if (pictureobj.has("picurl_d"))
                                            listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                        if (pictureobj.has("picurl_l"))
                                            listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                        if (pictureobj.has("id"))
                                            listid.add(pictureobj.get("id").toString());
                                        if (pictureobj.has("isused"))
                                            listisused.add(pictureobj.get("isused").toString());
                                    }
                                }
                                gridViewAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        // Undoes the increment so the next pull-up requests the page that failed.
                        page--;
                        Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
                //执行刷新滚动条
                new FinishRefresh().execute();
                requestQueue.add(myJsonObjectRequest);
            }
        });

        // Initial load. The lists start empty and are filled by appending, and the same response
        // also supplies the groups for the spinner.
        final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        //获取所有图片信息
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // A pictures value of JSON null reads back as the string "null" here.
                        // Skipping it avoids a getJSONArray exception that would jump to the outer
                        // catch and also skip the group handling below.
                        if (data.has("pictures") && !"null".equals(data.getString("pictures"))) {
                            JSONArray pictures = data.getJSONArray("pictures");
                            for (int i = 0; i < pictures.length(); i++) {
                                JSONObject pictureobj = pictures.getJSONObject(i);
                                picturelist.add(pictureobj);
                                if (pictureobj.has("picurl_d"))
                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                if (pictureobj.has("picurl_l"))
                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                if (pictureobj.has("id"))
                                    listid.add(pictureobj.get("id").toString());
                                if (pictureobj.has("isused"))
                                    listisused.add(pictureobj.get("isused").toString());
                            }
                            // The refresh sits inside the pictures branch, so a response with no
                            // pictures leaves the grid as it was.
                            gridViewAdapter.notifyDataSetChanged();
                        }
                        // picture_centers lists the groups. They fill grouplist, which the
                        // detail-screen tap later scans to turn a pcid into a group name.
                        if (data.has("picture_centers")) {
                            JSONArray picturetype = data.getJSONArray("picture_centers");
                            for (int i = 0; i < picturetype.length(); i++) {
                                JSONObject pictureobj = picturetype.getJSONObject(i);
                                grouplist.add(pictureobj);
                            }
                            // The raw group array is also kept in the application cache under
                            // PICTRUECENTER.
                            LocalApplication.cache.put("PICTRUECENTER", picturetype);
                            //spinner 文字描述数据源
                            ArrayList<String> strarraylist = new ArrayList<>();
                            // Position 0 is the fixed ungrouped entry, so each group lands one
                            // spinner position after its index in grouplist and idarraylist.
                            strarraylist.add(0, "未分组图片");
                            //spinner 图片ID的数据源
                            idarraylist = new ArrayList<>();
                            // Names and ids are appended in the same pass so that spinner position
                            // p corresponds to index p - 1 in idarraylist and grouplist.
                            for (int i = 0; i < grouplist.size(); i++) {
                                try {
                                    strarraylist.add(grouplist.get(i).get("name").toString());
                                    idarraylist.add(grouplist.get(i).get("id").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(PictrueActivity.this, R.layout.spinner_one_line, strarraylist);
                            adapter.setDropDownViewResource(R.layout.spinner_item);
                            // idarraylist was assigned above, before the adapter is attached, so
                            // selection events that the spinner reports from now on pass the
                            // listener's null check.
                            spinner.setSelection(0);
                            spinner.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(myJsonObjectRequest);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                //根据spinner选中的位置，从idarraylist取出分组id
                if (idarraylist != null) {
                    String id;
                    // Position 0 means ungrouped, with id "0"; any other position p reads group p
                    // - 1. Example: with groups A and B, choosing position 2 sets pcid to B's id
                    // and shows B's name in the navigation text.
                    if (position == 0) {
                        navigation.setText("图片中心/" + "未分组图片");
                        id = "0";
                    } else {
                        id = idarraylist.get(position - 1);
                        try {
                            String navstr = "图片中心/" + grouplist.get(position - 1).getString("name");
                            navigation.setText(navstr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The chosen group replaces the filter and paging restarts at 1, while the
                    // status filter is kept.
                    groupid = id;
                    page = 1;
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // No page parameter, as with pull-down, so the first page of the new group is
                    // fetched.
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.has("data")) {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("pictures")) {
                                        // Lists are cleared before the JSON-null check, so a group
                                        // with no pictures shows an empty grid rather than the
                                        // previous group's pictures.
                                        listd.clear();
                                        listl.clear();
                                        listid.clear();
                                        listisused.clear();
                                        picturelist.clear();
                                        if (!"null".equals(data.getString("pictures"))) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject pictureobj = pictures.getJSONObject(i);
                                                picturelist.add(pictureobj);
                                                if (pictureobj.has("picurl_d"))
                                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                                if (pictureobj.has("picurl_l"))
                                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                                if (pictureobj.has("id"))
                                                    listid.add(pictureobj.get("id").toString());
                                                if (pictureobj.has("isused"))
                                                    listisused.add(pictureobj.get("isused").toString());
                                            }
                                        }
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        originalbar = (LinearLayout) findViewById(R.id.originalbar);
        deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
        grouplayout = (LinearLayout) findViewById(R.id.grouplayout);

        checkboxquote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // At most one of the two quote checkboxes stays checked: checking one unchecks the
                // other, and the list reloads with the new status.
                if (b) {
                    // Unchecking the other box fires its listener with false. That listener's else
                    // branch finds this box already checked and sends nothing, so only this
                    // branch's request with status "0" goes out.
                    checkboxquoteyes.setChecked(false);
                    status = "0";
                    page = 1;
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // Same request and replace-on-response handling as the spinner listener, now
                    // with status "0".
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.has("data")) {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("pictures")) {
                                        listd.clear();
                                        listl.clear();
                                        listid.clear();
                                        listisused.clear();
                                        picturelist.clear();
                                        if (!"null".equals(data.getString("pictures"))) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject pictureobj = pictures.getJSONObject(i);
                                                picturelist.add(pictureobj);
                                                if (pictureobj.has("picurl_d"))
                                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                                if (pictureobj.has("picurl_l"))
                                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                                if (pictureobj.has("id"))
                                                    listid.add(pictureobj.get("id").toString());
                                                if (pictureobj.has("isused"))
                                                    listisused.add(pictureobj.get("isused").toString());
                                            }
                                        }
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                } else if (!checkboxquoteyes.isChecked()) {
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    page = 1;
                    status = "-1";
                    // Reloads page 1 of the current group with status "-1", replacing the lists as
                    // the other reloads do.
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.has("data")) {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("pictures")) {
                                        listd.clear();
                                        listl.clear();
                                        listid.clear();
                                        listisused.clear();
                                        picturelist.clear();
                                        if (!"null".equals(data.getString("pictures"))) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject pictureobj = pictures.getJSONObject(i);
                                                picturelist.add(pictureobj);
                                                if (pictureobj.has("picurl_d"))
                                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                                if (pictureobj.has("picurl_l"))
                                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                                if (pictureobj.has("id"))
                                                    listid.add(pictureobj.get("id").toString());
                                                if (pictureobj.has("isused"))
                                                    listisused.add(pictureobj.get("isused").toString());
                                            }
                                        }
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }
        });

        checkboxquoteyes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the checkboxquote listener, with status "1" when checked.
                if (b) {
                    // As in the other listener, the cascade this triggers sends no second request
                    // because this box is already checked.
                    checkboxquote.setChecked(false);
                    page = 1;
                    status = "1";
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // Same replace-on-response request, now with status "1".
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.has("data")) {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("pictures")) {
                                        listd.clear();
                                        listl.clear();
                                        listid.clear();
                                        listisused.clear();
                                        picturelist.clear();
                                        if (!"null".equals(data.getString("pictures"))) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject pictureobj = pictures.getJSONObject(i);
                                                picturelist.add(pictureobj);
                                                if (pictureobj.has("picurl_d"))
                                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                                if (pictureobj.has("picurl_l"))
                                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                                if (pictureobj.has("id"))
                                                    listid.add(pictureobj.get("id").toString());
                                                if (pictureobj.has("isused"))
                                                    listisused.add(pictureobj.get("isused").toString());
                                            }
                                        }
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                } else if (!checkboxquote.isChecked()) {
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    page = 1;
                    status = "-1";
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/picturelist&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.has("data")) {
                                try {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("pictures")) {
                                        listd.clear();
                                        listl.clear();
                                        listid.clear();
                                        listisused.clear();
                                        picturelist.clear();
                                        if (!"null".equals(data.getString("pictures"))) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject pictureobj = pictures.getJSONObject(i);
                                                picturelist.add(pictureobj);
                                                if (pictureobj.has("picurl_d"))
                                                    listd.add(Uri.parse(pictureobj.get("picurl_d").toString()));
                                                if (pictureobj.has("picurl_l"))
                                                    listl.add(Uri.parse(pictureobj.get("picurl_l").toString()));
                                                if (pictureobj.has("id"))
                                                    listid.add(pictureobj.get("id").toString());
                                                if (pictureobj.has("isused"))
                                                    listisused.add(pictureobj.get("isused").toString());
                                            }
                                        }
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }
        });

        //分组点击
        group = (Button) findViewById(R.id.group);
        // Switches the grid into selection mode and redraws it, so every tile shows its checkbox
        // and a tap toggles selection. The grouping bar replaces the normal toolbar.
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkboxOnOff = View.VISIBLE;
                gridViewAdapter.notifyDataSetChanged();
                originalbar.setVisibility(View.GONE);
                grouplayout.setVisibility(View.VISIBLE);
                // Highlights the active mode button and greys the other one.
                group.setTextColor(getResources().getColor(R.color.mainlinecolor));
                delete.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        //删除点击
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same switch into selection mode as the group button, but showing the delete bar.
                checkboxOnOff = View.VISIBLE;
                gridViewAdapter.notifyDataSetChanged();
                originalbar.setVisibility(View.GONE);
                deletelayout.setVisibility(View.VISIBLE);
                delete.setTextColor(getResources().getColor(R.color.mainlinecolor));
                group.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        //取消删除
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the selection and redraws every tile unchecked. checkboxOnOff is left
                // unchanged, so the grid stays in selection mode until back is pressed.
                map.clear();
                gridViewAdapter.notifyDataSetChanged();
                mGridView.setMode(PullToRefreshBase.Mode.BOTH);
                cancel.setTextColor(getResources().getColor(R.color.mainlinecolor));
                hidedelete.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        //确认删除
        hidedelete = (Button) findViewById(R.id.hidedelete);
        hidedelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidedelete.setTextColor(getResources().getColor(R.color.mainlinecolor));
                cancel.setTextColor(getResources().getColor(R.color.textgray));
                // With an empty selection a notice is shown instead of a confirmation.
                if (map.size() != 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    set = map.keySet();
                    // Ascending keys from the TreeMap are mapped to picture ids and joined with a
                    // leading comma, which substring(1) then drops. Example: positions {0, 3} with
                    // ids 12 and 40 give "12,40".
                    for (int i : set) {
                        stringBuilder.append(",").append(listid.get(i));
                    }
                    idsarray = stringBuilder.toString().substring(1);
                    // The loading dialog is shown before the confirmation. It is dismissed only by
                    // close, cancel, a successful response, or a tap outside it.
                    final Dialog dialog = createLoadingDialog(PictrueActivity.this, "");
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // The confirmation's submit callback sends the delete request; its close and
                    // cancel callbacks only dismiss the loading dialog.
                    new SimpleDialog(PictrueActivity.this, "删除照片", "您已选择" + map.size() + "张图片，确认删除这些图片吗？", "删除", "取消", View.GONE, View.VISIBLE, View.VISIBLE, true, false) {
                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcloseimageclick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void dialogcancelclick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void dialogsubmitclick() {
                            // All selected ids go in one picids[] parameter as the comma-joined
                            // string built above.
                            MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest("https://pictures.example/index.php?r=app/deletepicture&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&picids[]=" + idsarray, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    dialog.dismiss();
                                    // Positions are copied out of the key view, because
                                    // cancel.performClick below clears map, which would also empty
                                    // set.
                                    ArrayList<Integer> list = new ArrayList<>();
                                    for (int a : set) {
                                        list.add(a);
                                    }
                                    //倒序删除，避免下标错位
                                    Collections.reverse(list);
                                    // Removing from the highest position down keeps lower indices
                                    // valid. Example: removing 1 and then 3 would first shift the
                                    // item at 3 down to 2, while the reversed order 3, 1 removes
                                    // both correct items.
                                    for (int a : list) {
                                        listl.remove(a);
                                        listid.remove(a);
                                        listd.remove(a);
                                        listisused.remove(a);
                                        if (a < picturelist.size())
                                            picturelist.remove(a);
                                    }
                                    // map.size() is read before cancel clears map, so the count
                                    // matches the pictures just removed.
                                    new SimpleDialog(PictrueActivity.this, "删除成功", "您已成功删除" + map.size() + "张图片！", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true, false) {
                                        @Override
                                        public void dialogignoreclick() {

                                        }

                                        @Override
                                        public void dialogcloseimageclick() {

                                        }

                                        @Override
                                        public void dialogcancelclick() {

                                        }

                                        @Override
                                        public void dialogsubmitclick() {

                                        }
                                    };
                                    // Clearing the selection also calls notifyDataSetChanged,
                                    // which is what makes the removed tiles disappear from the
                                    // grid.
                                    cancel.performClick();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On error the loading dialog stays open until the user taps
                                    // outside it.
                                    Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            requestQueue.add(myJsonObjectRequest);
                        }
                    };
                } else
                    showNotice("提示", "请选择图片后再删除图片");
            }
        });

        //取消分组调整
        groupcancel = (Button) findViewById(R.id.groupcancel);
        groupcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reset as the delete cancel: selection cleared and tiles redrawn, while the
                // screen stays in selection mode.
                map.clear();
                gridViewAdapter.notifyDataSetChanged();
                mGridView.setMode(PullToRefreshBase.Mode.BOTH);
                groupcancel.setTextColor(getResources().getColor(R.color.mainlinecolor));
                groupconfirm.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        //完成分组调整
        groupconfirm = (Button) findViewById(R.id.groupconfirm);
        groupconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupconfirm.setTextColor(getResources().getColor(R.color.mainlinecolor));
                groupcancel.setTextColor(getResources().getColor(R.color.textgray));
                // The local set declared next shadows the field, so the field used by the delete
                // flow is untouched here.
                if (map.size() != 0) {
                    //这是所有被勾选的对象的下标
                    Set<Integer> set = map.keySet();
                    StringBuilder stringBuilder = new StringBuilder();
                    //拼接字符串，保存图片的id列表
                    for (int i : set) {
                        stringBuilder.append(",").append(listid.get(i));
                    }
                    String picids = stringBuilder.toString().substring(1);
                    // GroupActivity receives the comma-joined ids and the selection count, both as
                    // strings. The selection is then cleared, and the lists here are not reloaded.
                    Intent intent = new Intent(PictrueActivity.this, GroupActivity.class);
                    intent.putExtra("GROUPPICTURE", picids);
                    intent.putExtra("NUM", map.size() + "");
                    startActivity(intent);
                    groupcancel.performClick();
                } else {
                    showNotice("提示", "请选择图片后再调整图片分组");
                }
            }
        });
    }

    /**
     * Binds each tile position to the parallel lists. listd gives the count and image, listisused
     * the label, and map the checkbox state. listl, picturelist and grouplist supply the detail
     * screen.
     */
    private class GridViewAdapter extends BaseAdapter {
        public GridViewAdapter() {
        }

        @Override
        public int getCount() {
            // The count comes from listd only, so getView reads listisused, listl and picturelist
            // at positions up to this size.
            return listd.size();
        }

        @Override
        public Object getItem(int i) {
            return listd.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder vh;
            // A new tile is inflated only when there is no recycled view; a recycled one brings
            // its holder back through the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(PictrueActivity.this).inflate(R.layout.item_gridview, null);
                vh.isused = (TextView) convertView.findViewById(R.id.isused);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Shows the used label for any value other than the string "0".
            if (!"0".equals(listisused.get(position)))
                vh.isused.setVisibility(View.VISIBLE);
            else
                vh.isused.setVisibility(View.GONE);
            //checkbox打钩
            vh.checkBox.setVisibility(checkboxOnOff);
            // The old listener is detached before setting the checked state. Otherwise a recycled
            // view's listener would record this position's state in map under the position it was
            // last bound to.
            vh.checkBox.setOnCheckedChangeListener(null);
            // A missing key means unchecked, since the listener removes entries rather than
            // storing false.
            if (map.get(position) != null)
                vh.checkBox.setChecked(map.get(position));
            else
                vh.checkBox.setChecked(false);
            // The new listener captures this position, so toggling writes to the right key even
            // after the view is recycled.
            vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    //勾选状态写入map
                    if (b)
                        map.put(position, true);
                    else
                        map.remove(position);
                }
            });
            //图片的 Uri
            Uri uri = Uri.parse(getItem(position).toString());
            // Looked up on each bind rather than kept in the holder.
            SimpleDraweeView simpleDraweeView = (SimpleDraweeView) convertView.findViewById(R.id.user_avator);

            // In selection mode a tap on the image toggles the checkbox, and that goes through the
            // listener above into map. In browsing mode it opens the detail screen instead.
            if (checkboxOnOff == View.VISIBLE) {
                simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (vh.checkBox.isChecked())
                            vh.checkBox.setChecked(false);
                        else
                            vh.checkBox.setChecked(true);
                    }
                });
            } else {
                simpleDraweeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The detail screen gets the large URI, a bundle of fields from
                        // picturelist, and the WEBFLAG marker.
                        Intent intent = new Intent(PictrueActivity.this, PhotoAndPictureActivity.class);
                        //listl保存的是 picurl_l 图片地址
                        intent.putExtra("url", listl.get(position).toString());
                        //picturelist是图片信息列表
                        Bundle bundle = new Bundle();
                        // A missing field makes get throw and skips every field after it in the
                        // bundle, but the activity is still started with whatever was added.
                        try {
                            //需要哪些图片信息接着往下传
                            bundle.putString("addtime", picturelist.get(position).get("addtime").toString());
                            // pcid is turned into a group name by a linear scan of grouplist. If
                            // no group id matches, an empty string is sent under the pcid key; if
                            // several match, the last one wins.
                            final String pcid = picturelist.get(position).get("pcid").toString();
                            String thegroup = "";
                            for (int i = 0; i < grouplist.size(); i++) {
                                if (grouplist.get(i).get("id").toString().equals(pcid))
                                    thegroup = grouplist.get(i).get("name").toString();
                            }
                            bundle.putString("pcid", thegroup);
                            bundle.putString("isused", picturelist.get(position).get("isused").toString());
                            bundle.putString("picname", picturelist.get(position).get("picname").toString());
                            bundle.putString("quote", picturelist.get(position).get("quote").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("PICTUREOBJ", bundle);
                        //webflag 表示这是图片中心过来的
                        intent.putExtra("WEBFLAG", "WEBFLAG");
                        startActivity(intent);
                    }
                });
            }

            // Progressive rendering is off, so the image is drawn only once it is fully decoded.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(false)
                    .build();

            // Passing the view's current controller lets the drawee builder reuse it when the tile
            // is recycled.
            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(simpleDraweeView.getController())
                            .setImageRequest(imageRequest)
                            .build();

            // A new hierarchy is built on every bind, with a 350 ms fade, focus-crop scaling and a
            // progress bar while the image loads.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            simpleDraweeView.setController(controller);
            simpleDraweeView.setHierarchy(hierarchy);

            return convertView;
        }

        private class ViewHolder {
            CheckBox checkBox;
            TextView isused;
        }
    }

    /**
     * Sleeps 1200 ms on a background thread, then on the UI thread ends the pull indicator and
     * redraws the grid. The wait is fixed and not tied to when the listing response arrives.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mGridView.onRefreshComplete();
            gridViewAdapter.notifyDataSetChanged();
        }


    }

    private void initPullToRefresh() {
        // This first proxy covers both header and footer. The second proxy covers only the footer
        // and overwrites its labels, so pull-down shows these labels and pull-up shows the ones
        // set below.
        ILoadingLayout startLabels = mGridView.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新图片信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新图片信息...");

        ILoadingLayout endLabels = mGridView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载图片信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新图片信息...");
    }

    /**
     * The empty body saves nothing, not even the superclass's view state, so a recreated activity
     * starts over from onCreate with page 1 and no filters.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The empty body likewise restores nothing from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
