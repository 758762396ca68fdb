/*
 * Loads one inquiry or purchase intention from the trade API, shows it, and lets the seller hand
 * it to a team member, confirm it or refuse it. onCreate reads the extras and calls getDetail,
 * whose answer goes to showDetail; that fills the text fields, the assignee label through
 * showCurrent, which buttons show, and one tappable row per mail. getDetail, confirm and deliver
 * all build their requests with tokenRequest and share one loading dialog that every response or
 * error dismisses. Results from the allot, refuse and lack-of-points screens return through
 * onActivityResult, which then delivers, relabels, leaves or reloads.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 询盘详情 / 采购意向详情: one inquiry of the seller's inquiry centre (FragmentMaoytEnquiry, an
 * inquiry push). Extras: "IID" (String, the inquiry), "lable" (int: 1 an inquiry, 0 a purchase
 * intention, as AllotActivity counts them; default 1) and "isPush" ("1" when opened from a push:
 * leaving then goes to the inquiry centre, page 1 of MaoytActivity).
 * <p>
 * Trade API (token, {"result":0,"data":{...}}). The detail shows the inquiry, the member it is
 * handed to and its mails (each opens EmailDetailActivity). Actions: hand it to a team member
 * (AllotActivity, then StringUtil.DELIVERURL), and for a purchase intention confirm it
 * (SET_XUNPAN_TAG_URL type 1; too few points opens LackPointsActivity) or refuse it
 * (IsRefuseActivity, type 2). A refused one closes this screen with result 2.
 */
public class EnquiryDetailActivity extends ParentActivity implements View.OnClickListener {

    /** Detail of one inquiry ("&iid&lable"); the trade API family of StringUtil. */
    public static final String INQUIRY_INFO_URL = UtilString.DOMAINSNEW1 + "?r=app/inquiryinfo";
    /**
     * Set on every request of this screen, so onDestroy's cancelAll drops only these and leaves
     * other screens' requests on the shared queue alone.
     */
    private static final String TAG = "EnquiryDetailActivity";
    /**
     * Keep apart the three screens whose answers onActivityResult handles; the values only need to
     * differ from each other.
     */
    private static final int REQUEST_ALLOT = 1;
    private static final int REQUEST_REFUSE = 2;
    private static final int REQUEST_LACK = 3;

