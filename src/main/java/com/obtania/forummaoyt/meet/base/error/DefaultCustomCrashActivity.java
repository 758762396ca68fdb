/*
 * Crash screen for the CustomActivityOnCrash library. The public initConfig overloads all funnel
 * into one private builder call, which registers an error activity (this one by default) and an
 * optional error drawable. When shown, onCreate sets the layout and then init wires the buttons
 * and loads the icon from the config carried in the launch intent. The restart button starts the
 * launcher activity in a fresh task and kills the process. The log button, hidden until the error
 * icon is long-pressed, shows the full error details in a dialog.
 */
package com.obtania.forummaoyt.meet.base.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;

/**
 * 默认的CustomCrash
 *
 */

public class DefaultCustomCrashActivity extends BaseActivity {
    /**
     * 在Application初始化CustomCrash
    */
    public static void initConfig() {
        // With a null drawable, init leaves the icon that the layout defines.
        initConfig(null, DefaultCustomCrashActivity.class);
    }

    /**
     * 初始化配置
     *
     * @param errorDrawable 错误图片
     */
    public static void initConfig(Integer errorDrawable) {
        initConfig(errorDrawable, DefaultCustomCrashActivity.class);
    }

    /**
     * 传入错误时需要打开的Activity
     *
     * @param errorActivity 错误时需要打开的Activity
     */
    public static void initConfig(Class<? extends Activity> errorActivity) {
        initConfig(null, errorActivity);
    }


    private static void initConfig(Integer errorDrawable, Class<? extends Activity> errorActivity) {
        CaocConfig.Builder.create()
                // 应用在后台时崩溃后的操作
                .backgroundMode(0)
                .enabled(true)
                // 显示的图片
                .errorDrawable(errorDrawable)
                // 重启时不在logcat中打印错误信息
                .logErrorOnRestart(false)
                // 是否跟踪Activity，一般设置为 true
                .trackActivities(true)
                // 两次崩溃的最短间隔为2s
                .minTimeBetweenCrashesMs(2 * 1000)
                // 崩溃时显示的Activity
                .errorActivity(errorActivity)
                .apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.windowBackground));
        setStatusBarTextColorMode(true);
        setContentView(getLayoutId());

        // init must run after setContentView, because its findViewById calls would otherwise
        // return null and the listener setup would throw.
        init();
    }

    /**
     * 获取Crash重启Activity
     *
     * @return 重启的Activity
     */
    protected Class<? extends Activity> getRestartActivityClass() {
        // Subclasses may override this to restart into a different activity; by default it is the
        // package's launcher activity.
        Context context = getContext();
        return getLauncherActivity(context);
    }

    private void restartApp(Class<? extends Activity> restartActivityClass) {
        Intent restartActivityIntent = new Intent(this, restartActivityClass);
        // NEW_TASK with CLEAR_TASK drops the crashed task, so the restarted activity is the only
        // one in its new task.
        restartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Start the destination as the launcher entry
        if (restartActivityIntent.getComponent() != null) {
            // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent match a normal start from the
            // launcher.
            restartActivityIntent.setAction(Intent.ACTION_MAIN);
            restartActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        finish();
        startActivity(restartActivityIntent);
    }

    private void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // System.exit follows, so the VM still ends if the kill call returns.
        System.exit(10);
    }

    private Class<? extends Activity> getLauncherActivity(Context context) {
        Class<? extends Activity> launcherActivity = null;
        // This returns null when the package has no launcher entry; in that case the method
        // returns null and the restart click only finishes this screen.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null && launchIntent.getComponent() != null) {
            try {
                // On any failure here, such as a class that can't be found, the error is logged
                // and null is returned.
                launcherActivity = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
            } catch (Exception e) {
                printe("Failed when resolving the restart activity class via getLaunchIntentForPackage, stack trace follows!");
            }
        }
        return launcherActivity;
    }

    /**
     * 初始化
    */
    private void init() {
        // 日志按钮默认隐藏，长按错误图标后显示
        ClickListener clickListener = new ClickListener();

        findViewById(R.id.restart_button).setOnClickListener(clickListener);
        View printButton;
        (printButton = findViewById(R.id.print_log_button)).setOnClickListener(clickListener);
        printButton.setVisibility(View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.error_icon);
        imageView.setOnLongClickListener(v -> {
                    printButton.setVisibility(View.VISIBLE);
                    return true;
        });



        try {
            // If reading the config from the intent throws, the stack trace is printed and the
            // layout's icon stays.
            CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

            Integer drawableResId = config.getErrorDrawable();
            if (drawableResId != null) {
                imageView.setImageResource(drawableResId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRestartAppClick(View view){
        final Class<? extends Activity> restartActivityClass = getRestartActivityClass();

        if (restartActivityClass == null) {
            // No restart activity could be resolved - just finish the activity
            finish();
        } else {
            restartApp(restartActivityClass);
        }

        // Runs on both branches, after the restart intent (if any) has been handed to
        // startActivity.
        killCurrentProcess();
    }

    private String getErrorString(){
       return CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
    }



    protected final void onPrintLogClick(View v) {
        String errorString = getErrorString();

        printe(errorString);

        // show() returns the dialog, and its standard message view is looked up so its text size
        // can be changed; that lookup may be null, hence the check below.
        TextView pop = (TextView) new AlertDialog.Builder(this, R.style.baseDialogStyle)
                .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                .setMessage(errorString)
                .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                .show()
                .findViewById(android.R.id.message);

        if(pop != null){
            // COMPLEX_UNIT_PX sets 16 raw pixels, not scaled by screen density.
            pop.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        }
    }


    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.restart_button) {
                onRestartAppClick(v);
            } else if (id == R.id.print_log_button) {
                onPrintLogClick(v);
            }
        }
    }


    /**
     * 自定义Crash的视图
     *
     * @return 视图id
     */
    protected int getLayoutId() {
        // An overriding layout must contain restart_button, print_log_button and error_icon,
        // because init calls methods on each of them without a null check.
        return R.layout.default_custom_crash_layout;
    }
}
