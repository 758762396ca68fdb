package com.obtania.forummaoyt.start;

import android.app.Activity;
import android.content.Intent;

import com.facebook.soloader.SoLoader;
import com.obtania.forummaoyt.meet.SplashActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandIns;

/**
 * Starts the program as a user does: the stand-ins up, then a launcher activity (-Dstart=welcome,
 * the main app, or -Dstart=meet, the meeting app) under Robolectric; prints the screen's visible
 * text and saves target/start-<name>.png. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        String which = System.getProperty("start", "welcome");
        SoLoader.setInTestMode(); // Fresco's native loader has no library folder on this JVM
        StandIns standIns = new StandIns().start();
        try {
            Class<? extends Activity> launcher = "meet".equals(which) ? SplashActivity.class : WelcomeActivity.class;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Robolectric.buildActivity(launcher, intent).setup();
            for (int i = 0; i < 30; i++) { // about 3 s of the app's time and of the servers'
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("---- screen text (" + which + ") ----");
            System.out.print(Screens.text());
            Screens.png("target/start-" + which + ".png", 720, 1280);
            System.out.println("---- saved target/start-" + which + ".png ----");
        } finally {
            standIns.stop();
        }
    }
}
