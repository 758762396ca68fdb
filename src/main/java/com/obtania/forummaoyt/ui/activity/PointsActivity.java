/*
 * Shows the user's coin balance. A value passed in the "coin" extra appears at once, then a Volley
 * request to the user-coins endpoint refreshes it. The request is authenticated with the EC_AUTH3
 * token and the user id, both read from the application cache. A second row opens NoteDescActivity
 * for a fixed thread id.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsActivity extends ParentActivity {
    /**
     * Filled first from the intent extra and later overwritten by the server response.
     */
    TextView coins;
    RelativeLayout getcoins;
    ImageView back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);
        // initviews must run first because the response callback in intdata writes into the coins
        // view.
        initviews();
        intdata();
    }
    private void intdata() {
        // Expects the cache to hold both "EC_AUTH3" and a "USER" object; the cast to User fails if
        // "USER" holds any other type.
        String url = "https://api.forum.example/index.php?r=userInfo/GetUserCoins&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3")+
                "&ec_uid="+( (User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                ;
        MyStringObjectRequest request=new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsons=null;
                try {
                    jsons=new JSONObject(s);

                    if(jsons.has("result")){
                        // Only result 1 updates the balance; any other result shows the server's
                        // "msg" as a toast, if there is one.
                        if(jsons.getInt("result")==1){

                            if(jsons.has("data")){
                                JSONObject data=jsons.getJSONObject("data");

                                if(data.has("coins")){
                                    int coinCount=data.getInt("coins");
                                    // Balances of 10000 and above are shown in units of ten
                                    // thousand with two decimals, e.g. 25000 becomes 25000/10000 =
                                    // 2.5 and displays as "2.50万"; smaller balances are shown as
                                    // plain integers.
                                    if(coinCount>=10000){
                                        DecimalFormat decimalFormat=new DecimalFormat("0.00");

                                       String result = decimalFormat.format((float) coinCount / (float) 10000);
                                        coins.setText(result+"万");
                                    }else {
                                        coins.setText(coinCount+"");
                                    }

                                }
                            }

                        }else if(jsons.has("msg")){
                            Toast.makeText(PointsActivity.this,jsons.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, so the balance stays at the value from
                    // the intent or the layout.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley failure, such as a timeout or an HTTP error, shows the same generic
                // "network error" toast.
                Toast.makeText(PointsActivity.this,"网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void initviews() {
        back=(ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        coins=(TextView) findViewById(R.id.points);
        // Shows the caller's known balance right away so the screen is not blank while the request
        // is in flight.
        if(getIntent().getStringExtra("coin")!=null){
            coins.setText(getIntent().getStringExtra("coin"));
        }
        getcoins=(RelativeLayout) findViewById(R.id.getpoints);
        getcoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PointsActivity.this,NoteDescActivity.class);
                // The thread id is passed as a String extra under "TID", so the receiving activity
                // is expected to read it as a string.
                i.putExtra("TID",String.valueOf(2136677));
                startActivity(i);
            }
        });

    }
}
