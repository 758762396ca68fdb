/*
 * Sets up process-wide state when the app starts and exposes it through static fields and methods.
 * onCreate fills appContext, the preferences, the cache, the image loader and the greenDAO session
 * in that order, and the static helpers rely on those fields, so they must not run before it.
 * sActivityStack serves as a stack of open activities whose last element is the top one. Logout
 * shows its dialog on that top activity and closes every tracked activity, while exitApp ends
 * tasks and processes outright. getNotificationBuider reads the notification settings on every
 * call and may return no builder at all.
 */
package com.obtania.forummaoyt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;

import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.utils.AuthImageDownloader;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.meet.AppEcer;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.ACache;
import com.obtania.forummaoyt.util.UtilLog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class LocalApplication extends MultiDexApplication {
    /**
     * Name of the preferences file from which getNotificationBuider reads the sound and
     * quiet-hours switches.
     */
    private static final String SHAREDPREFERENCES_NAME0 = "YTXSETTING";
    private Logger logger = Logger.getLogger(LocalApplication.class);

    public static Context appContext;
    public static ACache cache;
    /**
     * Both are refreshed from preferences on each getNotificationBuider call, so they stay null
     * until the first call.
     */
    public static Boolean sound;
    public static Boolean nodisturb;
    public static NotificationManager mNotificationManager;
    public static boolean gifRunning=true;

    /**
     * Logout treats the last element as the foreground activity, and its confirm handler finishes
     * every entry.
     */
    public static List<Activity> sActivityStack = new ArrayList<>();
    public static HashMap<String, String> nickNameMap = new HashMap<>();
    public static HashMap<String, GroupChat> groupMap = new HashMap<>();
    public static HashMap<String, GroupsAndFriends>friendMap = new HashMap<>();
    private JSONArray userlist;
    private String usertoken;
    private static SharedPreferences preferences0;

    public static DaoSession daoSession;

    public static boolean ecerimisbreak =false;

    /**
     * Throws NullPointerException if called before onCreate has assigned daoSession.
     */
    public static TMessageDao getTMessageDao(){
        return daoSession.getTMessageDao();
    }


    //创建消息通知构建器
    public static NotificationCompat.Builder getNotificationBuider() {
        //读取通知设置
        sound=preferences0.getBoolean("ytxsound", true);
        nodisturb=preferences0.getBoolean("ytxnodisturb", false);

        long whenobj=System.currentTimeMillis();

        NotificationCompat.Builder onebuild = new NotificationCompat.Builder(LocalApplication.appContext).
        setContentTitle("贸易通即时询盘").
                setWhen(whenobj).
                setSmallIcon(R.drawable.appicon0).
        setAutoCancel(true);

        if(LocalApplication.sound)
        {
            //如果开启了声音，就按系统默认的声音和震动进行提醒
            onebuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        //如果开启了免打扰
        if(LocalApplication.nodisturb)
        {
            //先判断当前时间是否为夜间
            Calendar cal1 = Calendar.getInstance();
            int hour=cal1.get(Calendar.HOUR_OF_DAY);
            // Quiet hours run from 23:00 to 07:59. At hour 23 or hour 7 the builder is discarded
            // and null is returned, while at hour 8 or 22 it is kept. Callers must check for null
            // before building a notification.
            if (hour<8||hour>=23) {
                onebuild=null;
            }
        }
        return onebuild;
    }

    public static void Logout(){
        // The login email, user and password survive the cache wipe: they are read first, the
        // cache is cleared, and then they are written back.
        String email=cache.getAsString("USEREMAIL");
        String user=cache.getAsString("yonghu");
        String password=cache.getAsString("mima");
        LocalApplication.cache.clear();
        LocalApplication.cache.put("USEREMAIL", email);
        LocalApplication.cache.put("yonghu", user);
        LocalApplication.cache.put("mima", password);
        Context finalContext;
        // The dialog is shown on the most recently added activity. When the stack is empty, the login
        // screen is started in a new task on the application context, without a dialog.
        if (LocalApplication.sActivityStack.size() > 0) {
            finalContext = LocalApplication.sActivityStack.get(sActivityStack.size() - 1);
        } else {
            finalContext = LocalApplication.appContext;
        }
        // appContext is null only before onCreate, so this returns quietly when nothing is
        // available to show the login screen from.
        if (finalContext == null) {
            return;
        }
        if (!(finalContext instanceof Activity)) {
            // Resets the stored count to 0, just as the dialog's confirm path does.
            finalContext.getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).edit().putInt("num",0).commit();
            Intent loginIntent = new Intent(finalContext, ActivityLogin.class);
            // Needed because a non-activity context has no task of its own to start the login
            // screen in.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finalContext.startActivity(loginIntent);
            return;
        }
        // Only the confirm button acts. Ignore, close and cancel leave the cache already cleared
        // but keep every activity open.
        new SimpleDialog(finalContext, "提示", "亲，您的账号已在异地强制登陆！",
                "确定", "", 8, 0, 8, false, true) {

            @Override
            public void dialogsubmitclick() {
                getContext().getSharedPreferences("hfshuliang", Context.MODE_PRIVATE).edit().putInt("num",0).commit();
                int i;
                // 关闭所有Activity
                for (i = sActivityStack.size() - 1; i >= 0; i--) {
                    Activity curActivity = sActivityStack.get(i);
                    sActivityStack.remove(curActivity);
                    curActivity.finish();
                }
                sActivityStack = new ArrayList<Activity>();

                // finalContext is the activity that was on top and was already finished in the
                // loop above; it is still used to start the login screen.
                Intent intent = new Intent(finalContext, ActivityLogin.class);
                finalContext.startActivity(intent);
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
    }

    public static void initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading).showImageForEmptyUri(R.drawable.icon_placeholder)
                .showImageOnFail(R.drawable.failureimage) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .build();
        // AuthImageDownloader receives the static appContext rather than the context argument, so
        // appContext must be set before this runs, as onCreate does. LIFO serves the most recently
        // requested image first. Threads run at priority 3 (NORM_PRIORITY 5 minus 2), and disk
        // cache file names are MD5 hashes of the image URIs.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new AuthImageDownloader(LocalApplication.appContext))
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()) // Name for cached files
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    // start service to receive msg
    private void startIMService() {
        logger.i("start IMService");
        Intent intent = new Intent();
        intent.setClass(this, IMService.class);
        startService(intent);
    }

    // check whether running in the main process
    private boolean shouldInit() {
        // Returns true only when a running process has this pid and is named exactly the package
        // name. Secondary processes, whose names add a suffix after the package name, get false.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because HelperVolley and the image loader below both use it.
        appContext = this;
        HelperVolley.getInstance().init(appContext);
        //获取首选项
        preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, Context.MODE_PRIVATE);
        // 初始化 ACache
        if (cache == null) {
            cache = ACache.get(getApplicationContext());
        }
        initImageLoader(this); // the editor and BubbleImageView load pictures through it

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "db_forum", null); //数据库
        // Opening the database runs DaoMaster's onCreate for a new file, or onUpgrade for an older
        // schema. Either way the backup flags are already set before the session below is made.
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();

        new AppEcer().onCreate(this);
    }


    //应用程序一键退出
    public static void exitApp() {
        Context context = LocalApplication.appContext;
        if (context == null){
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null){
            return;
        }
        // App tasks are finished first and the other app processes are killed next. The own
        // process is killed last, because no line after that call would run.
        List<ActivityManager.AppTask> services = activityManager.getAppTasks();
        if(services != null)
            for(ActivityManager.AppTask info : services) {
                info.finishAndRemoveTask();
            }

        // With the trailing colon the prefix matches named secondary processes, such as the
        // package name plus ":remote". It does not match the main process, whose name is the bare
        // package name.
        String pkgName = LocalApplication.appContext.getPackageName() +":";
        List<ActivityManager.RunningAppProcessInfo> mList = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo apinfo : mList){
            if(apinfo == null) {
                continue;
            }
            String processName = apinfo.processName;
            if(processName != null && processName.startsWith(pkgName)){
                UtilLog.e("exitApp", "------finish processName: "+processName);
                android.os.Process.killProcess(apinfo.pid);
            }
        }

        //一定要放在最后
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public static final String XIAOMITAG = "com.obtania.forummaoyt";
    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";


}
