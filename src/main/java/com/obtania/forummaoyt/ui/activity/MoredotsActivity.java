/*
 * Shows forum groups in two lists: the left list holds the groups and the right list holds the
 * forums of the selected group. Tapping a forum opens MainNextActivity with its fid and name.
 * initData fetches the groups with Volley. A response with result 1 is cached whole under
 * "blocklist" in SharePreferencesUtil and then parsed. Any other result, a JSON error or a network
 * error falls back to that cached text when it is non-empty. praseJson rebuilds the groups and
 * clicks the first left row itself, so the right list fills without user input.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LeftAdapter;
import com.obtania.forummaoyt.ui.adapter.RightAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoredotsActivity extends ParentActivity {
    /**
     * Forums of the group last chosen on the left. The left click handler replaces it and the
     * right click handler reads it, so a right position always indexes the same list the right
     * adapter shows.
     */
    private List<Forum> forums;
    /**
     * Replaced by each praseJson call. Left-row positions index into it.
     */
    private List<BlockGroup> blockGroups;
    private ListView leftLv;
    private ListView rightLv;
    private ImageView back;
    /**
     * Loading overlay, shown in initView and hidden by whichever Volley callback runs first.
     */
    private LinearLayout loading;
    private ImageView ring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moredots);
        // The order matters: views must be found before initView attaches listeners, and
        // initData's callbacks use loading, ring and leftLv.
        findsViews();
        initView();
        initData();
    }

    private void findsViews() {
        back = (ImageView) findViewById(R.id.back);
        leftLv = (ListView) findViewById(R.id.left_lv);
        rightLv = (ListView) findViewById(R.id.right_lv);
        loading = (LinearLayout) findViewById(R.id.loading);
        ring = (ImageView) findViewById(R.id.ring);
    }

    private void initView() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        leftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is the left row. Each selection builds a fresh RightAdapter over that
                // group's forums.
                forums = blockGroups.get(i).getForums();
                rightLv.setAdapter(new RightAdapter(MoredotsActivity.this, forums, 0));
            }
        });
        rightLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This depends on a prior left selection having set forums; praseJson triggers one
                // for the first group.
                Forum forum = forums.get(i);
                Intent forumNextIntent = new Intent(MoredotsActivity.this, MainNextActivity.class);
                forumNextIntent.putExtra("fid", forum.getFid());
                forumNextIntent.putExtra("fname", forum.getName());
                startActivity(forumNextIntent);
            }
        });
        // The spinner starts before the request is queued, and both callbacks stop it.
        loading.setVisibility(View.VISIBLE);
        final Animation rotate = AnimationUtils.loadAnimation(this, R.anim.xz);
        ring.startAnimation(rotate);
    }

    private void initData() {
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(
                "https://api.board.example/index.php?r=forum/forumGroups",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The visibility check means only the first callback to arrive hides the
                        // overlay and clears the animation.
                        if (loading.getVisibility() == View.VISIBLE) {
                            loading.setVisibility(View.GONE);
                            ring.clearAnimation();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // getInt throws if "result" is absent, which sends control to the
                            // catch branch and its cache fallback.
                            if (1 == jsonObject.getInt("result")) {
                                // The full response is stored before parsing, so later failed
                                // loads can still show this list.
                                SharePreferencesUtil.getInstance().savaKeyValue("blocklist", jsonObject.toString());
                                praseJson(jsonObject.toString());
                            } else {
                                // A non-1 result shows the cached list when one exists and then
                                // toasts the server's "msg". If "msg" is missing, the catch branch
                                // parses the cache a second time.
                                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist")))
                                    praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                                Toast.makeText(MoredotsActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response is treated like a network failure: the cached
                            // list is shown if non-empty.
                            if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist")))
                                praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (loading.getVisibility() == View.VISIBLE) {
                    loading.setVisibility(View.GONE);
                    ring.clearAnimation();
                }
                // Network failure: the overlay is hidden and the cached list, if any, is shown.
                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist")))
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
            }
        }
        );
        // The "blocks" tag lets this request be cancelled through the shared queue by tag.
        myStringObjectRequest.setTag("blocks");
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    private void praseJson(String jsonBefore) {
        // A new list on every call, so reparsing replaces the groups instead of appending to them.
        blockGroups = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonBefore);
            if (jsonObject.has("data")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each array element is turned back into text and reparsed into its own
                    // JSONObject.
                    JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                    BlockGroup blockGroup = new BlockGroup();
                    // "name", "fid" and "forums" are each optional; a group without "forums" keeps
                    // whatever default BlockGroup gives it.
                    if (jsonObject1.has("name"))
                        blockGroup.setName(jsonObject1.getString("name"));
                    if (jsonObject1.has("fid"))
                        blockGroup.setFid(jsonObject1.getString("fid"));
                    if (jsonObject1.has("forums")) {
                        JSONArray forumsJSonArray = jsonObject1.getJSONArray("forums");
                        ArrayList<Forum> forums = new ArrayList<>();
                        for (int index = 0; index < forumsJSonArray.length(); index++) {
                            Object object = forumsJSonArray.getJSONObject(index);
                            // Each forum object is mapped onto Forum by JsonUtil.convertJsonToObj.
                            Forum forum = JsonUtil.convertJsonToObj((JSONObject) object, Forum.class);
                            forums.add(forum);
                        }
                        blockGroup.setForums(forums);
                    }
                    blockGroups.add(blockGroup);
                }
            }
            // The adapter is set even when "data" is absent, so an empty response empties the left
            // list.
            leftLv.setAdapter(new LeftAdapter(blockGroups, this));
            // Simulates a tap on row 0 so the left click handler runs. For example, with three
            // groups, forums becomes group 0's list and the right list shows it.
            if (!blockGroups.isEmpty())
                leftLv.performItemClick(leftLv.getChildAt(0), 0, leftLv.getItemIdAtPosition(0));
        } catch (JSONException e) {
            // A JSON error partway through skips setAdapter, so the left list keeps its previous
            // contents.
            e.printStackTrace();
        }
    }
}
