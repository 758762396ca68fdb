package com.obtania.forummaoyt.start;

import static com.obtania.forummaoyt.meet.MeetRoomJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;

import com.facebook.soloader.SoLoader;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.MeetRoomJobsTest;
import com.obtania.forummaoyt.meet.SplashActivity;
import com.obtania.forummaoyt.meet.meet.MeetListFragment;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;
import com.obtania.forummaoyt.meet.meet.StartMeetBean;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandIns;

/**
 * Starts the program as a user does: the stand-ins up, then a launcher activity (-Dstart=welcome,
 * the main app, or -Dstart=meet, the meeting app; -Dstart=home, the main app for a user signed in
 * before, following the screens it starts up to the home, MainActivity; -Dstart=room, the meeting app's
 * room, MeetRoomActivity2, with a second member's video, reached as MeetRoomJobsTest does) under Robolectric; prints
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
            Class<? extends Activity> launcher = which.matches("meet|room") ? SplashActivity.class : WelcomeActivity.class;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if ("home".equals(which)) { // a user who signed in before: an account, a board, the saved sign-in
                standIns.forum.addAccount("lilei", "secret1");
                standIns.forum.addBoard("外贸论坛");
                RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("ismack", false).commit();
                LocalApplication.cache.put("yonghu", "lilei");
                LocalApplication.cache.put("mima", "secret1");
            }
            if ("room".equals(which)) { // a returning user of the meeting app who allowed the microphone, camera, phone state and bluetooth; a phone with two cameras
                SharePreferencesUtil.getInstance().savaKeyValue("agreePrivacy", true);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
                for (int facing = 0; facing < 2; facing++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    info.facing = facing;
                    ShadowCamera.addCameraInfo(facing, info);
                }
            }
            // a phone's connectivity broadcast is sticky before the first screen
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ActivityController<? extends Activity> top = Robolectric.buildActivity(launcher, intent).setup();
            if ("room".equals(which)) {
                top = room(standIns, top);
            }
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
            View screen = top.get().getWindow().getDecorView(); // the room sizes its views to the screen's pixels: drawn at that size
            Screens.png("target/start-" + which + ".png", "room".equals(which) ? screen.getWidth() : 720, "room".equals(which) ? screen.getHeight() : 1280);
            System.out.println("---- saved target/start-" + which + ".png ----");
        } finally {
            imService.destroy();
            standIns.stop();
        }
    }

    /**
     * The host logs in as a guest ("ecer" in the nickname may create meetings) and creates a meeting; Lucy joins
     * it through the IM stand-in and publishes in the Janus stand-in (no second app here), until her video shows in a tile.
     */
    private static ActivityController<? extends Activity> room(StandIns standIns, ActivityController<? extends Activity> splash) throws Exception {
        ActivityController<? extends Activity> login = next(splash);
        ((EditText) login.get().findViewById(R.id.user_name)).setText("Ecer Host");
        ((CheckBox) login.get().findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        login.get().findViewById(R.id.login).performClick();
        ActivityController<? extends Activity> main = next(login);
        waitFor(() -> IMSocketManager.instance().isSocketConnect());
        main.get().findViewById(R.id.create_meet).performClick();
        ShadowLooper.idleMainLooper();
        for (View window : Screens.windows()) { // the dialog that asks to create it
            View confirm = window.findViewById(R.id.dialog_confirm);
            if (confirm != null && confirm.isShown()) {
                confirm.performClick();
            }
        }
        ActivityController<? extends Activity> room = next(main);
        StartMeetBean meet = (StartMeetBean) room.get().getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> standIns.meet.janus.publishers(meet.meetId).contains(meet.userId));
        int lucy = standIns.im.addAccount("lucy", "secret");
        int audio = standIns.im.joinMeeting(lucy, (int) meet.meetId, "Lucy");
        MeetListFragment list = (MeetListFragment) ((MeetRoomActivity2) room.get()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeetListFragment).findFirst().get();
        waitFor(() -> list.getMeetListBean(lucy) != null); // as a member's app does: in the meeting first, then publishing
        standIns.meet.janus.addMember(meet.meetId, audio, audio, lucy, "Lucy");
        ViewGroup tiles = room.get().findViewById(R.id.meet_room_surface_list_container);
        waitFor(() -> MeetRoomJobsTest.tileOf(tiles, lucy) != null);
        return room;
    }

    /** Launches the screen this one started, as the system does: this one is stopped behind it, or destroyed if it finished. */
    private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from.get()).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(
                Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]).setup();
        from.pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE); // as the system hides a stopped screen's window
        if (from.get().isFinishing()) {
            from.destroy();
        }
        return next;
    }
}
