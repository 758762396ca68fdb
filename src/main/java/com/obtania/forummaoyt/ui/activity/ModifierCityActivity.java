/*
 * Screen for choosing the user's city, either from a list or from a located city name, and saving
 * the choice to the server. The opener passes a located city name ("localCity") and a serialized
 * City list ("citylist") as intent extras. onCreate finds the views, reads the extras, then wires
 * the listeners, so that each step can rely on the fields set by the one before. Tapping a row
 * sends that city's pcode and code to the setUserCity endpoint. Tapping the located-city row sends
 * the URL-encoded name to GetCityInfoByApp. Both requests carry the cached user id and EC_AUTH3
 * token and go through the shared Volley queue. A JSON result of 1 sets RESULT_OK and finishes;
 * any other result shows the server's msg.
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
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifierCityActivity extends ParentActivity {
    private ImageView backIv;//返回键
    private TextView localTv;//定位城市
    private ListView cityLv;//城市列表
    private LinearLayout localLayout;//定位城市布局
    private String localCity;//定位到城市名
    private List<City> cityList;//城市列表
    private ManagerLodingDialog managerLodingDialog;//加载对话框
    /**
     * Holds the loading dialog from the most recent request, so each response handler dismisses
     * whichever dialog was shown last.
     */
    private Dialog dialog;//加载对话框
    private ManagerToast managerToast;//通用土司

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier_city);
        //找控件
        findViews();
        //接受值
        initGetIntent();
        //加载数据
        initViews();
    }

    //找控件
    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        localTv = (TextView) findViewById(R.id.local_city);
        cityLv = (ListView) findViewById(R.id.city_lv);
        localLayout = (LinearLayout) findViewById(R.id.local_layout);

    }

    //接受值
    private void initGetIntent() {
        Intent intent = getIntent();
        localCity = intent.getStringExtra("localCity");
        // The extra must be an ArrayList of City, or the cast throws. If the extra is missing this
        // is null, and the list is then left without an adapter.
        cityList = (ArrayList<City>) intent.getSerializableExtra("citylist");
    }

    private void initViews() {
        if (!TextUtils.isEmpty(localCity)) {
            localTv.setText(localCity);
        } else {
            localTv.setText("获取失败");
        }
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes cityList directly, which holds because the adapter's item
                // ids are positions.
                final String code = cityList.get(position).getCode();
                final String pcode = cityList.get(position).getPcode();
                // managerLodingDialog and managerToast are assigned at the end of initViews, which
                // runs before any row can be tapped.
                dialog = managerLodingDialog.createLoadingDialog(ModifierCityActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Assumes a User object is cached under "USER". A missing entry makes this line
                // throw.
                String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
                String auth = LocalApplication.cache.getAsString("EC_AUTH3");
                // The city parameter is the parent code, a slash, and then the code. Unlike the
                // located-city path, this value is not URL-encoded.
                String url = "https://api.forum.example/index.php?r=userProfile/setUserCity&ec_uid=" + uid +
                        "&ec_auth3=" + auth + "&city=" + pcode + "/" + code;//保存用户城市
                MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Success requires the integer result field to equal 1. If result or
                            // msg is missing, or the body is not JSON, the catch shows a
                            // save-failed toast instead.
                            if (1 == jsonObject.getInt("result")) {
                                managerToast.getCustomToast("保存成功").show();
                                setResult(RESULT_OK);
                                finish();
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
                    public void onErrorResponse(VolleyError volleyError) {
                        // The dialog is dismissed on network failure as well, so it never stays on
                        // screen after a request ends.
                        dialog.dismiss();
                        managerToast.getCustomToast("网络不通").show();
                    }
                });
                HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);

            }
        });
        if (cityList != null) {
            cityLv.setAdapter(new CityAdapter());
        }
        //创建加载对话框
        managerLodingDialog = ManagerLodingDialog.getInstance();
        //初始化土司管理者
        managerToast = ManagerToast.getInstance();
        // The toast manager is a singleton, so it is pointed at this activity on every creation.
        managerToast.initToastManager(ModifierCityActivity.this);
        localLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a located name, no request is made and only a toast is shown.
                if (!TextUtils.isEmpty(localCity)) {
                    dialog = managerLodingDialog.createLoadingDialog(ModifierCityActivity.this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    getCityInfo(localCity);
                } else {
                    managerToast.getCustomToast("无法获取当前位置").show();
                }

            }
        });
    }

    /**
     * Reports the located city by name, and the server resolves it to its own codes. There is no
     * separate save step on the client, so result 1 is treated as saved.
     */
    private void getCityInfo(String localCity) {//接受返回的城市编码
        String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        String auth = LocalApplication.cache.getAsString("EC_AUTH3");
        // The one-argument URLEncoder.encode uses the platform default charset to escape the city
        // name.
        String url = "https://api.forum.example/index.php?r=userProfile/GetCityInfoByApp&ec_uid=" + uid +
                "&ec_auth3=" + auth + "&city=" + URLEncoder.encode(localCity);//获取城市编码网址
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                try {
                    // The dialog is dismissed before parsing, so it closes even if the body is not
                    // valid JSON. In that case the exception is only logged and no toast appears.
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(json);
                    int result = jsonObject.getInt("result");
                    if (1 == result) {
                        setResult(RESULT_OK);
                        finish();
                        // The toast is shown after finish(), since the toast manager is not tied
                        // to this screen's views.
                        managerToast.getCustomToast("保存成功").show();
                    } else {
                        managerToast.getCustomToast(jsonObject.getString("msg")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                managerToast.getCustomToast("网络错误").show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);

    }

    /**
     * Shows each City's name in one row. Rows come straight from cityList, so the list must not
     * change while it is displayed.
     */
    private class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            return cityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                // The row is inflated with a null parent, so its root layout parameters are not
                // applied.
                view = LayoutInflater.from(ModifierCityActivity.this).inflate(R.layout.item_province_lv, null);
                holder.province = (TextView) view.findViewById(R.id.province);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            City city = cityList.get(position);
            // The row layout includes an arrow, and this list hides it on every row, recycled ones
            // included.
            holder.arrow.setVisibility(View.GONE);

            holder.province.setText(city.getName());
            return view;
        }

        class ViewHolder {
            TextView province;
            ImageView arrow;
        }
    }

}
