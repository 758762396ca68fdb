/*
 * Searches forum members by a typed key and opens the one the user taps. onCreate binds the views,
 * then wires the back button, the find button and the keyboard's search action to startSearch.
 * startSearch checks and normalizes the key and hands it to search, which sends one tagged Volley
 * request; its reply fills memberList through showResult, and the adapter shows that same list.
 * The protected methods at the end supply the title, hint, input type, check and normalization, so
 * a subclass can change what is searched without touching this flow.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.TuiHaoyouModel;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.adapter.HaoyoujianAdpter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 按邮箱查找. Started by AddContactActivity for result 2000. The typed address is looked up with
 * the forum's member search (userProfile/SearchMembers&searchkey=); a tapped member opens
 * MemberDescActivity (where the friend request is sent) and this screen ends with 2001, which
 * closes the whole add flow. AddByPhoneActivity is the same screen for a phone number.
 */
public class AddByEmailActivity extends ParentActivity {
    /**
     * Set only just before finishing after a member is opened; leaving with back keeps the default
     * RESULT_CANCELED, so the caller can tell the two outcomes apart.
     */
    public static final int RESULT_CONTACT_OPENED = 2001;
    /**
     * Every search request carries this tag, so cancelAll can drop a pending search before a new
     * one starts and again in onDestroy; otherwise a late reply could overwrite newer results or
     * touch a closed screen.
     */
    private static final String TAG_SEARCH = "addContactSearch";

    private LinearLayout backiv;
    private EditText keyEt;
    private Button findBt;
    private LinearLayout resultLayout;
    private RelativeLayout noResultlayout;
    private ListView listView;
    /**
     * Final because the adapter holds this same list; showResult changes its contents in place and
     * notifies the adapter, and assigning a new list here would leave the adapter showing the old
     * one.
     */
    private final List<TuiHaoyouModel.DataBean.ListBean> memberList = new ArrayList<>();
    private HaoyoujianAdpter adapter;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_by_email);
        findViews();
        // Runs after findViews because every listener and hook call below uses the fields it sets.
        initViews();
    }

    private void findViews() {
        backiv = (LinearLayout) findViewById(R.id.back_layout);
        keyEt = (EditText) findViewById(R.id.email_et);
        findBt = (Button) findViewById(R.id.find_bt);
        resultLayout = (LinearLayout) findViewById(R.id.result_layout);
        noResultlayout = (RelativeLayout) findViewById(R.id.no_result_layout);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void initViews() {
        // Built once and shown again for each search, so repeated searches reuse one dialog.
        dialog = Util.creatloaddialog(this, "");
        ((TextView) findViewById(R.id.title)).setText(getTitleText());
        keyEt.setHint(getHintText());
        keyEt.setInputType(getKeyInputType());
        backiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        keyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search key starts a search; other actions return false so
                // the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        adapter = new HaoyoujianAdpter(this, memberList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes memberList directly, since that is the list the adapter draws.
                TuiHaoyouModel.DataBean.ListBean member = memberList.get(position);
                Intent intent = new Intent(AddByEmailActivity.this, MemberDescActivity.class);
                intent.putExtra("uid", String.valueOf(member.getUid()));
                startActivity(intent);
                // setResult must come before finish for the caller to receive 2001.
                setResult(RESULT_CONTACT_OPENED);
                finish();
            }
        });
    }

    private void startSearch() {
        // Trimmed first, so input of only spaces counts as empty and shows the hint as a toast.
        String key = keyEt.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(this, getHintText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isValidKey(key)) {
            Toast.makeText(this, getInvalidText(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the keyboard so the result list is not covered; getSystemService may return null,
        // hence the check.
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (systemService != null) {
            systemService.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        search(normalizeKey(key));
    }

    private void search(String key) {
        String url;
        try {
            url = UtilString.SearchMembers + "&searchkey=" + URLEncoder.encode(key, "utf-8")
                    + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports utf-8, so in practice this branch is not taken; if it
            // were, nothing would be shown.
            return;
        }
        // Showing a dialog on an activity that is closing can fail, so it is only shown while the
        // screen stays open.
        if (!isFinishing()) {
            dialog.show();
        }
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_SEARCH);
        StringRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                TuiHaoyouModel model;
                try {
                    // Malformed JSON is caught and, like an empty reply, which Gson turns into
                    // null, ends in the no-result layout.
                    model = new Gson().fromJson(response, TuiHaoyouModel.class);
                } catch (JsonParseException e) {
                    model = null;
                }
                if (model == null) {
                    showResult(null);
                    return;
                }
                // A failed search shows the server's msg when there is one and still clears the
                // old results.
                if (model.getResult() != 1) {
                    if (!TextUtils.isEmpty(model.getMsg())) {
                        Toast.makeText(AddByEmailActivity.this, model.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    showResult(null);
                    return;
                }
                // A missing data object or list counts as no result.
                showResult(model.getData() == null ? null : model.getData().getList());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                // A network error only shows a toast and leaves the previous results on screen,
                // unlike a bad or failed reply, which clears them.
                Toast.makeText(AddByEmailActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG_SEARCH);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * A new search replaces the old results; none shows the no-result layout.
     */
    private void showResult(List<TuiHaoyouModel.DataBean.ListBean> found) {
        memberList.clear();
        if (found != null) {
            memberList.addAll(found);
        }
        adapter.notifyDataSetChanged();
        // Exactly one of the two layouts is visible after each search.
        if (memberList.isEmpty()) {
            noResultlayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        } else {
            noResultlayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a reply from arriving after the views are gone; the open dialog is
        // dismissed so its window does not outlive the activity.
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_SEARCH);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // ---- what differs between the email and the phone screen

    protected String getTitleText() {
        return "按邮箱查找";
    }

    protected String getHintText() {
        return "请输入邮箱";
    }

    protected String getInvalidText() {
        return "请输入正确的邮箱";
    }

    protected int getKeyInputType() {
        // Combines the text class with the email variation, so the keyboard offers email keys such
        // as @.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    protected boolean isValidKey(String key) {
        return Util.isEmail(key);
    }

    protected String normalizeKey(String key) {
        return key.toLowerCase(Locale.ROOT);
    }
}
