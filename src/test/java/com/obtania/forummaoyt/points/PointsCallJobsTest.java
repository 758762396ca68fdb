package com.obtania.forummaoyt.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.DialstateActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.contry.CountryActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ForumStandIn;
import stubs.server.VoipStandIn;

/** Step 14: points and balance, the VoIP dial pad and its screens, the image viewers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PointsCallJobsTest.Microphone.class)
public class PointsCallJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private ForumStandIn.Account lilei;

    /**
     * The device's microphone: recording starts when the app may record. (Robolectric's own
     * AudioRecord ignores the channel count in its minimum buffer size, which stereo rejects.)
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return sampleRate / 10 * channels * 2;
        }

        @Implementation
        protected int native_start(int event, int session) {
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
        }
    }

    /** Signed in with points, on the home's phone tab (the dial pad). */
    private MainActivity dialPad(int points) throws Exception {
        LocalApplication.cache.put("EC_AUTH3", "expired"); // a saved sign-in that WelcomeActivity renews
        app.signedIn("lilei", "secret1");
        lilei = app.standIns.forum.account("lilei");
        lilei.points = points;
        MainActivity home = app.launch(MainActivity.class, null);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the meeting home it opens over itself, the permission request
        }
        home.findViewById(R.id.enquirypage).performClick();
        AppRun.waitFor(() -> home.getSharedPreferences("FULLQUIT", 0).getInt("point", -1) == points);
        return home;
    }

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            Screens.withText(String.valueOf(c)).performClick();
        }
    }

    /** Taps the list row that shows this text. */
    private static void tapRow(String text) throws Exception {
        View view = Screens.withText(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private static void giveResult(Activity from, Intent asked, Activity to) {
        shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void dialPadCallsAbroadAndTheServerKeepsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity home = dialPad(5);
        Screens.withText("国家/地区").performClick();
        Intent asked = AppRun.waitForNextActivity(home);
        Activity countries = app.launch(CountryActivity.class, asked);
        ((TextView) countries.findViewById(R.id.search_et)).setText("44");
        AppRun.waitForText("+44");
        tapRow("+44");
        giveResult(countries, asked, home);
        AppRun.waitForText("（44）");
        type("2079460000");
        home.findViewById(R.id.dial_bo).performClick();
        Activity call = app.follow(home);
        assertTrue(call instanceof DialstateActivity);
        AppRun.waitForText("通话中");
        VoipStandIn.Call placed = app.standIns.voip.calls(lilei).get(0);
        assertEquals("442079460000", placed.to);
        assertTrue(Screens.text().contains("+44 2079460000"));
        call.findViewById(R.id.hangup_iv).performClick();
        AppRun.waitForText("通话结束");
        AppRun.waitFor(() -> placed.ended);
        assertTrue(placed.ended);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
    }
}
