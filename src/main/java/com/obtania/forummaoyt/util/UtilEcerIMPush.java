/*
 * Turns an incoming chat message into a system notification when the app's process is not in the
 * foreground. PushNotify first plays a tone and vibrates according to the stored settings. It then
 * builds text from the message's display type and, for session types 1 and 2, passes it to
 * doNotification. doNotification picks the screen to open on tap, wraps it in a PendingIntent and
 * posts it under a rotating id kept in the static pushId, so at most 20 notifications are shown.
 * The vibrator handle and last notify time are also kept in static fields.
 */
package com.obtania.forummaoyt.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.ui.activity.MainActivity;

import java.util.List;

public class UtilEcerIMPush {

    private static  Logger logger = Logger.getLogger(UtilEcerIMPush.class);
    private static int pushNum =0;
    /**
     * Id of the last posted notification. It starts at 1, so the first post uses id 2; ids count
     * up to 20 and then wrap to 1.
     */
    private static int pushId = 1;
    private static  long notifyTime;

    public static void PushNotify(MessageEntity entity, Context ctx) {
        // Messages that arrive while the app is in the foreground return here with no sound,
        // vibration or notification.
        if (isBackground(ctx)) {
            if (null != entity) {
                    //提醒
                    Boolean isVoice =  ManagerSharedpreferences.getInstance().getPreferencesSetting(ctx).getBoolean("SETTINGSOUND", false);
                    Boolean isShock = ManagerSharedpreferences.getInstance().getPreferencesSetting(ctx).getBoolean("SETTINGVIBRATION", true);
                    if (isVoice) {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone rt = RingtoneManager.getRingtone(ctx.getApplicationContext(), uri);
                        // Plays the default notification tone once.
                        rt.play();
                    }
                    if (isShock) {
                        // The Vibrator is looked up once and cached in the static field for later
                        // calls.
                        if (mVibrator == null) {
                            mVibrator = (Vibrator) ctx.getApplicationContext().getSystemService(
                                    Service.VIBRATOR_SERVICE);
                        }
                        // Vibrates for 1000 ms.
                        mVibrator.vibrate(1000);
                    }
                    notifyTime = System.currentTimeMillis();

                    int sessionType = entity.getSessionType();
                    // Other session types still get the sound and vibration above, but no
                    // notification.
                    if (sessionType == 1 || sessionType == 2) {
                        String content = "";
                        int displayType = entity.getDisplayType();
                        String sendUserEmail = entity.getFromusername();

                        logger.e("" + displayType);
                        // Types 1, 4 and 9 show the message text and the others a fixed label. An
                        // unknown type is skipped, after sound and vibration have already fired.
                        switch (displayType) {
                            case 1:
                                content = entity.getContent();
                                break;
                            case 2:
                                content = "[Picture]";
                                break;
                            case 3:
                                content = "[Voice]";
                                break;
                            case 4:
                                content = entity.getContent();
                                break;
                            case 6:
                                content = "[询盘红包]" ;
                                break;
                            case 8:
                                content = "[File]";
                                break;
                            case 9:
                                content = entity.getContent();
                                break;
                            default:
                                logger.e("displaytype is illegal,cause by #displaytype#" + displayType);
                                return;
                        }
                        switch (sessionType) {
                            case 1:
                                doNotification(ctx, content, sendUserEmail, false, entity,"");
                                break;
                            case 2:
                                // The group is looked up by the message's toId as a string key.
                                // With no entry or an empty name, groupName is "" and
                                // doNotification falls back to its fixed title.
                                GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(entity.getToId()));
                                if(groupChat!=null&&!TextUtils.isEmpty(groupChat.getName())){//有群组信息，则显示群名称
                                    doNotification(ctx, content, sendUserEmail, false, entity,groupChat.getName() );
                                }else {//无群组名称信息，暂时显示无名称
                                    doNotification(ctx, content, sendUserEmail, false, entity,"" );
                                }
                                break;
                        }
                    }
                }
            }
    }

    /**
     * Shared across calls and filled lazily by PushNotify.
     */
    private static  Vibrator mVibrator;
    /**
     * When isFriest is true, the tap intent only carries the package; otherwise the message flag
     * decides which screen opens. An empty groupName gives the fixed title.
     */
    public static void doNotification(Context ctx, String content, String sendUserEmail, boolean isFriest, MessageEntity entity ,String groupName) {

        notifyTime = System.currentTimeMillis();

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // On API 26 and later a notification needs a channel. Creating channel "1" again on later
        // calls keeps the existing channel's importance and light settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "1";
            String CHANNEL_NAME = "Channel1";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
        } else {
            // Older versions build the notification without a channel id.
            mBuilder = new NotificationCompat.Builder(ctx);
        }
        Intent resultIntent;
        if (isFriest) {
            resultIntent = new Intent();
            resultIntent.setPackage("com.obtania.forummaoyt");
        } else {
            // Flags 10000 and 10007 open the chat screen. PeerId is the sender for session type 1
            // and toId otherwise.
            if(entity.getFlag() ==10000 || entity.getFlag() ==10007){
                //跳转到聊天页面
                resultIntent = new Intent(ctx, EChatActivity.class);
                resultIntent.putExtra("chat_session_key", entity.getSessionKey());
                if (entity.getSessionType() == 1) {
                    resultIntent.putExtra("PeerId", String.valueOf(entity.getFromId()));
                } else {
                    resultIntent.putExtra("PeerId", String.valueOf(entity.getToId()));
                }
                resultIntent.putExtra("Eventid",String.valueOf(entity.getEventid()));
                resultIntent.putExtra("EMAIL",entity.getFromusername());//对方邮箱名
                resultIntent.putExtra("flag",entity.getFlag());
                // The unread count passed to the chat screen is 1 for each notification.
                resultIntent.putExtra("NoReadNum",1);

            }else if (entity.getFlag() ==10007){
                resultIntent = new Intent(ctx, EChatActivity.class);
                resultIntent.putExtra("chat_session_key", entity.getSessionKey());
                resultIntent.putExtra("PeerId", String.valueOf(entity.getFromId()));
                resultIntent.putExtra("Eventid",String.valueOf(entity.getEventid()));
                resultIntent.putExtra("EMAIL",entity.getFromusername());//对方邮箱名
                resultIntent.putExtra("flag",entity.getFlag());
                resultIntent.putExtra("NoReadNum",1);

            }else {
                // Any other flag opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
                // instance at the top of the task and delivers the intent to its onNewIntent.
                resultIntent = new Intent(ctx, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("flag", "NOTIFICATION");
            }

        }

        // The request code matches the id this notification is posted under, so each shown
        // notification keeps its own PendingIntent and extras.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, pushId % 20 + 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The body reads "sender: content". DEFAULT_ALL asks for the system sound, vibration and
        // lights, which on API 26 and later the channel settings govern.
        mBuilder.setContentTitle(TextUtils.isEmpty(groupName)?"示例商城":groupName)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(sendUserEmail + ": " + content)
                .setSmallIcon(R.drawable.appicon0);

        Notification notification = mBuilder.build();
        // AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Worked cycle: ids go 2, 3 … 20. When pushId is 20, every shown notification is cleared,
        // and the next one is posted as 1.
        if (pushId == 20) {//最多保留20条通知
            mNotificationManager.cancelAll();
            pushId = 0;
        }
        mNotificationManager.notify(++pushId, notification);
    }

    /**
     * Finds this app's own process by package name and reports background when its importance is
     * anything other than FOREGROUND. If that process is not in the list, it returns false.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfo) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="
                        + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