    /**
     * Comes from the "IID" extra, goes unchanged into every URL here, and is passed on to
     * AllotActivity, IsRefuseActivity and LackPointsActivity.
     */
    private String iid;
    /**
     * Picks the title, the success toast in deliver and, together with the server's confirmed
     * flag, whether confirm and refuse are offered.
     */
    private int lable;
    /**
     * True only when the extra is exactly "1"; a missing extra or any other value keeps normal
     * back navigation.
     */
    private boolean isPush;
    private TextView subjectTv, timeTv, buyerTv, contentTv, currentTv;
    private LinearLayout mailLayout;
    private Button allotBt, confirmBt, refuseBt;
    private Dialog dialog;
    private RequestQueue requestQueue;
    /** Team members the inquiry can be handed to, as AllotActivity reads them ("uid","username"). */
    private JSONArray userlist;
    /**
     * Never null once showCurrent has run, with empty meaning unassigned; sent to AllotActivity as
     * the "current" extra.
     */
    private String current = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_detail);
        iid = getIntent().getStringExtra("IID");
        // A missing extra counts as 1, so the screen is treated as an inquiry.
        lable = getIntent().getIntExtra("lable", 1);
        isPush = "1".equals(getIntent().getStringExtra("isPush"));
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        dialog = ParentActivity.createLoadingDialog(this, "");

        ((TextView) findViewById(R.id.enquiry_detail_title)).setText(lable == 1 ? "询盘详情" : "采购意向详情");
        subjectTv = (TextView) findViewById(R.id.enquiry_detail_subject);
        timeTv = (TextView) findViewById(R.id.enquiry_detail_time);
        buyerTv = (TextView) findViewById(R.id.enquiry_detail_buyer);
        contentTv = (TextView) findViewById(R.id.enquiry_detail_content);
        currentTv = (TextView) findViewById(R.id.enquiry_detail_current);
        mailLayout = (LinearLayout) findViewById(R.id.enquiry_detail_mails);
        allotBt = (Button) findViewById(R.id.enquiry_detail_allot);
        confirmBt = (Button) findViewById(R.id.enquiry_detail_confirm);
        refuseBt = (Button) findViewById(R.id.enquiry_detail_refuse);
        findViewById(R.id.enquiry_detail_back).setOnClickListener(this);
        allotBt.setOnClickListener(this);
        confirmBt.setOnClickListener(this);
        refuseBt.setOnClickListener(this);
        // The only load at creation; the same call runs again after a confirmation and after
        // returning from LackPointsActivity.
        getDetail();
    }

    /**
     * Read from the cache on each request, so a token replaced there is used by the next call.
     */
    private String token() {
        return LocalApplication.cache.getAsString(USERTOKEN);
    }

    /**
     * Gives every request of this screen the same failure handling: the loading dialog is
     * dismissed and the generic network warning shown. Callers supply only the success listener,
     * and the TAG set here is what onDestroy cancels by.
     */
    private MyJsonObjectRequest tokenRequest(String url, Response.Listener<JSONObject> listener) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(EnquiryDetailActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        return request;
    }

    /**
     * Result 0 hands data to showDetail; any other result toasts the server's msg and leaves the
     * screen as it was. A missing result or data key throws JSONException, which is only logged,
     * so the dialog is gone but nothing new is shown.
     */
    private void getDetail() {
        dialog.show();
        // With iid 42 and lable 0 the query ends in "&iid=42&lable=0" after the token.
        String url = INQUIRY_INFO_URL + "&token=" + token() + "&iid=" + iid + "&lable=" + lable;
        requestQueue.add(tokenRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    if (response.getInt("result") != 0) {
                        Toast.makeText(EnquiryDetailActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showDetail(response.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void showDetail(JSONObject data) {
        subjectTv.setText(data.optString("subject"));
        timeTv.setText(data.optString("addtime"));
        // Joins buyer, email and country with two spaces, skipping empty parts: buyer "Tom", no
        // email, country "US" gives "Tom  US". The separator is added only once the builder holds
        // text, so an empty buyer with an email gives the email with no leading spaces.
        StringBuilder buyer = new StringBuilder(data.optString("buyer"));
        for (String key : new String[]{"email", "country"}) {
            String value = data.optString(key);
            if (!TextUtils.isEmpty(value)) {
                buyer.append(buyer.length() > 0 ? "  " : "").append(value);
            }
        }
        buyerTv.setText(buyer.toString());
        // The content arrives as HTML and is rendered as styled text rather than shown with its
        // tags.
        contentTv.setText(Html.fromHtml(data.optString("content")));
        userlist = data.optJSONArray("userlist");
        // The allot button is offered only when userlist has at least one member, which is what
        // the allot click relies on when it turns userlist into text.
        allotBt.setVisibility(userlist != null && userlist.length() > 0 ? View.VISIBLE : View.GONE);
        showCurrent(data.optString("current"));
        // Only an unconfirmed purchase intention can be confirmed or refused.
        boolean open = lable == 0 && data.optInt("confirmed", 0) == 0;
        // A missing confirmed key counts as 0, so a purchase intention without it still shows both
        // buttons; lable 1 never shows them.
        confirmBt.setVisibility(open ? View.VISIBLE : View.GONE);
        refuseBt.setVisibility(open ? View.VISIBLE : View.GONE);

        // showDetail runs again on every reload, so old mail rows are removed first; otherwise
        // each reload would add a second copy of every row.
        mailLayout.removeAllViews();
        JSONArray maillist = data.optJSONArray("maillist");
        // Without a mail list the section simply stays empty.
        if (maillist == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < maillist.length(); i++) {
            // Entries that are not objects are skipped; the row's click listener captures this
            // final reference.
            final JSONObject mail = maillist.optJSONObject(i);
            if (mail == null) {
                continue;
            }
            // Inflated with mailLayout as parent so its layout params apply, but not attached
            // here, because addView below attaches it.
            View row = inflater.inflate(R.layout.enquiry_mail_item, mailLayout, false);
            ((TextView) row.findViewById(R.id.enquiry_mail_subject)).setText(mail.optString("subject"));
            ((TextView) row.findViewById(R.id.enquiry_mail_time)).setText(mail.optString("sendtime"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMail(mail);
                }
            });
            mailLayout.addView(row);
        }
    }

    /**
     * Used both with the server's value from showDetail and, after a handover, with the picked
     * name, so the label changes without reloading. Null or empty reads 未分配; "Lee" reads 已分配给：Lee.
     */
    private void showCurrent(String name) {
        current = name == null ? "" : name;
        currentTv.setText(TextUtils.isEmpty(current) ? "未分配" : "已分配给：" + current);
    }

    /**
     * EmailDetailActivity reads the mail's fields under the same names as the server sends them.
     */
    private void openMail(JSONObject mail) {
        Intent intent = new Intent(this, EmailDetailActivity.class);
        String[] keys = {"subject", "respusername", "frommail", "fromname", "tomail", "toname", "type", "sendtime", "message", "attachments"};
        for (String key : keys) {
            // Absent keys and JSON nulls are left out, so the receiver sees no extra instead of
            // the text "null" that optString yields for a null.
            if (mail.has(key) && !mail.isNull(key)) {
                // Every value is sent as a String; an attachments array or object arrives as its
                // JSON text.
                intent.putExtra(key, mail.optString(key));
            }
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enquiry_detail_back:
                onBackPressed();
                break;
            case R.id.enquiry_detail_allot:
                Intent allot = new Intent(this, AllotActivity.class);
                allot.putExtra("IID", iid);
                // The member list is passed as JSON text together with the current assignee and
                // lable.
                allot.putExtra("USERLIST", userlist.toString());
                allot.putExtra("current", current);
                allot.putExtra("lable", lable);
                // The pick or the finished handover comes back under REQUEST_ALLOT in
                // onActivityResult.
                startActivityForResult(allot, REQUEST_ALLOT);
                break;
            case R.id.enquiry_detail_confirm:
                confirm();
                break;
            case R.id.enquiry_detail_refuse:
                Intent refuse = new Intent(this, IsRefuseActivity.class);
                refuse.putExtra("iid", iid);
                // Only result 2 from this screen counts as a completed refusal, see
                // onActivityResult.
                startActivityForResult(refuse, REQUEST_REFUSE);
                break;
            default:
                break;
        }
    }

    /**
     * Confirms a purchase intention, which costs points. An answer other than 0 that carries the
     * user's points ("leftpoints") and the price ("points") means too few points.
     */
    private void confirm() {
        dialog.show();
        String url = StringUtil.SET_XUNPAN_TAG_URL + "&token=" + token() + "&iid=" + iid + "&type=1";
        requestQueue.add(tokenRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // Reloads instead of hiding the buttons here, so their visibility follows the
                    // server's confirmed flag.
                    if (response.getInt("result") == 0) {
                        Toast.makeText(EnquiryDetailActivity.this, "已确认该条采购意向", Toast.LENGTH_SHORT).show();
                        getDetail();
                        return;
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null && data.has("leftpoints") && data.has("points")) {
                        Intent intent = new Intent(EnquiryDetailActivity.this, LackPointsActivity.class);
                        // getString also turns numeric values into text, so LackPointsActivity
                        // always gets both as Strings.
                        intent.putExtra("leftpoints", data.getString("leftpoints"));
                        intent.putExtra("points", data.getString("points"));
                        intent.putExtra("iid", iid);
                        startActivityForResult(intent, REQUEST_LACK);
                    } else {
                        Toast.makeText(EnquiryDetailActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Hands the inquiry to uid (a member picked in AllotActivity's list, which returns before
     * sending anything).
     */
    private void deliver(String uid, final String name) {
        dialog.show();
        // uid is the member id AllotActivity returned with the row the user tapped.
        String url = StringUtil.DELIVERURL + "&token=" + token() + "&iid=" + iid + "&uid=" + uid;
        requestQueue.add(tokenRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    if (response.getInt("result") == 0) {
                        Toast.makeText(EnquiryDetailActivity.this, lable == 1 ? "询盘分配成功" : "采购意向分配成功", Toast.LENGTH_SHORT).show();
                        // current now holds the new name, so a later allot starts from this
                        // assignee.
                        showCurrent(name);
                    } else {
                        // Falls back to 分配失败 when the answer has no msg.
                        Toast.makeText(EnquiryDetailActivity.this, response.optString("msg", "分配失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ALLOT:
                // AllotActivity answers 0 with NAME: with UID after a row tap (nothing sent yet),
                // without UID after its own submit succeeded. 1 is cancel.
                if (resultCode == 0 && data != null && data.hasExtra("NAME")) {
                    if (data.hasExtra("UID")) {
                        deliver(data.getStringExtra("UID"), data.getStringExtra("NAME"));
                    } else {
                        showCurrent(data.getStringExtra("NAME"));
                    }
                }
                break;
            case REQUEST_REFUSE:
                // The refusal result is passed on to this screen's caller before leaving.
                if (resultCode == 2) {
                    setResult(2);
                    leave();
                }
                break;
            case REQUEST_LACK:
                // Points may have been bought; the detail shows the new state.
                getDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a push may have nothing meaningful below it, so back goes through
        // leave instead of the default.
        if (isPush) {
            leave();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opened from a push, this screen leaves to the inquiry centre rather than to whatever lies
     * below it.
     */
    private void leave() {
        // leave also runs after a refusal, so a pushed screen lands in the inquiry centre there
        // too; finish runs either way.
        if (isPush) {
            startActivity(new Intent(this, MaoytActivity.class).putExtra("index", 1));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so no listener of this screen runs after
        // it is destroyed.
        requestQueue.cancelAll(TAG);
    }
}
