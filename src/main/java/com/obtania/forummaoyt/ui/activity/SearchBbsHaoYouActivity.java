/*
 * Searches the user's friends by name and returns the tapped one to the caller. getIntents stores
 * the optional "from" and "gcid" extras; the search button and the keyboard's search action both
 * go through startSearch, which checks the key and hides the keyboard before searchFriends.
 * searchFriends builds the URL from the encoded key, the cached credentials and, when inviting,
 * the group filter, then cancels any earlier search. Its reply replaces friendList, which the
 * adapter shares, and the result decides whether the list or the no-result text shows. A row tap
 * puts that friend in the result intent and finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：搜索好友 — picks one friend for a new group or an invite.
 * <p>
 * Started by CreateQunZuActivity for result 3000; extras "from" and "gcid" are set when inviting
 * into an existing group ("QunZuDetailActivity"), and then "&filtergcid=" asks the server to leave
 * out that group's members, as the friend list request does. The key goes to
 * UtilString.SearchFriendsUrl ("&searchkey"); the reply lists data.friendlst entries
 * (fuid, fusername, member_icon, sightml). Tapping one ends with 3001 and the friend as
 * GroupsAndFriends in extra "groupsAndFriends".
 */
public class SearchBbsHaoYouActivity extends ParentActivity {

    private LinearLayout backLayout;
    private EditText searchEt;
    private TextView searchTv;
    private ListView listView;
    private TextView noResultTv;
    private Dialog dialog;
    private RequestQueue requestQueue;
    private final ArrayList<GroupsAndFriends> friendList = new ArrayList<>();
    private FriendAdapter adapter;
    /**
     * An empty default keeps the check in searchFriends simple when the extra is absent.
     */
    private String from = "";//来自哪里
    /**
     * Only used with from to build the filtergcid parameter.
     */
    private String gcid = "";//群id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bbs_haoyou);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        // Each field is read only when its extra is present, otherwise it keeps "".
        if (intent.hasExtra("from"))
            from = intent.getStringExtra("from");
        if (intent.hasExtra("gcid"))
            gcid = intent.getStringExtra("gcid");
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        searchEt = (EditText) findViewById(R.id.search_et);
        searchTv = (TextView) findViewById(R.id.search_tv);
        listView = (ListView) findViewById(R.id.listView);
        noResultTv = (TextView) findViewById(R.id.no_result_tv);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is handled and consumed; returning false leaves other
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        // The adapter holds this same list object, so searchFriends changes it in place and then
        // notifies.
        adapter = new FriendAdapter(this, friendList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes friendList, the list the adapter draws, so the tapped row and
                // the returned friend match.
                intent.putExtra("groupsAndFriends", friendList.get(position));
                setResult(3001, intent);
                finish();
            }
        });
    }

    private void startSearch() {
        // Trimmed, so a key of only spaces counts as empty and is rejected with a toast.
        String key = searchEt.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(this, "请输入好友名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hiding the keyboard lets the results be seen; getSystemService may return null, hence
        // the check.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
        }
        searchFriends(key);
    }

    private void searchFriends(String key) {
        String url;
        try {
            // The key is URL-encoded as UTF-8; the token and ec_uid come from the app cache.
            url = UtilString.SearchFriendsUrl + "&searchkey=" + URLEncoder.encode(key, "utf-8")
                    + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this return is not expected in
            // practice.
            return;
        }
        // The filter is added only when inviting from QunZuDetailActivity with a non-empty group
        // id; a new group gets no filter.
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity") && !TextUtils.isEmpty(gcid)) {
            url += "&filtergcid=" + gcid;
        }
        if (!isFinishing())
            dialog.show();
        // Cancelling the pending search by tag stops Volley from delivering its reply, so a slower
        // earlier reply cannot overwrite newer results.
        requestQueue.cancelAll("searchFriends");
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing())
                    dialog.dismiss();
                // Results are first collected here; friendList is only swapped afterwards, so a
                // failed or empty reply leaves an empty list and the no-result text.
                List<GroupsAndFriends> found = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if ("1".equals(jsonObject.optString("result"))) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // A missing data object or friendlst array gives no entries.
                        JSONArray array = data == null ? null : data.optJSONArray("friendlst");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            GroupsAndFriends friend = new GroupsAndFriends();
                            // Each field is set only when present, so a missing field stays at the
                            // bean's default.
                            if (object.has("fuid"))
                                friend.setFuid(object.getString("fuid"));
                            if (object.has("fusername"))
                                friend.setName(object.getString("fusername"));
                            if (object.has("member_icon"))
                                friend.setIcon(object.getString("member_icon"));
                            if (object.has("sightml"))
                                friend.setSightml(object.getString("sightml"));
                            // Entries without a fuid are dropped, so every row in the list can be
                            // returned with an id.
                            if (!TextUtils.isEmpty(friend.getFuid()))
                                found.add(friend);
                        }
                    } else if (jsonObject.has("msg")) {
                        Toast.makeText(SearchBbsHaoYouActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                friendList.clear();
                friendList.addAll(found);
                adapter.notifyDataSetChanged();
                // Example: 0 results shows the no-result text and hides the list; 2 results do the
                // opposite.
                noResultTv.setVisibility(friendList.isEmpty() ? View.VISIBLE : View.GONE);
                listView.setVisibility(friendList.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error the previous results stay on screen.
                if (!isFinishing())
                    dialog.dismiss();
                Toast.makeText(SearchBbsHaoYouActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setTag("searchFriends");
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending search from delivering to a destroyed activity.
        requestQueue.cancelAll("searchFriends");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Cleared only when it was showing; otherwise the reference is kept.
            dialog = null;
        }
    }

    /**
     * Rows: round avatar, name and signature.
     */
    private static class FriendAdapter extends BaseAdapter {
        private final Context context;
        private final List<GroupsAndFriends> list;

        /**
         * The list is the activity's friendList, not a copy, so changes there show after
         * notifyDataSetChanged.
         */
        FriendAdapter(Context context, List<GroupsAndFriends> list) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored in the row's tag, so a reused row skips findViewById.
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_bbs_haoyou, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.sign = (TextView) convertView.findViewById(R.id.sign);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupsAndFriends friend = list.get(position);
            holder.name.setText(friend.getName());
            // The signature is HTML and is rendered by Html.fromHtml; an empty or null one shows
            // as blank.
            holder.sign.setText(TextUtils.isEmpty(friend.getSightml()) ? "" : Html.fromHtml(friend.getSightml()));
            // Clearing the image first keeps a reused row from showing the previous friend's
            // avatar while loading or when this friend has no icon.
            holder.icon.setImageDrawable(null);
            if (!TextUtils.isEmpty(friend.getIcon())) {
                // The icon is loaded as a Bitmap into a BitmapImageViewTarget so setResource can
                // wrap it before it is shown.
                Glide.with(context).load(friend.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.icon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap is wrapped in a RoundedBitmapDrawable set to circular, which
                        // gives the round avatar.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.icon.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView name;
            TextView sign;
        }
    }
}
