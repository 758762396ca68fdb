package com.obtania.forummaoyt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bradanex.protobuf.imservice.service.IMService;

import com.facebook.soloader.SoLoader;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.meet.SplashActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandIns;

/**
 * Starts the program as a user does: the stand-ins up, then a launcher activity (-Dstart=welcome,
 * the main app, or -Dstart=meet, the meeting app; -Dstart=home, the main app for a user signed in
 * before, following the screens it starts up to the home, MainActivity) under Robolectric; prints
 * the screen's visible text and saves target/start-<name>.png. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        String which = System.getProperty("start", "welcome");
        SoLoader.setInTestMode(); // Fresco's native loader has no library folder on this JVM
        StandIns standIns = new StandIns().start();
        ServiceController<IMService> imService = AppRun.bindable(IMService.class);
        try {
            Class<? extends Activity> launcher = "meet".equals(which) ? SplashActivity.class : WelcomeActivity.class;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if ("home".equals(which)) { // a user who signed in before: an account, a board, the saved sign-in
                standIns.forum.addAccount("lilei", "secret1");
                standIns.forum.addBoard("外贸论坛");
                RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("ismack", false).commit();
                LocalApplication.cache.put("yonghu", "lilei");
                LocalApplication.cache.put("mima", "secret1");
            }
            // a phone's connectivity broadcast is sticky before the first screen
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ActivityController<? extends Activity> top = Robolectric.buildActivity(launcher, intent).setup();
            for (int i = 0; i < 30; i++) { // about 3 s of the app's time and of the servers'
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
                Intent next = shadowOf(top.get()).getNextStartedActivity();
                if ("home".equals(which) && next != null && !(top.get() instanceof MainActivity)) {
                    // as the system would: the started screen comes up, the one that finished goes
                    if (top.get().isFinishing()) {
                        top.pause().stop().destroy();
                    }
                    top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                }
            }
            System.out.println("---- screen text (" + which + ") ----");
            System.out.print(Screens.text());
            Screens.png("target/start-" + which + ".png", 720, 1280);
            System.out.println("---- saved target/start-" + which + ".png ----");
        } finally {
            imService.destroy();
            standIns.stop();
        }
    }
}
