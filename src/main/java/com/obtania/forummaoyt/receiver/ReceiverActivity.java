/*
 * Routes a VIEW intent that carries a JSON payload in its extras to WelcomeActivity, copying the
 * parsed fields into launch extras and then finishing itself. A msg_data payload is checked first:
 * one that holds av_app_id becomes an audio/video call launch, and anything else becomes a chat
 * launch. Otherwise a data payload is routed by the first non-empty key among tid, inquiry_id,
 * notifytype and inquiry_type. Invalid JSON, no payload or no data URI all fall back to a bare
 * WelcomeActivity launch, while an intent with any other action starts nothing and leaves this
 * activity open.
 */
package com.obtania.forummaoyt.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.util.UtilLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The data URI is only checked for presence; the payload itself is read from the
            // extras.
            if (intent.getData() != null) {
                // This runs before hasExtra is checked, so the value passed here may be null.
                UtilLog.e("HuaweiReceiver448", intent.getStringExtra("msg_data"));
                if (intent.hasExtra("msg_data")) {
                    String data=intent.getStringExtra("msg_data");

                    try {
                        JSONObject json = new JSONObject(data);
//                        音视频通话的华为推送
                        if (json.has("av_app_id")) {
                            // Defaults for missing keys: room "0", video off, event 0, session
                            // type 1, sender 0, name "?", app 0. The room id stays a string and is
                            // parsed with Integer.valueOf when it goes into the extras, so for
                            // example "1024" becomes 1024.
                            String roomid = "0";
                            boolean videoable=false;
                            int eventid=0;
                            int  type=1;
                            int fromid=0;
                            String name="?";
                            int appid=0;

                            if (json.has("room_id"))   roomid=json.getString("room_id");

                            // A stream_type of 2 enables video; any other value, or a missing key,
                            // leaves videoEnable false.
                            if (json.has("stream_type")) {
                                int stream_type = json.getInt("stream_type");
                                if ( 2 == stream_type ) {
                                    videoable = true;
                                }
                            }

                            if (json.has("event_id")) eventid=json.getInt("event_id");
                            // getInt also accepts numeric strings such as "3"; a non-numeric value
                            // throws JSONException and leads to the bare launch in the catch block
                            // below.
                            if (json.has("session_type")) type=json.getInt("session_type");
                            if (json.has("from_user_id"))  fromid=json.getInt("from_user_id");
                            if (json.has("from_user_name"))  name=json.getString("from_user_name");
                            if (json.has("app_id"))  appid=json.getInt("app_id");

                            // Apart from roomId and videoEnable, the extra keys match those of the
                            // chat branch; typevodice is "typevodice" here and "typetext" there.
                            Intent toyushe = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            toyushe.putExtra("typevodice", "typevodice");
                            toyushe.putExtra("roomId", Integer.valueOf(roomid));
                            toyushe.putExtra("videoEnable", videoable);
                            toyushe.putExtra("eventId", eventid);
                            toyushe.putExtra("sessiontype", type);
                            toyushe.putExtra("toid", fromid);
                            toyushe.putExtra("name", name);
                            toyushe.putExtra("appid", appid);
                            // Calling finish right after the launch removes this activity, so
                            // pressing back does not return to it.
                            toyushe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(toyushe);
                            finish();
                        }   else{
//                            IM    华为推送
                            int appid = 0;
                            int eventid=0;
                            String name = "?";
                            int type=1;
                            int toId=0;

                            if (json.has("app_id")) appid = json.getInt("app_id");
                            if (json.has("event_id")) eventid=json.getInt("event_id");
                            if (json.has("from_user_name")) name = json.getString("from_user_name");
                            if (json.has("msg_type"))   type= json.getInt("msg_type");
                            // Any msg_type above 16 becomes type 2, so 20 becomes 2, while 16 and
                            // below pass through unchanged.
                            if (type>16){  type=2;}
                            // Type 1 targets the sender's user id; every other type reads
                            // to_session_id, so msg_type 2 or a remapped 20 uses the session id.
                            if (1 == type) {
                                if (json.has("from_user_id")) toId = json.getInt("from_user_id");
                            }else {
                                if (json.has("to_session_id")) toId = json.getInt("to_session_id");
                            }


                            Intent toim = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            toim.putExtra("typevodice", "typetext");
                            toim.putExtra("eventId", eventid);
                            toim.putExtra("toid", toId);
                            toim.putExtra("name", name);
                            toim.putExtra("appid", appid);
                            // sessiontype carries the possibly remapped msg_type, not a
                            // session_type key.
                            toim.putExtra("sessiontype", type);
                            toim.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(toim);
                            finish();
                            // finish only schedules teardown, so this log still runs.
                            UtilLog.e("HuaweiReceiver4410","finish");
                        }

                    } catch (JSONException e) {
                        e.getMessage();
                        Intent intenttemp = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                        intenttemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intenttemp);
                        finish();
                    }
                }else if(intent.hasExtra("data")){
                    String data=intent.getStringExtra("data");
                    UtilLog.e("HuaweiReceiver449", intent.getStringExtra("data"));
                    try {

                        JSONObject json = new JSONObject(data);
                      
                        // Every key defaults to "" when missing, so the routing below treats
                        // absent and empty values alike.
                        String InquiryId = json.has("inquiry_id") ? json.getString("inquiry_id") : "";
                        String InquiryType = json.has("inquiry_type") ? json.getString("inquiry_type") : "";
                        String notifytype = json.has("notifytype") ? json.getString("notifytype") : "";
                        String notifyid = json.has("notifyid") ? json.getString("notifyid") : "";
                        String notifysubid = json.has("notifysubid") ? json.getString("notifysubid") : "";
                        String pid = json.has("pid") ? json.getString("pid") : "";
                        String tid = json.has("tid") ? json.getString("tid") : "";
                        String page = json.has("page") ? json.getString("page") : "";
                        // A present inquiry_id_new is turned into its string form, so 57 becomes
                        // "57".
                        String newNotifyId = json.has("inquiry_id_new") ? json.get("inquiry_id_new").toString() : "";
                     
                        // For example, a payload with both tid and inquiry_id takes this branch
                        // and drops the inquiry id; page and pid may be passed as empty strings.
                        if (!TextUtils.isEmpty(tid)) {
                            Intent intentNotification = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            intentNotification.putExtra("page", page);
                            intentNotification.putExtra("TID", tid);
                            intentNotification.putExtra("pid", pid);
                            intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentNotification);
                            finish();
                        } else if (!TextUtils.isEmpty(InquiryId)) {
                            Intent intent1 = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            intent1.putExtra("IID", InquiryId);
                            // An inquiry_type of "12" maps to 2 under the key "lable"; any other
                            // value, including "", maps to 1.
                            int label = InquiryType.equals("12") ? 2 : 1;
                            intent1.putExtra("lable", label);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent1);
                            finish();
                        } else if (!TextUtils.isEmpty(notifytype)) {
                            // Unlike the other routes, this launch sets no NEW_TASK flag; it
                            // starts from the activity's own context, which does not need one.
                            Intent intentNotice = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            intentNotice.putExtra("notifytype", notifytype);
                            intentNotice.putExtra("notifyid", notifyid);
                            intentNotice.putExtra("notifysubid", notifysubid);
                            intentNotice.putExtra("new_inquiry_id", newNotifyId);
                            startActivity(intentNotice);
                            finish();
                        } else if (!TextUtils.isEmpty(InquiryType)) {
                            Intent intent2 = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            intent2.putExtra("IMNOTIFY", true);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent2);
                            finish();
                        } else {
                            Intent intent3 = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent3);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                        Intent intenttemp = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                        intenttemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intenttemp);
                        finish();
                    }
                }else {
                    UtilLog.e("HuaweiReceiver448", "null");
                    Intent intenttemp = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                    intenttemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intenttemp);
                    finish();
                }
            } else {
                UtilLog.e("HuaweiReceiver448", "null");
                Intent intenttemp = new Intent(ReceiverActivity.this, WelcomeActivity.class);
                intenttemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intenttemp);
                finish();
            }
        }
    }
}
