package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * VoIP dial state screen, opened by the dial pad (FragmentVoip) once the number is typed, points
 * are left and the microphone may be used. Extras: "num" (as typed), optional "name" (the contact
 * handed over from a profile) and "code" (the country code without "+", from CountryActivity).
 * <p>
 * The call is placed by the trade server (the "app/" routes, token in "&token=", reply
 * {"result":0,"data":{..},"message":..}): VOIP_CALL with "&to=" = code + number gives the call's
 * "callsid"; the screen then shows the call as running with its duration until hang-up, which
 * sends VOIP_HANGUP with that callsid. Calls then appear in VoipHistoryActivity under the same
 * callsid. Afterwards the remaining points (StringUtil.POINT_INFO_URL) are stored again under
 * StringUtil.SP_Point in "FULLQUIT", as the dial pad reads them before the next call. A refused or
 * failed call shows the reason and closes shortly after.
 */
public class DialstateActivity extends ParentActivity {

    /** Places a call to "&to=" (country code + number, digits, '*' and '#'); gives data.callsid. */
    static final String VOIP_CALL = UtilString.DOMAINSNEW1 + "?r=app/voipcall";
    /** Ends the call "&callsid=". */
    static final String VOIP_HANGUP = UtilString.DOMAINSNEW1 + "?r=app/voiphangup";

    private static final String TAG_CALL = "dialstateCall";
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private static final int CLOSE_DELAY_MS = 1500;

    private TextView nameTv, numberTv, stateTv;
    private ImageView hangupIv;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String callsid;
    private long startedAt;
    private boolean ended;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            stateTv.setText("通话中 " + formatDuration((SystemClock.elapsedRealtime() - startedAt) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dialstate);
        nameTv = (TextView) findViewById(R.id.name_tv);
        numberTv = (TextView) findViewById(R.id.number_tv);
        stateTv = (TextView) findViewById(R.id.state_tv);
        hangupIv = (ImageView) findViewById(R.id.hangup_iv);

        String num = getIntent().getStringExtra("num");
        String name = getIntent().getStringExtra("name");
        String code = getIntent().getStringExtra("code");
        String number = dialNumber(code, num);
        String typed = dialNumber(null, num);
        String shown = TextUtils.isEmpty(code) ? typed : "+" + code + " " + typed;
        nameTv.setText(TextUtils.isEmpty(name) ? shown : name);
        numberTv.setText(shown);
        numberTv.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        hangupIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        if (TextUtils.isEmpty(number)) {
            end("号码无效");
            return;
        }
        call(number);
    }

    /**
     * The number the server dials: the country code (if any) before the typed number, keeping
     * only digits, '*' and '#': code "44" and "20-1234" give "44201234", no code and
     * "+44 20 1234" give "44201234".
     */
    static String dialNumber(String code, String num) {
        StringBuilder sb = new StringBuilder();
        String all = (code == null ? "" : code) + (num == null ? "" : num);
        for (char c : all.toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '*' || c == '#') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private String token() {
        return LocalApplication.cache.getAsString(USERTOKEN);
    }

    private void call(String number) {
        stateTv.setText("正在呼叫...");
        String url;
        try {
            url = VOIP_CALL + "&to=" + URLEncoder.encode(number, "utf-8") + "&token=" + token();
        } catch (UnsupportedEncodingException e) {
            return;
        }
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ended) {
                    JSONObject placed = response.optJSONObject("data");
                    String sid = placed == null ? null : placed.optString("callsid", null);
                    if (response.optInt("result", -1) == 0 && !TextUtils.isEmpty(sid)) {
                        sendHangup(sid);
                    }
                    return;
                }
                if (response.optInt("result", -1) == 0) {
                    JSONObject data = response.optJSONObject("data");
                    callsid = data == null ? null : data.optString("callsid", null);
                    startedAt = SystemClock.elapsedRealtime();
                    handler.post(tick);
                } else {
                    end(response.optString("message", "呼叫失败"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!ended) {
                    end("网络连接错误，呼叫失败");
                }
            }
        });
        request.setTag(TAG_CALL);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void hangUp() {
        if (ended) {
            return;
        }
        // a call the server has not placed yet is ended once its reply arrives
        if (!TextUtils.isEmpty(callsid)) {
            sendHangup(callsid);
        }
        end("通话结束");
    }

    private void sendHangup(String sid) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(VOIP_HANGUP + "&callsid=" + sid
                + "&token=" + token(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshPoints();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Shows the final state and closes the screen a moment later.
     */
    private void end(String text) {
        ended = true;
        handler.removeCallbacks(tick);
        stateTv.setText(text);
        hangupIv.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, CLOSE_DELAY_MS);
    }

    /**
     * Stores the points left after the call where the dial pad looks before the next one.
     */
    private void refreshPoints() {
        final Context appContext = getApplicationContext();
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.POINT_INFO_URL + "&token=" + token(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.optInt("result", -1) == 0) {
                                int point = Integer.valueOf(response.getJSONObject("data").getString("leftpoints"));
                                appContext.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE)
                                        .edit().putInt(StringUtil.SP_Point, point).commit();
                            }
                        } catch (Exception e) {
                            // keeps the stored value
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        // leaving the screen ends the call
        hangUp();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (!ended) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_CALL);
        }
        super.onDestroy();
    }
}
