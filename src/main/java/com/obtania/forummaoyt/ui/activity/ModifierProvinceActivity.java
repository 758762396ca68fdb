/*
 * Lets the user set a location, either by tapping a province and picking in ModifierCityActivity,
 * or by sending the located city from the "localcity" extra straight to the server. initData
 * fetches the province list, caches the raw JSON array in shared preferences and turns it into
 * provinceList through praseJson; when the request or its result fails, it rebuilds from that
 * cache instead. ProvinceAdapter draws the list from provinceList. Both paths end the same way:
 * success makes this screen return RESULT_OK and finish, and onActivityResult passes on a
 * RESULT_OK from the city screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.City;
import com.obtania.forummaoyt.bean.Province;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择省份界面
 */

public class ModifierProvinceActivity extends ParentActivity{
    private ImageView backIv;
    private TextView localTv;
    private ListView provinceLv;
    private LinearLayout localLayout;
    /**
     * Located city name from the intent; when it is empty or null the header shows a failure text
     * and tapping it only shows a toast.
     */
    private String localcity;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Filled by praseJson and read by position in both the adapter and the item click listener;
     * created in initData.
     */
    private List<Province> provinceList;
    private ManagerToast managerToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier_province);
        // initGetIntent must come before initViews, which displays localcity; initViews sets up
        // the toast and dialog managers before initData's callbacks can use them.
        findViews();
        initGetIntent();
        initViews();
        initData();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        localTv = (TextView) findViewById(R.id.local_city);
        provinceLv = (ListView) findViewById(R.id.province_lv);
        localLayout = (LinearLayout) findViewById(R.id.local_layout);
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        localcity = intent.getStringExtra("localcity");
    }

    private void initViews() {
        if (!TextUtils.isEmpty(localcity)) {
            localTv.setText(localcity);
        } else {
            localTv.setText("获取失败");
        }
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        provinceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ModifierProvinceActivity.this, ModifierCityActivity.class);
                intent.putExtra("localCity", localcity);
                intent.putExtra("citylist", (Serializable) provinceList.get(position).getCityList());
                // Request code 1 is the value onActivityResult matches to pass the city screen's
                // outcome back.
                startActivityForResult(intent, 1);
            }
        });
        localLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(localcity)) {
                    // Kept in the field so getCityInfo's listeners can dismiss it.
                    dialog = managerLodingDialog.createLoadingDialog(ModifierProvinceActivity.this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    getCityInfo(localcity);
                } else {
                    managerToast.getCustomToast("无法获取当前位置").show();
                }
            }
        });
        managerLodingDialog = ManagerLodingDialog.getInstance();
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
    }

    private void initData() {
        provinceList = new ArrayList<>();
        String url = "https://api.forum.example/index.php?r=userProfile/GetAreaList&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (1 == jsonObject.getInt("result")) {
                        if (jsonObject.has("data")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // The raw array is cached before parsing so a later failed load can
                            // rebuild the list from it.
                            SharePreferencesUtil.getInstance().savaKeyValue("provincelist", jsonArray.toString());
                            praseJson(jsonArray.toString());
                        }
                    } else {
                        // The server refused: show its msg, then fall back to the cached array if
                        // one was saved.
                        managerToast.getCustomToast(jsonObject.getString("msg")).show();
                        // 请求失败时使用缓存的省份列表
                        if(!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("provincelist"))){
                            praseJson(SharePreferencesUtil.getInstance().getStringValue("provincelist"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    managerToast.getCustomToast("网络错误").show();
                    // Here the reply itself was not usable, e.g. text that is not JSON or lacks an
                    // integer "result"; the cache is used only while nothing has been parsed yet.
                    if(provinceList.isEmpty() && !TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("provincelist"))){
                        praseJson(SharePreferencesUtil.getInstance().getStringValue("provincelist"));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                managerToast.getCustomToast("网络不通").show();
                // A network failure falls back to the cache in the same way as a refused request.
                if(!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("provincelist"))){
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("provincelist"));
                }
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends the located city name, URL-encoded, with the cached user id and token; no city screen
     * is involved on this path. A result of 1 sets RESULT_OK and closes this screen.
     */
    private void getCityInfo(String city) {
        String url = "https://api.forum.example/index.php?r=userProfile/GetCityInfoByApp&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&city=" + URLEncoder.encode(city);
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Dismissed first inside the try, so the dialog closes even when the body
                    // fails to parse.
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (1 == jsonObject.getInt("result")) {
                        setResult(RESULT_OK);
                        finish();
                        managerToast.getCustomToast("保存成功").show();
                    } else {
                        managerToast.getCustomToast(jsonObject.getString("msg")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    managerToast.getCustomToast("保存失败").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络错误").show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Adds one Province per array element to provinceList without clearing it, then installs a new
     * adapter only after the whole array parsed. A JSONException part-way keeps the entries
     * already added but sets no adapter. A missing key leaves that field unset; each element of a
     * nested "list" becomes a City through JsonUtil.
     */
    private void praseJson(String jsonStr) {
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Province province = new Province();
                if (jsonObject.has("code")) {
                    province.setCode(jsonObject.getString("code"));
                }
                if (jsonObject.has("name")) {
                    province.setName(jsonObject.getString("name"));
                }
                if (jsonObject.has("level")) {
                    province.setLevel(jsonObject.getString("level"));
                }
                if (jsonObject.has("pcode")) {
                    province.setPcode(jsonObject.getString("pcode"));
                }
                if (jsonObject.has("list")) {
                    List<City> cityList = new ArrayList<>();
                    JSONArray cityArray = jsonObject.getJSONArray("list");
                    for (int j = 0; j < cityArray.length(); j++) {
                        City city = JsonUtil.convertJsonToObj(cityArray.getJSONObject(j), City.class);
                        cityList.add(city);
                    }
                    province.setCityList(cityList);
                }
                provinceList.add(province);
            }
            provinceLv.setAdapter(new ProvinceAdapter());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            // When the city screen reports RESULT_OK this screen passes it on and closes, so the
            // original caller gets a single result; any other result leaves the province list
            // open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Reads provinceList directly, so each redraw shows the list as it stands.
     */
    private class ProvinceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return provinceList.size();
        }

        @Override
        public Object getItem(int position) {
            return provinceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder pattern: a new row is inflated and its TextView found once, then recycled
            // rows take the holder back from their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ModifierProvinceActivity.this).inflate(R.layout.item_province_lv, null);
                viewHolder.province = (TextView) convertView.findViewById(R.id.province);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Province province = provinceList.get(position);
            // Only the province name is shown.
            viewHolder.province.setText(province.getName());
            return convertView;
        }

        class ViewHolder {
            TextView province;
        }
    }
}
