/*
 * Keeps one shared instance that opens the IMLOGIN and FULLQUIT preference files when it is built
 * and stores a message listener set by callers. setupParamsAndLogin checks the app cache for a
 * WEBIM entry before going further. The private helpers test whether another package's activity is
 * in front and post a chat notification whose text, sound and vibration follow the user's saved
 * settings. Construction reads LocalApplication.appContext, so that must be set before the first
 * getInstance call.
 */
package com.obtania.forummaoyt.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import java.util.List;

public class YuntxUtil {
  
	private static final String TAG = YuntxUtil.class.getSimpleName();

	private SharedPreferences imLoginPreferences;
	private MessageReciveListener myListener;
	private LoginFinishListener myLoginListener;
	private SharedPreferences fullQuitPreferences;
	
	public interface MessageReciveListener {
		void onReciveMessage(String msg);
	}
	
	public interface LoginFinishListener {
		void loginFinish();
	}
	
	public static YuntxUtil mInstance;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static YuntxUtil getInstance() {
		if (mInstance == null) {
			mInstance = new YuntxUtil();
		}
		return mInstance;
	}
	
	/**
	 * Both preference files are opened from LocalApplication.appContext here, so that context must
	 * be non-null by now.
	 */
	private YuntxUtil() {
		imLoginPreferences = 
				LocalApplication.appContext.getSharedPreferences("IMLOGIN", Context.MODE_PRIVATE);
		fullQuitPreferences = LocalApplication.appContext.getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE);
	}
	
	public void setMessageListener(MessageReciveListener listener) {
		this.myListener = listener;
	}

	public void setupParamsAndLogin()
	{

	  // Returns early when the app cache has no WEBIM entry; the log line marks that case.
	  if(LocalApplication.cache.getAsString("WEBIM")==null){
		Log.i(TAG, "nooooooooo");
		return;
	  }

	}

	/**
	 * Returns true for a null context, or when the top activity of the most recent task belongs to
	 * another package. It returns false only when this app's own package is on top.
	 */
	private boolean isBackground(Context context) {
		if (null == context) {
			return true;
		}
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
				.getRunningTasks(1);
		String runningActivity = tasksInfo.get(0).topActivity.getPackageName();
		if (null == runningActivity
				|| !runningActivity.equals(LocalApplication.appContext.getPackageName())) {
			return true;
		}
		return false;
	}
	

	private void showNotify(String targetId) {
		int num = ChatDbUtil.queryTotalNum(targetId);
		int buyerCount = ChatDbUtil.queryBuyerTotalNum(targetId);
		// buyerCount comes before num in the text, so 2 buyers and 5 messages read as 2 buyers
		// having sent 5 messages.
		String tips = "有"+ buyerCount +"个买家给您发来" + num + "条消息，请查看";
		Context context = LocalApplication.appContext;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("YTXIMXP", "YTXIMXP");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// refreshes its extras each time.
		PendingIntent p = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle("示例网即时询盘")
				.setContentIntent(p).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.appicon0);
		builder.setContentText(tips);

		// Missing settings fall back to sound off, vibration on and content shown.
		boolean msgRing = ManagerSharedpreferences
				.getInstance().getPreferencesSetting(context)
				.getBoolean("SETTINGSOUND", false);
		Boolean soundNotifyOn = msgRing;
		boolean msgVibrate = ManagerSharedpreferences
				.getInstance().getPreferencesSetting(context)
				.getBoolean("SETTINGVIBRATION", true);// 震动
		Boolean shakeNotifyOn = msgVibrate;
		boolean msgContent = ManagerSharedpreferences
				.getInstance().getPreferencesSetting(context)
				.getBoolean("SETTINGCONTENT", true);// 通知栏显示
		Boolean showContentNotifyOn = Boolean.valueOf(msgContent);
		// Clears the text set above when the user has chosen to hide message content.
		if (!showContentNotifyOn) {
			builder.setContentText(null);
		}

		// Exactly one of the four branches runs, and it replaces the DEFAULT_ALL set above. With
		// the default settings (no sound, vibration on), the result is DEFAULT_VIBRATE.
		if (soundNotifyOn && shakeNotifyOn) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		// 只有声音
		if (soundNotifyOn && !shakeNotifyOn) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		// 只有震动
		if (!soundNotifyOn && shakeNotifyOn) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		// 全关
		if (!soundNotifyOn && !shakeNotifyOn) {
			// With both sound and vibration off, only the default light remains.
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}

		// The fixed id 1 means each call replaces the previous notification instead of adding
		// another one.
		LocalApplication.mNotificationManager.notify(1,
				builder.build());
	}
}
