package com.obtania.forummaoyt.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveStandIn;

/** Live broadcasts from the meeting home's live entry (a UC account with live permission and a room). */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private LiveStandIn.Room room;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        room = app.standIns.live.room(501);
    }

    /** The meeting home of a UC login with live permission, its live entry clicked, the push screen joined. */
    private LivePushActivityWithTX pushScreen() throws Exception {
        LoginUCResponse.Bean uc = new LoginUCResponse.Bean();
        uc.uid = 77;
        uc.cid = 9;
        uc.room_id = 501;
        uc.live_permission = 1;
        uc.token = "uc-token";
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("nickName", "Host Lee").putExtra("ucInfo", uc));
        home.findViewById(R.id.live_push).performClick();
        LivePushActivityWithTX push = (LivePushActivityWithTX) app.follow(home);
        waitFor(() -> room.hostUid == 77);
        waitForText(push.getString(R.string.live_btn_start_push));
        return push;
    }

    /** Waits as AppRun does, the app's clock running along (the push screen's steps are delayed posts). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static void waitForText(String text) throws Exception {
        waitFor(() -> {
            try {
                return Screens.text().contains(text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Screens.text(), Screens.text().contains(text));
    }

    @Test
    public void cameraBroadcastCountsDownPushesAndStops() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        ((EditText) push.findViewById(R.id.input_live_name)).setText("Spring LED sale");
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        Screens.withText(push.getString(R.string.live_btn_start_push)).performClick();
        waitForText("5");
        waitFor(() -> room.pushing);
        assertEquals("Spring LED sale", room.title);
        assertEquals("Anna", room.hostName);
        waitForText(push.getString(R.string.live_say_something)); // the countdown ended: pushing, chat open
        waitFor(() -> !room.background.isEmpty()); // the first snapshot, uploaded as the room's background
        assertTrue(app.standIns.live.uploads.keySet().stream().anyMatch(name -> room.background.endsWith(name)));

        Screens.withText(push.getString(R.string.live_btn_exit)).performClick();
        waitForText(push.getString(R.string.confirm_exit_push));
        Screens.withText(push.getString(R.string.live_stop_push)).performClick();
        waitFor(() -> !room.pushing);
        assertFalse(room.pushing);
        assertEquals("Spring LED sale", room.lastPush().get("title").getAsString());
        waitForText(push.getString(R.string.live_btn_start_push));
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        Screens.withText(push.getString(R.string.live_btn_start_push)).performClick();
        assertEquals(push.getString(R.string.live_tip_no_title), ShadowToast.getTextOfLatestToast());
        waitFor(() -> false);
        assertFalse(room.pushing);
        assertTrue(room.history.isEmpty());
    }
}
