/*
 * Builds the logged-in account tab. The header and coin row are filled by two Volley requests,
 * authenticated with the cached "EC_AUTH3" token and the cached "USER" uid, and each row click
 * opens an account screen. loadData runs both requests on creation, each time the tab is shown
 * again, and when a screen started with REQUEST_MINE returns RESULT_REFRESH. The profile response
 * is cached under "SETINGUSER" and drawn by showUser, while the coin count is kept in coins for
 * the PointsActivity extra. The avatar upload carries its own tag, so the cancelAll in onPause
 * stops only the profile and coin requests.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.activity.BalanceActivity;
import com.obtania.forummaoyt.ui.activity.CertificationActivity;
import com.obtania.forummaoyt.ui.activity.CollectsActivity;
import com.obtania.forummaoyt.ui.activity.GoupsActivity;
import com.obtania.forummaoyt.ui.activity.HongBaoActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.PointsActivity;
import com.obtania.forummaoyt.ui.activity.SsetingActivity;
import com.obtania.forummaoyt.ui.activity.UserdataActivity;
import com.obtania.forummaoyt.ui.activity.XiaoXiZXActivity;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的: the fifth tab of MainActivity, shown only when logged in. The header shows the user's
 * avatar, name and signature (userProfile/profile, cached as "SETINGUSER" like UserdataActivity
 * does) and the coin count (userInfo/GetUserCoins). The rows open the account screens.
 * <p>
 * Changing the avatar: the picture is picked through the activity (UtilPicture.pictrueSelect,
 * request 0); MainActivity hands the result to doFragmentSettingHeadImage, which uploads it.
 * Screens that may change what the header shows return 124 and the header is reloaded;
 * SsetingActivity returns 123 after logging out and the tabs are reset to the home page.
 */
public class FragmentSetting extends Fragment implements View.OnClickListener {

    /**
     * Request code for every screen started for a result here; onActivityResult returns early for
     * any other code, so results meant for other requests pass through untouched.
     */
    private static final int REQUEST_MINE = 1;
    /** Result of UserdataActivity, CertificationActivity and HongBaoActivity: reload the header. */
    private static final int RESULT_REFRESH = 124;
    /** Result of SsetingActivity after a logout. */
    private static final int RESULT_LOGOUT = 123;
    /**
     * Shared by the profile and coin requests, so a single cancelAll in onPause drops both.
     */
    private static final String TAG_USER = "FRAGMENTSETTINGSTRINGREQUEST";
    /**
     * Kept apart from TAG_USER, so leaving the tab does not cancel an avatar upload that is
     * already queued.
     */
    private static final String TAG_IMAGE = "FRAGMENTSETTINGMULTIPARTREQUEST";

