/*
 * Unrelated static helpers: dialing, a loading dialog, phone and email format checks, and a login
 * check against the app cache. It also has date-hour integers, number and file-size formatting, dp
 * conversion and a double-click guard. Only isFastClick keeps state, in the static lastTime shared
 * by all of its callers.
 */
package com.obtania.forummaoyt.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	
	/**
	 * 调用拨号接口
	 *
	 * @param phoneNum
	 *            电话号码
	 *
	 */
	public static void toCall(String phoneNum,Activity actvity) {
		// ACTION_DIAL opens the dialer with the number filled in; the call is not placed
		// automatically.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		actvity.startActivity(intent);
	}
	
	public static Dialog creatloaddialog(Activity a,String s){
		//加载框
		Dialog alertDialog = new Dialog(a, R.style.dialog);

		LayoutInflater inflater = a.getLayoutInflater();
		View layout = inflater.inflate(R.layout.loginanimator, null);

		ImageView animation_ring = (ImageView) layout.findViewById(R.id.ring);
		TextView text = (TextView)layout.findViewById(R.id.text);

		// An empty or null message hides the text view, so only the rotating ring shows.
		if (TextUtils.isEmpty(s)){
			text.setVisibility(View.GONE);
		}else {
			text.setText(s);
		}

		Animation animation_rotate = AnimationUtils.loadAnimation(a, R.anim.xz);
		animation_ring.startAnimation(animation_rotate);

		alertDialog.setContentView(layout);
		alertDialog.setCancelable(true);   //设置是否可以点击返回键取消
		// The dialog is returned without being shown; the caller must call show and later dismiss.
		return alertDialog;
	}

	public static boolean isPhone(String number) {
		// Accepts exactly 11 digits starting with 13x, 15x other than 154, or 18x. For example,
		// "13" followed by nine digits matches.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(number);
		return m.matches();
	}

	public static boolean isEmail(String mail) {
		/***
		 * 邮箱
		 *
		 * [a-zA-Z0-9_\\-\\.]+\\@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))[a-zA-Z]{2,4}][0-9]{1,3}\\]){1}
		 * 该版本严格验证邮箱合法性(验证到字符).
		 * "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"
		 */
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher m = pattern.matcher(mail);
		return m.matches();
	}
	
	public static boolean isLoinged(){
		
		// Logged in means a User is cached under "USER" and its getEc_uid() is not null.
		User user = (User) LocalApplication.cache.getAsObject("USER");
		return user != null && user.getEc_uid()!=null;
		
	}



	//由月、日、两位小时拼成的整数
	public static int getCurrentTime(){
		String currentday = Long.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		String month = Long.toString(Calendar.getInstance().get(Calendar.MONTH)+1);
		String currenthos= ""+Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<10){
			currenthos="0"+Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		}
		// Month and day are unpadded but the hour is padded: March 5 at 09:00 gives "3"+"5"+"09",
		// that is 3509.
		return Integer.valueOf(month+currentday+currenthos);
	}
    //由月、日和"24"拼成的整数
	public static int getStandardtime(){
		String currentday = Long.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		String month = Long.toString(Calendar.getInstance().get(Calendar.MONTH)+1);
		// The fixed "24" takes the place of the hour, so March 5 gives 3524.
		return Integer.valueOf(month+currentday+"24");
	}

	public static int getExpiretime() {
		// Adds 9 to the hour digits of getCurrentTime, so 3509 becomes 3518.
		return getCurrentTime()+9;
	}
	//判断null值
	public static boolean isNull(String str){
		// The four-letter text "null" is treated as empty, as are null and "".
		if(str==null||TextUtils.isEmpty(str)||str.equals("null")){
			return true;
		}
		return false;
	}


	public static String FormatNumber(Integer count) {//格式化数字
		String num = "";
		if (count != null) {
			// Groups thousands with the default locale's separator, for example 1234567 becomes
			// "1,234,567". A null count gives "".
			num = new DecimalFormat(",##0").format(count);
		}

		return num;
	}


	public static boolean isFastClick() {//防止连续点击
		long nowTime = System.currentTimeMillis();
		long timeD = nowTime - lastTime;
		// A gap between 1 and 999 ms since the last accepted click returns true and leaves
		// lastTime unchanged, so the window is measured from the last accepted click. The first
		// call sees lastTime 0 and passes, and a zero gap also passes.
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastTime = nowTime;
		return false;
	}


	private static long lastTime;

	/**
	 * dp转px
	 *
	 * @param context 傳入上下文
	 * @param dps     dp数值
	 * @return 返回px
	 */
	public static int dp2px(Context context, float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5, so 5 px.
		return (int) (dps * scale + 0.5f);
	}

	/**
	 * 10.11  6.9  16.6  调整小数点后一位
	 * @param fileSize
	 * @return
	 */
	public static String convertFileSize(long fileSize) {
		long KB = 1024;
		long MB = (KB * 1024);
		long GB = (MB * 1024);
		// Examples: 1536 gives "1.5 KB", 150 MB gives "150 MB" because values over 100 drop the
		// decimal, and 500 gives "500 B".
		if (fileSize >= GB)return String.format("%.1f GB", (float) fileSize / GB);
		else if (fileSize >= MB) {
			float f = (float) fileSize / MB;
			return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (fileSize >= KB) {
			float f = (float) fileSize / KB;
			return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else return String.format("%d B", fileSize);
	}
	
}
