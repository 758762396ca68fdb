/*
 * Lists recommended members when the screen opens or the refresh icon is tapped, lists searched
 * members when a search is submitted, and opens a member's detail screen when a row is tapped.
 * onCreate binds the views, starts the first recommendation load, and then wires the search
 * button, the keyboard search action, the back and refresh icons and the row taps. Both kinds of
 * load share requestSeq, so only the reply to the newest request can replace the adapter.
 * parseModel turns each reply body into a model, or null when it cannot be read.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.HaoyoujianAdpter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.net.URLEncoder;

public class HaoYouAddactivity extends ParentActivity {

    ImageView back;
    EditText edittext;
    RelativeLayout rela1;
    ListView listview;
    HaoyoujianAdpter adpter;
    TextView button;
    ImageView shuaxin;
    TextView title,textkn;
    RelativeLayout RelativeLayout,activityqunzusearch,linearlayout;
       Animation animation;
    /**
     * Shared by initdata and initdataserch: each request takes the value after incrementing it and
     * drops its reply if a later request has started since.
     */
    int requestSeq;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hao_you_addactivity);
        // The first load runs before initlisenter loads the rotate animation, so it starts without
        // a spin.
        initView();
        initdata();
        initlisenter();
    }

    private void initlisenter() {
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Empty input sends no request; non-empty text is sent exactly as typed, including
               // any surrounding spaces.
               if(!TextUtils.isEmpty(edittext.getText())){
                   initdataserch(edittext.getText().toString());
               }else{
                   Toast.makeText(HaoYouAddactivity.this,"输入文字再搜索",Toast.LENGTH_SHORT).show();
               }

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spin stops in both the success and error listeners of initdata. A reply that
                // fails to parse also stops it.
                shuaxin.startAnimation(animation);
                initdata();
            }
        });
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only when a search was sent; empty input and other editor actions
                // return false, leaving the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!TextUtils.isEmpty(edittext.getText())){
                        initdataserch(edittext.getText().toString());
                        return true;
                    }
                    Toast.makeText(HaoYouAddactivity.this,"输入文字再搜索",Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the current adapter, which is replaced by the response to the
                // latest load or search. A tap always refers to the most recent list.
                String uid = ((TuiHaoyouModel.DataBean.ListBean) adpter.getItem(i)).getUid();
                Intent intent = new Intent(HaoYouAddactivity.this, MemberDescActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        });
    }

    private void initdata() {
        // Example: a refresh takes seq 1 and a search then takes seq 2; when the refresh reply
        // arrives later, 1 != 2, so it is discarded and the search results stay.
        final int seq = ++requestSeq;
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/FriendRecommand" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This runs before the seq check, so even a stale reply stops the spin.
                shuaxin.clearAnimation();
                if (seq != requestSeq) {
                    return;
                }
                // A malformed or empty body is ignored and the previous list stays on screen.
                TuiHaoyouModel tuiHaoyouModel1 = parseModel(response);
                if (tuiHaoyouModel1 == null) {
                    return;
                }

                // Result 1 builds a new adapter from the reply's list and swaps it in; any other
                // result keeps the old list and shows the server's msg.
                if (tuiHaoyouModel1.getResult() == 1) {
                    adpter = new HaoyoujianAdpter(HaoYouAddactivity.this, tuiHaoyouModel1.getData().getList());
                    listview.setAdapter(adpter);
                } else {
                    Toast.makeText(HaoYouAddactivity.this, tuiHaoyouModel1.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error only stops the spin; the list and requestSeq stay unchanged.
                shuaxin.clearAnimation();
            }

        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    private void initView() {
       title= (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        RelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);
        edittext = (EditText) findViewById(R.id.edittext);
        button = (TextView) findViewById(R.id.button);
        linearlayout= (RelativeLayout) findViewById(R.id.linearlayout);
        textkn= (TextView) findViewById(R.id.textkn);
        shuaxin = (ImageView) findViewById(R.id.shuaxin);
        rela1= (RelativeLayout) findViewById(R.id.rela1);
        listview= (ListView) findViewById(R.id.listview);
        activityqunzusearch= (RelativeLayout) findViewById(R.id.activity_qunzu_search);
    }
    /**
     * Returns null when Gson rejects the body, so callers can skip the reply instead of failing;
     * Gson also returns null for an empty body.
     */
    private TuiHaoyouModel parseModel(String response) {
        try {
            return new Gson().fromJson(response, TuiHaoyouModel.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
    private void initdataserch(String searchkey){
        // rela1 is hidden whenever a search starts, and nothing in this screen shows it again.
        rela1.setVisibility(View.GONE);
        final int seq = ++requestSeq;
        // URLEncoder makes the key safe for the query string; for example, "a b" becomes "a+b".
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/SearchMembers&searchkey=" +URLEncoder.encode(searchkey) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (seq != requestSeq) {
                    return;
                }
                TuiHaoyouModel tuiHaoyouModel = parseModel(response);
                if (tuiHaoyouModel == null) {
                    return;
                }
                if (tuiHaoyouModel.getResult() == 1) {
                 adpter=new HaoyoujianAdpter(HaoYouAddactivity.this,tuiHaoyouModel.getData().getList());
                    listview.setAdapter(adpter);
                }else{
                    Toast.makeText(HaoYouAddactivity.this, tuiHaoyouModel.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // A failed search leaves the current list in place and shows nothing.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }
}