    private ImageView avatarIv;
    private TextView nameTv;
    private TextView signTv;
    private TextView coinsTv;
    /**
     * Coin count from the last successful coin response; it stays null until then, and
     * PointsActivity is then started without the "coin" extra.
     */
    private String coins;
    private ManagerToast managerToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        managerToast = ManagerToast.getInstance();
        // The toast manager is set up here, before any request is queued, because the error
        // callbacks below show their toasts through it.
        managerToast.initToastManager(getActivity());
        avatarIv = (ImageView) view.findViewById(R.id.setting_avatar);
        nameTv = (TextView) view.findViewById(R.id.setting_name);
        signTv = (TextView) view.findViewById(R.id.setting_sign);
        coinsTv = (TextView) view.findViewById(R.id.setting_coins_num);
        avatarIv.setOnClickListener(this);
        // Every id must exist in fragment_setting, since each lookup result is used without a null
        // check; all rows share onClick.
        int[] rows = {R.id.setting_head, R.id.setting_coins, R.id.setting_balance, R.id.setting_collects,
                R.id.setting_groups, R.id.setting_messages, R.id.setting_hongbao, R.id.setting_certification,
                R.id.setting_setting};
        for (int id : rows) {
            view.findViewById(id).setOnClickListener(this);
        }
        // onHiddenChanged only runs when visibility later changes, so the first display needs this
        // call.
        loadData();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // MainActivity hides and shows the tabs; the header is refreshed each time this tab shows.
        if (!hidden) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        // Read on each click, since the cached login can change between clicks; it may be null,
        // which only the groups row checks, and GoupsActivity then starts without a "uid" extra.
        User user = (User) LocalApplication.cache.getAsObject("USER");
        switch (v.getId()) {
            case R.id.setting_avatar:
                // The result (request 0) arrives in MainActivity, which calls
                // doFragmentSettingHeadImage.
                UtilPicture.pictrueSelect(getActivity());
                break;
            case R.id.setting_head:
                // Started from the fragment, so the result returns to onActivityResult here with
                // REQUEST_MINE; the same holds for the other three screens started this way.
                startActivityForResult(new Intent(getActivity(), UserdataActivity.class), REQUEST_MINE);
                break;
            case R.id.setting_coins:
                Intent points = new Intent(getActivity(), PointsActivity.class);
                if (coins != null) {
                    points.putExtra("coin", coins);
                }
                startActivity(points);
                break;
            case R.id.setting_balance:
                startActivity(new Intent(getActivity(), BalanceActivity.class));
                break;
            case R.id.setting_collects:
                startActivity(new Intent(getActivity(), CollectsActivity.class));
                break;
            case R.id.setting_groups:
                Intent groups = new Intent(getActivity(), GoupsActivity.class);
                if (user != null) {
                    groups.putExtra("uid", user.getEc_uid());
                }
                startActivity(groups);
                break;
            case R.id.setting_messages:
                startActivity(new Intent(getActivity(), XiaoXiZXActivity.class));
                break;
            case R.id.setting_hongbao:
                startActivityForResult(new Intent(getActivity(), HongBaoActivity.class), REQUEST_MINE);
                break;
            case R.id.setting_certification:
                startActivityForResult(new Intent(getActivity(), CertificationActivity.class), REQUEST_MINE);
                break;
            case R.id.setting_setting:
                startActivityForResult(new Intent(getActivity(), SsetingActivity.class), REQUEST_MINE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MINE) {
            return;
        }
        if (resultCode == RESULT_LOGOUT) {
            // Logged out: MainActivity drops the logged-in tabs (this one too) and shows the home
            // page.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).removeallfrag();
            }
        } else if (resultCode == RESULT_REFRESH) {
            loadData();
        }
    }

    /**
     * Uploads uri as the user's avatar (the picture MainActivity received for request 0), then
     * reloads the header. A null uri, or a picture that cannot be read, sends nothing.
     */
    public void doFragmentSettingHeadImage(Uri uri) {
        // The cached login user supplies the ec_uid part; without it, or once the fragment has no
        // activity to provide the content resolver, nothing is sent.
        User user = (User) LocalApplication.cache.getAsObject("USER");
        if (uri == null || user == null || getActivity() == null) {
            return;
        }
        Bitmap bitmap;
        try {
            // Reads the full picture through the content resolver; an IOException shows the
            // failure toast, and no request is made.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
            managerToast.getCustomToast("上传失败！").show();
            return;
        }
        MultipartRequest multipartRequest = new MultipartRequest(UtilString.SetAvatarUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UtilLog.e("~~~~~~~~~~~~~~~~~~上传图片：response:" + response);
                // The server answers the bare text "1" on success.
                if ("1".equals(response)) {
                    // Lets other EventBus subscribers react to the new avatar before the header is
                    // reloaded.
                    EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);
                    managerToast.getCustomToast("上传成功！").show();
                    // Only the profile is reloaded, not the coins; showUser then fetches
                    // member_icon again with caching off.
                    loadUser();
                } else {
                    managerToast.getCustomToast("上传失败！").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
        // Authentication travels here as form parts rather than in the query string that authQuery
        // builds.
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multiPartEntity.addStringPart("ec_uid", user.getEc_uid());
        multiPartEntity.addStringPart("version", UtilString.VERSION);
        // The bitmap is passed through UtilPicture.comp, turned into bytes and sent as the "file"
        // part, labelled image/png with the file name "imagename".
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture.comp(bitmap)), "imagename");
        multipartRequest.setTag(TAG_IMAGE);
        // A 10 second timeout with zero retries, so a timed-out upload goes to the error listener
        // instead of being sent again; the backoff multiplier has no effect without retries.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
    }

    /**
     * The two requests are independent and run side by side, so their callbacks may arrive in
     * either order.
     */
    private void loadData() {
        loadUser();
        loadCoins();
    }

    private String authQuery(User user) {
        // Query suffix starting with "&", appended to ProfileUrl and GETUSERPOINTS; for example, a
        // token t and uid 5 give "&ec_auth3=t&ec_uid=5".
        return "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + user.getEc_uid();
    }

    /**
     * Header: the cached name first, then the profile from the server.
     */
    private void loadUser() {
        final User loginUser = (User) LocalApplication.cache.getAsObject("USER");
        if (loginUser == null) {
            return;
        }
        // The cached login name fills the header at once, so it is not blank while the profile
        // request runs; showUser may later replace it with the real name.
        if (!TextUtils.isEmpty(loginUser.getEc_username())) {
            nameTv.setText(loginUser.getEc_username());
        }
        MyStringObjectRequest request = new MyStringObjectRequest(UtilString.ProfileUrl + authQuery(loginUser), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Anything other than result 1 with a data object leaves the header as it is,
                    // and no toast is shown.
                    if (obj.has("result") && obj.getInt("result") == 1 && obj.has("data")) {
                        JSONObject json = obj.getJSONObject("data");
                        // The same fields UserdataActivity keeps under "SETINGUSER", which the
                        // editors (gender, nickname) and CertificationActivity read.
                        User user = new User();
                        // Each field is optional; an absent one is left unset on the new User, and
                        // showUser then skips or clears the matching view.
                        if (json.has("email")) {
                            user.setEmail(json.getString("email"));
                        }
                        if (json.has("gender")) {
                            user.setGender(json.getString("gender"));
                        }
                        if (json.has("realname")) {
                            user.setEc_realname(json.getString("realname"));
                        }
                        if (json.has("sightml")) {
                            user.setSightml(json.getString("sightml"));
                        }
                        if (json.has("member_icon")) {
                            user.setPhotourl(json.getString("member_icon"));
                        }
                        // The uid and login name come from the cached login user, not from the
                        // response.
                        user.setEc_uid(loginUser.getEc_uid());
                        user.setEc_username(loginUser.getEc_username());
                        // Written before showUser, so screens that read "SETINGUSER" see the same
                        // data the header shows.
                        LocalApplication.cache.put("SETINGUSER", user);
                        showUser(user);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the header keeps what it already
                    // showed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        request.setTag(TAG_USER);
        // Same 10 second, no-retry policy as the avatar upload.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void showUser(User user) {
        // The response may arrive after the fragment is detached; with no activity there is no
        // context for Glide, so nothing is drawn.
        if (getActivity() == null) {
            return;
        }
        // The real name when set, otherwise the login name.
        if (!TextUtils.isEmpty(user.getEc_realname())) {
            nameTv.setText(user.getEc_realname());
        } else if (!TextUtils.isEmpty(user.getEc_username())) {
            nameTv.setText(user.getEc_username());
        }
        if (!TextUtils.isEmpty(user.getSightml())) {
            // The signature is stored as HTML and rendered with Html.fromHtml; an empty one clears
            // any previous text.
            signTv.setText(Html.fromHtml(user.getSightml()));
        } else {
            signTv.setText("");
        }
        if (!TextUtils.isEmpty(user.getPhotourl())) {
            // Not cached: the same address serves the new picture after an upload.
            Glide.with(getActivity().getApplicationContext()).load(Uri.parse(user.getPhotourl()))
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(avatarIv);
        }
    }

    /**
     * The coin count shown on the coins row and handed to PointsActivity.
     */
    private void loadCoins() {
        User user = (User) LocalApplication.cache.getAsObject("USER");
        if (user == null) {
            return;
        }
        MyStringObjectRequest request = new MyStringObjectRequest(UtilString.GETUSERPOINTS + authQuery(user), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("result") && obj.getInt("result") == 1 && obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");
                        // The count is read as an int and kept as text (250 becomes "250"), both
                        // for the row and for the PointsActivity extra; a missing "coins" key
                        // leaves both unchanged.
                        if (data.has("coins")) {
                            coins = String.valueOf(data.getInt("coins"));
                            coinsTv.setText(coins);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Failures are silent here, unlike the profile request, and the row keeps its last
            // value.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(TAG_USER);
        // Unlike the profile request, no retry policy is set on this one.
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending profile and coin requests are dropped, so their callbacks do not run while the
        // tab is paused; the avatar upload, tagged TAG_IMAGE, keeps going.
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_USER);
    }
}
