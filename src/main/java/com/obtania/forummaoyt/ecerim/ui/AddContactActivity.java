/*
 * Runs the add-contact screen. Three rows open the email, phone and name search screens, and a
 * list shows recommended friends loaded over HTTP through Volley. The refresh row reloads that
 * list while its icon spins. Tapping a recommendation opens the member detail screen for that uid.
 * The email and phone screens are started for result with request code 2000, so onActivityResult
 * can close this screen. The recommendation request is tagged so onDestroy can cancel it.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.adapter.TuiJianAdpter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.List;

public class AddContactActivity extends ParentActivity {
    private LinearLayout backiv, freshLayout;
    private ImageView shuaxin;
    private RelativeLayout mailLayout, phoneLayout, nameLayout;
    private ListView listView;
    /**
     * Must stay the same list that was handed to the adapter, because the item click handler
     * indexes it directly by list position.
     */
    private List<TuiHaoyouModel.DataBean.ListBean> listBeanList;
    private TuiJianAdpter tuiJianAdpter;
    /**
     * Loaded in initViews and started by getTuiJian, so initViews has to run before the first
     * load.
     */
    private Animation animation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // The order matters: findViews fills the view fields that initViews attaches listeners to,
        // and initViews loads the animation that getTuiJian starts.
        findViews();
        initViews();
        getTuiJian();
    }

    private void findViews() {
        backiv = (LinearLayout) findViewById(R.id.back_layout);
        mailLayout = (RelativeLayout) findViewById(R.id.mail_layout);
        phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);
        nameLayout = (RelativeLayout) findViewById(R.id.name_layout);
        freshLayout = (LinearLayout) findViewById(R.id.fresh_layout);
        listView = (ListView) findViewById(R.id.listView);
        shuaxin = (ImageView) findViewById(R.id.fresh_iv);

    }

    private void initViews() {
        animation = AnimationUtils.loadAnimation(AddContactActivity.this, R.anim.rotate);
        backiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactActivity.this, AddByEmailActivity.class);
                // The 2000 request code is the one onActivityResult checks before passing a result
                // up.
                startActivityForResult(intent, 2000);
            }
        });
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactActivity.this, AddByPhoneActivity.class);
                startActivityForResult(intent, 2000);
            }
        });
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactActivity.this, AddByNameActivity.class);
                // Started without a result, so nothing the name screen returns closes this screen.
                startActivity(intent);
            }
        });
        freshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends a fresh request and restarts the spin.
                getTuiJian();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position lines up with listBeanList only because the adapter was built on
                // that same list in the response handler.
                TuiHaoyouModel.DataBean.ListBean listBean = listBeanList.get(position);
                Intent intent = new Intent(AddContactActivity.this, MemberDescActivity.class);
                intent.putExtra("uid", String.valueOf(listBean.getUid()));
                startActivity(intent);
            }
        });
    }

    private void getTuiJian() {
        shuaxin.startAnimation(animation);
        // Requires the auth value and a User object to be cached under EC_AUTH3 and USER; the cast
        // and getEc_uid call assume USER is present.
        String ec_auth3 = LocalApplication.cache.getAsString("EC_AUTH3");
        String ec_uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        String tulOrhaoyouUrl = "https://api.forum.example/index.php?r=userProfile/FriendRecommand&ec_auth3=" + ec_auth3 + "&ec_uid=" + ec_uid;
        StringRequest getTuJianRequest = new MyStringObjectRequest(tulOrhaoyouUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spin stops before parsing, so the icon halts whatever the result turns out
                // to be.
                shuaxin.clearAnimation();
                TuiHaoyouModel tuiHaoyouModel = new Gson().fromJson(response, TuiHaoyouModel.class);
                // A result of 1 means success; any other value shows the server's msg text and
                // keeps the list unchanged.
                if (tuiHaoyouModel.getResult() == 1) {
                    // The previous list is emptied and then replaced by the list from the
                    // response, and a new adapter is built around it on every load.
                    if (listBeanList != null) {
                        listBeanList.clear();
                    }
                    listBeanList = tuiHaoyouModel.getData().getList();
                    tuiJianAdpter = new TuiJianAdpter(AddContactActivity.this, listBeanList, 2);
                    listView.setAdapter(tuiJianAdpter);
                    tuiJianAdpter.notifyDataSetChanged();
                } else {
                    Toast.makeText(AddContactActivity.this, tuiHaoyouModel.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only stops the spinner; the list keeps whatever it showed
                // before.
                shuaxin.clearAnimation();
            }
        });
        // This tag is what onDestroy uses to cancel any request still pending.
        getTuJianRequest.setTag("tujianList");
        HelperVolley.getInstance().getRequestQueue().add(getTuJianRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops Volley from delivering the pending callbacks, so they never
        // touch the views of a closed screen.
        HelperVolley.getInstance().getRequestQueue().cancelAll("tujianList");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CONTACT_OPENED from a child screen is passed up to this screen's caller, and this
        // screen closes too, so the whole add flow ends together.
        if (requestCode == 2000 && resultCode == AddByEmailActivity.RESULT_CONTACT_OPENED) {
            setResult(AddByEmailActivity.RESULT_CONTACT_OPENED);
            finish();
        }
    }
}
