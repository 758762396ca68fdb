/*
 * Shows a two-column forum picker in a popup: the left list holds forum groups, and the right list
 * holds the forums of the group tapped on the left. Tapping a forum hands it to the registered
 * OnClickBack and closes the popup. The constructor inflates the layout, wires both list
 * listeners, starts the loading ring and then loads data, in that order, because loading can end
 * at once and select the first group through the left listener. Group data comes either from the
 * JSON string cached under the "blocklist" preference or from a Volley request whose successful
 * body is stored there, and praseJson turns either one into BlockGroup objects.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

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

public class BanKuaiPopWindow extends PopupWindow {
    private Context context;
    /**
     * Filled by praseJson and replaced on each parse; its indexes match the left list's row
     * positions.
     */
    private List<BlockGroup> blockGroups;
    /**
     * Forums of the group last tapped on the left; the right list's click handler indexes into it,
     * so it must match the adapter set on rightLv.
     */
    private List<Forum> forums;
    private View view;
    private ListView leftLv, rightLv;
    private OnClickBack onClickBack;
    private LinearLayout loading;
    private ImageView ring;

    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }

    /**
     * Defaults to full width and content height.
     */
    public BanKuaiPopWindow(Context context) {
        this(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BanKuaiPopWindow(Context context, int with, int height) {
        this.context = context;
        this.setWidth(with);
        this.setHeight(height);
        // Being focusable and outside-touchable, with a background set, lets a tap outside the
        // popup dismiss it.
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        view = LayoutInflater.from(context).inflate(R.layout.fragment_blocks, null);
        this.setContentView(view);
        this.setAnimationStyle(R.style.pop_animation);
        // Views are looked up first because initView and initData both use them. initView must run
        // before initData so the left-list listener exists when parsing selects the first group.
        findViews(view);
        initView();
        initData();
    }

    private void findViews(View view) {
        leftLv = (ListView) view.findViewById(R.id.left_lv);
        rightLv = (ListView) view.findViewById(R.id.right_lv);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        ring = (ImageView) view.findViewById(R.id.ring);
    }

    private void initView() {
        leftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Swaps the right list to the chosen group's forums; praseJson calls this for
                // position 0 after each parse.
                forums = blockGroups.get(position).getForums();
                rightLv.setAdapter(new RightAdapter(context, forums, 1));
            }
        });
        rightLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Forum forum = forums.get(position);
                // Without a registered callback the tap does nothing and the popup stays open.
                if (onClickBack != null) {
                    onClickBack.back(forum);
                    dismiss();
                }
            }
        });
        // The loading ring is shown at once. The cached path or the network callbacks below hide it.
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.xz);
        ring.startAnimation(animation);

    }

    private void initData() {
        // A non-empty "block" preference selects the cached path, which parses the "blocklist"
        // string without any request; when it is empty, the groups come from the network.
        if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("block"))) {
            String result = SharePreferencesUtil.getInstance().getStringValue("blocklist");
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            praseJson(result);
        } else {
            MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.bbs.example/index.php?r=forum/forumGroups",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String jsonStr) {
                            // Both callbacks hide the ring only if it is still showing.
                            if (loading.getVisibility() == View.VISIBLE) {
                                loading.setVisibility(View.GONE);
                                ring.clearAnimation();
                            }
                            try {
                                JSONObject object = new JSONObject(jsonStr);
                                int result = object.getInt("result");
                                // Only result 1 counts as success. The whole response is stored
                                // under "blocklist" before parsing, so later openings and failures
                                // can reuse it.
                                if (1 == result) {
                                    SharePreferencesUtil.getInstance().savaKeyValue("blocklist", object.toString());
                                    praseJson(object.toString());
                                } else {
                                    // On a non-success result, the cached list is shown only when
                                    // "blocklist" is set. Otherwise both lists stay empty.
                                    if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist"))) {
                                        String result2 = SharePreferencesUtil.getInstance().getStringValue("blocklist");
                                        praseJson(result2);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On a network failure the ring is hidden and the cached "blocklist" list, if
                    // any, is shown; with nothing cached, both lists stay empty.
                    if (loading.getVisibility() == View.VISIBLE) {
                        loading.setVisibility(View.GONE);
                        ring.clearAnimation();
                    }
                    if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist"))) {
                        String result2 = SharePreferencesUtil.getInstance().getStringValue("blocklist");
                        praseJson(result2);
                    }

                }
            });
            // The tag lets callers cancel this request by the name "blocks" through the shared
            // queue.
            stringRequest.setTag("blocks");
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        }

    }

    /**
     * Rebuilds blockGroups from a "data" array of groups that have optional "name", "fid" and
     * "forums" keys, and JsonUtil maps each forum object. For example, a data array of two groups
     * gives two left rows, and the first is selected at once so the right list shows its forums. A
     * missing "data" key gives an empty list and no selection. A JSONException prints its trace
     * and leaves the left adapter unchanged.
     */
    private void praseJson(String jsonResult) {
        blockGroups = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            if (jsonObject.has("data")) {
                JSONArray array = jsonObject.getJSONArray("data");
                for (int k = 0; k < array.length(); k++) {
                    // Each element is parsed again from its string form into its own JSONObject.
                    JSONObject jsonobject = new JSONObject(array.get(k).toString());
                    BlockGroup blockGroup = new BlockGroup();
                    if (jsonobject.has("name")) {
                        blockGroup.setName(jsonobject.getString("name"));
                    }
                    if (jsonobject.has("fid")) {
                        blockGroup.setFid(jsonobject.getString("fid"));
                    }
                    if (jsonobject.has("forums")) {
                        JSONArray jsonArray = jsonobject.getJSONArray("forums");
                        ArrayList<Forum> forums = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Forum forum = JsonUtil.convertJsonToObj(object, Forum.class);
                            forums.add(forum);
                        }
                        blockGroup.setForums(forums);
                    }
                    blockGroups.add(blockGroup);
                }
            }
            leftLv.setAdapter(new LeftAdapter(blockGroups, context));
            if (!blockGroups.isEmpty()) {
                // Simulates a tap on the first row so its forums fill the right list without user
                // action.
                leftLv.performItemClick(leftLv.getChildAt(0), 0, leftLv.getItemIdAtPosition(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the forum chosen in the right list; the popup dismisses itself right after the
     * call.
     */
    public interface OnClickBack {
        void back(Forum forum);
    }
}
