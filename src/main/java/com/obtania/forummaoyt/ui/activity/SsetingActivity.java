/*
 * Settings screen that keeps three local chat alert preferences (sound, vibration, notifications)
 * in shared preferences and mirrors three server-side push switches fetched and changed over
 * Volley. Each local toggle writes its preference and, once the IM service has connected, sends
 * all three flags to the login manager through setPushNotify. The three server toggles are filled
 * by getNotifyStatus after initViews has found them; a click sends the new state through
 * setNotifyStatus, which flips the toggle back if the server refuses or the request fails. The
 * screen also opens document pages, shows the app version and signs the user out after
 * confirmation.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class SsetingActivity extends ParentActivity {
    ImageView back;

    /**
     * Stays null until onIMServiceConnected runs, so toggles changed before then only save
     * preferences and are first pushed on a later change.
     */
    private IMService imService;

    TextView banbenhao;

    ToggleButton togglenotify;
    Button quitnow;
    /**
     * Receives each PushEvent logged in onEventMainThread and the service connection messages.
     */
    private Logger logger = Logger.getLogger(MainActivity.class);

    /**
     * Shared Volley queue; the get and set requests carry tags so onDestroy can cancel them by
     * name.
     */
    private RequestQueue requestQueue;

    /**
     * The bottom sheet from showDialog, kept so its buttons can close it and onDestroy can dismiss
     * it if it is still open.
     */
    private Dialog mCameraDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sseting);
        // Binding is asynchronous; imService is filled later by the connector callback, not here.
        imServiceConnector.connect(this);
        EventBus.getDefault().register(this);

        ButterKnife.bind(this);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        initViews();
        // getNotifyStatus must follow initViews, because its response writes into bbsNotify,
        // inqueryNotify and dakaNotify, which are only found there.
        initdata();

        getNotifyStatus();
    }

    /**
     * Finds all toggles, sets their saved or default states, then attaches the listeners and page
     * links.
     */
    private void initViews() {

        ToggleButton togglesound = (ToggleButton) findViewById(R.id.togglesound);
        ToggleButton togglevibrate = (ToggleButton) findViewById(R.id.togglevibrate);
        togglenotify = (ToggleButton) findViewById(R.id.togglenotify);
        banbenhao = (TextView) findViewById(R.id.banbenhao);

        // Defaults here (sound off, vibration and notifications on) must match the ones read in
        // setPushNotify, or a never-saved key would show one state and send another.
        Boolean sound = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGSOUND", false);
        Boolean vibration = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGVIBRATION", true);
        Boolean notify = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGNOTIFY", true);
        // States are set before any listener is attached, so restoring them does not write
        // preferences or push settings.
        if (sound) {
            togglesound.setChecked(true);
        } else {
            togglesound.setChecked(false);
        }
        if (vibration) {
            togglevibrate.setChecked(true);
        } else {
            togglevibrate.setChecked(false);
        }
        if (notify) {
            togglenotify.setChecked(true);
        } else {
            togglenotify.setChecked(false);
        }

        // Fires on user taps and on setChecked calls that change the state; it saves the new value
        // and resends all three flags, not just sound.
        togglesound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                    editor.putBoolean("SETTINGSOUND", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                    editor.putBoolean("SETTINGSOUND", false);
                    editor.apply();
                }
                if (imService != null) {
                    setPushNotify(imService);
                }
            }
        });

        togglevibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                    editor.putBoolean("SETTINGVIBRATION", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                    editor.putBoolean("SETTINGVIBRATION", false);
                    editor.apply();
                }
                if (imService != null) {
                    setPushNotify(imService);
                }
            }
        });

        // Turning notifications on takes effect at once; turning them off only asks for
        // confirmation, and the preference is written in the dialog's OK handler.
        togglenotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                    editor.putBoolean("SETTINGNOTIFY", true);
                    editor.apply();
                    if (imService != null) {
                        setPushNotify(imService);
                    }
                } else {
                    showDialog();
                }
            }
        });
        // Each document link passes a title and an address to PrivateActivity under the keys
        // "lable" and "address".
        findViewById(R.id.textview1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsetingActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "服务协议");
                intent.putExtra("address", "http://account.portal.example/index.php?r=uc/agreement");
                startActivity(intent);
            }
        });
        findViewById(R.id.textview2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SsetingActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "隐私政策");
                intent.putExtra("address", "https://www.portal.example/privacy.html");
                startActivity(intent);
            }
        });

        bbsNotify = (ToggleButton) findViewById(R.id.bbs_notify);
        inqueryNotify = (ToggleButton) findViewById(R.id.inquery_notify);
        dakaNotify = (ToggleButton) findViewById(R.id.daka_notify);
        notifyTv = (TextView) findViewById(R.id.notify_web);
        // OnClickListener rather than OnCheckedChangeListener: by the time it runs the click has
        // already flipped the toggle, so isChecked is the requested state, and later setChecked
        // calls from the response handlers do not send another request.
        bbsNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("http", bbsNotify.isChecked() + "");
                if (bbsNotify.isChecked()) {
                    setNotifyStatus(1, 1);
                } else {
                    setNotifyStatus(0, 1);
                }
            }
        });
        inqueryNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inqueryNotify.isChecked()) {
                    setNotifyStatus(1, 2);
                } else {
                    setNotifyStatus(0, 2);
                }
            }
        });
        dakaNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dakaNotify.isChecked()) {
                    setNotifyStatus(1, 3);
                } else {
                    setNotifyStatus(0, 3);
                }
            }
        });
        notifyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SsetingActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "使用帮助");
                intent.putExtra("address", "https://api.forum.portal.example/html/android.html");
                startActivity(intent);
            }
        });
    }

    /**
     * The three server-side switches; push types 1, 2 and 3 in setNotifyStatus match bbsNotify,
     * inqueryNotify and dakaNotify in that order.
     */
    private ToggleButton bbsNotify;
    private ToggleButton inqueryNotify;
    private ToggleButton dakaNotify;
    private TextView notifyTv;

    /**
     * Sends one switch change as query parameters; open is 1 for on and 0 for off. For example,
     * unchecking dakaNotify appends open=0&push_type=3 along with the cached auth token and user
     * id.
     */
    private void setNotifyStatus(final int open, final int pushtype) {
        // Reads the cached token and user on each call, so the request uses whatever session is
        // current at click time.
        String SET_NOTIFY_STATUS = UtilString.SET_NOTIFY_STATUS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&open=" + open + "&push_type=" + pushtype;
        StringRequest category_request = new MyStringObjectRequest(SET_NOTIFY_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply without "result" leaves the toggle in its clicked state, the same
                    // outcome as success.
                    if (!json.has("result")) {
                        return;
                    }
                    int result_code = json.getInt("result");
                    // Result 1 keeps the state the click produced; any other code undoes it below.
                    if (1 == result_code) {

                    } else {
                        // Server rejected the change: revert the toggle
                        if (1 == pushtype) {
                            // Inverting whatever is shown undoes the click's flip without needing
                            // to remember the old state; setChecked here does not fire the click
                            // listener, so no request follows.
                            if (bbsNotify.isChecked()) {
                                bbsNotify.setChecked(false);
                            } else {
                                bbsNotify.setChecked(true);
                            }
                        } else if (2 == pushtype) {
                            if (inqueryNotify.isChecked()) {
                                inqueryNotify.setChecked(false);
                            } else {
                                inqueryNotify.setChecked(true);
                            }
                        } else if (3 == pushtype) {
                            if (dakaNotify.isChecked()) {
                                dakaNotify.setChecked(false);
                            } else {
                                dakaNotify.setChecked(true);
                            }
                        }

                        // Shows the returned result value as the message.
                        Toast.makeText(SsetingActivity.this, json.get("result").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure undoes the click the same way as a refusal, then shows a
                // short error toast.
                if (1 == pushtype) {
                    if (bbsNotify.isChecked()) {
                        bbsNotify.setChecked(false);
                    } else {
                        bbsNotify.setChecked(true);
                    }
                } else if (2 == pushtype) {
                    if (inqueryNotify.isChecked()) {
                        inqueryNotify.setChecked(false);
                    } else {
                        inqueryNotify.setChecked(true);
                    }
                } else if (3 == pushtype) {
                    if (dakaNotify.isChecked()) {
                        dakaNotify.setChecked(false);
                    } else {
                        dakaNotify.setChecked(true);
                    }
                }
                Toast.makeText(SsetingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // The tag matches the cancelAll call in onDestroy.
        category_request.setTag("setNotifyStatus");
        requestQueue.add(category_request);
    }

    /**
     * Fetches the three server switches once per screen opening and sets the toggles from the
     * "data" object of a successful reply.
     */
    private void getNotifyStatus() {
        String GET_NOTIFY_STATUS = UtilString.GET_NOTIFY_STATUS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest category_request = new MyStringObjectRequest(GET_NOTIFY_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.has("result")) {
                        return;
                    }
                    int result_code = json.getInt("result");
                    if (1 == result_code) {
                        if (!json.has("data")) {
                            return;
                        }
                        JSONObject data = json.getJSONObject("data");
                        if (data.has("bbs_msg_set")) {
                            // Comparing the toString of the value against "1" accepts both a
                            // number 1 and a string "1"; any other value turns the toggle off, and
                            // a missing key leaves it as the layout set it.
                            if (data.get("bbs_msg_set").toString().equals("1")) {
                                bbsNotify.setChecked(true);
                            } else {
                                bbsNotify.setChecked(false);
                            }
                        }
                        if (data.has("inquiry_msg_set")) {
                            if (data.get("inquiry_msg_set").toString().equals("1")) {
                                inqueryNotify.setChecked(true);
                            } else {
                                inqueryNotify.setChecked(false);
                            }
                        }
                        if (data.has("score_msg_set")) {
                            if (data.get("score_msg_set").toString().equals("1")) {
                                dakaNotify.setChecked(true);
                            } else {
                                dakaNotify.setChecked(false);
                            }
                        }

                    } else {
                        Toast.makeText(SsetingActivity.this, json.get("result").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        category_request.setTag("getNotifyStatus");
        requestQueue.add(category_request);
    }


    /**
     * Confirmation sheet for turning notifications off; a new Dialog is built on every call and
     * replaces the one held in mCameraDialog.
     */
    private void showDialog() {
        mCameraDialog = new Dialog(SsetingActivity.this, R.style.my_dialog);
        LinearLayout root = (LinearLayout) LayoutInflater.from(
                SsetingActivity.this).inflate(R.layout.dialog_notify, null);
        mCameraDialog.setContentView(root);
        // Only this path stores false and pushes it; dismiss() does not fire the cancel listener,
        // so the toggle stays off.
        root.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
                editor.putBoolean("SETTINGNOTIFY", false);
                editor.apply();
                if (imService != null) {
                    setPushNotify(imService);
                }
                mCameraDialog.dismiss();
            }
        });
        // cancel(), unlike dismiss(), runs the OnCancelListener below, which puts the toggle back
        // on.
        root.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCameraDialog.cancel();
            }
        });
        // Also runs on the back key or an outside touch. Setting the toggle to true fires its
        // change listener, which saves true and resends the flags, so every way out except OK
        // leaves notifications on.
        mCameraDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                togglenotify.setChecked(true);
            }
        });
        Window window = mCameraDialog.getWindow();
        // Pins the sheet to the bottom edge, spanning the full screen width.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = -20;
        int w = getResources().getDisplayMetrics().widthPixels;
        lp.width = w;
        // Measuring with 0 specs (unspecified) gives the inflated layout's natural height, which
        // is then used as the window height so the sheet fits its content.
        root.measure(0, 0);
        lp.height = root.getMeasuredHeight();

        lp.alpha = 9f;
        window.setAttributes(lp);
        mCameraDialog.show();
    }

    private void initdata() {
        // Shows the installed versionName prefixed with "V".
        banbenhao.setText("V" + getVersionName(this));
    }

    /**
     * 获取版本号
     */
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * 获取PackageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Stays null if the package lookup throws; the exception is only printed and null is
        // returned.
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Dispatches by view id: back closes the screen, quitnow asks for confirmation before signing
     * out, other ids are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.quitnow:
                // SimpleDialog is abstract here; only the submit callback does anything, the other
                // three leave the dialog's own handling unchanged.
                new SimpleDialog(SsetingActivity.this, "提示信息", "确认退出登录吗？", "确认", "取消", 8, 0, 0, false, false) {
                    @Override
                    public void dialogsubmitclick() {
                        // Result code 123 tells the calling activity that a sign-out happened; it
                        // must be set before finish to reach the caller.
                        setResult(123, new Intent());
                        // Posts through EventBus so the main screen can refresh its data for the
                        // signed-out state.
                        EventBus.getDefault().post(new ToflushMainactivitydata(0));
                        // Clears the kick-out flag before logOut.
                        IMLoginManager.instance().setKickout(false);
                        IMLoginManager.instance().logOut();
                        // The signed-in user goes too, so the next start asks for a sign-in.
                        LocalApplication.cache.remove("USER");
                        LocalApplication.cache.remove("EC_AUTH3");
                        // Drops the cached group data along with the session so the next account
                        // starts empty.
                        LocalApplication.groupMap.clear();
                        finish();
                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting and unregistering mirror the connect and register in onCreate, so no
        // service or event callback reaches the closed screen.
        imServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
        // Closes a sheet still on screen so its window does not outlive the activity.
        if (null != mCameraDialog && mCameraDialog.isShowing()) {
            mCameraDialog.dismiss();
            mCameraDialog = null;
        }
        // Cancelled Volley requests do not deliver their callbacks, so neither handler will touch
        // the toggles of this closed screen.
        requestQueue.cancelAll("getNotifyStatus");
        requestQueue.cancelAll("setNotifyStatus");
    }

    /**
     * EventBus calls this on the main thread for each PushEvent while the activity is registered;
     * the outcome is logged.
     */
    public void onEventMainThread(PushEvent event) {
        logger.e("PushEvent " + event.getEvent());
        switch (event.getEvent()) {
            case SET_PUSH_NOTIFY_FAIL:
                break;

            case SET_PUSH_NOTIFY_SUCCESS:
                break;
        }
    }

    /**
     * Reads the three saved preferences rather than the toggles, so it always sends the stored
     * state, with the same defaults as initViews.
     */
    private void setPushNotify(IMService imService) {
        int pushSound = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGSOUND", false) ? 1 : 0;
        int pushShake = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGVIBRATION", true) ? 1 : 0;
        int push = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGNOTIFY", true) ? 1 : 0;

        // The server expects inverted flags (1 = disabled)
        imService.getLoginManager().setPushNotify(push ^ 1, pushSound ^ 1, pushShake ^ 1);

    }


    /**
     * Field initializer, so the connector exists before onCreate calls connect on it.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");
        }

        @Override
        public void onIMServiceConnected() {
            logger.e("login#onIMServiceConnected");
            // From this point the toggle listeners and the dialog push their settings to the
            // service.
            imService = imServiceConnector.getIMService();
            try {
                IMService service = imService;
            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }
    };

}
