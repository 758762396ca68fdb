package com.obtania.forummaoyt.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.facebook.soloader.SoLoader;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.other.DeviceUtils;
import com.obtania.forummaoyt.meet.base.EncryptUtils;
import com.obtania.forummaoyt.start.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandIns;

/** The meeting app's start: privacy consent, then a guest logs in with a nickname through the meeting proxy. */
@RunWith(RobolectricTestRunner.class)
public class MeetStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in launch order; tearDown walks them backwards so the screen opened last is
     * destroyed first.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private StandIns standIns;
    private ServiceController<IMService> service;

    @Before
    public void setUp() throws Exception {
        SoLoader.setInTestMode();
        standIns = new StandIns().start();
        service = Robolectric.buildService(IMService.class).create();
        // Robolectric answers bindService for this component with the binder of the service
        // created above, so the activities talk to the same IMService that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        for (int i = launched.size() - 1; i >= 0; i--) {
            launched.get(i).pause().stop().destroy();
        }
        // the IM managers are singletons: leave no login, proxy or immediate host behind for later tests
        IMLoginManager.instance().logOut();
        IMLoginManager.instance().setClientInfo("");
        // Gives logout up to 100 rounds of 50 ms to stop the message server thread, running posted
        // main-thread work each round; after that it goes on regardless.
        for (int i = 0; i < 100 && IMSocketManager.instance().getMsgServerThread() != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        IMSocketManager.instance().setSocketCreator(null);
        IMSocketManager.setEnableImmediateConnectIM(false);
        IMSocketManager.setIMHost("", 8000);
        service.destroy();
        standIns.stop();
    }

    /**
     * setup() takes the screen through create, start and resume, and the controller is kept so
     * tearDown can destroy it.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /**
     * Polls up to 200 times, each round advancing the main looper by 100 ms and sleeping 50 ms of
     * real time. It returns the first started intent, or fails with the current screen text to
     * show where the flow stopped.
     */
    private static Intent waitForNextActivity(Activity from) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no next screen; showing:\n" + Screens.text());
    }

    @Test
    public void consentThenGuestLoginReachesMainOnline() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        // Lets the splash's delayed work run before the agree text is looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Screens.withText(app.getString(R.string.agree)).performClick();
        Intent login = waitForNextActivity(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Robolectric only records the intent the splash started, so the test launches the login
        // screen with it.
        LoginActivity screen = launch(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.user_name)).setText("Guest Lee");
        ((CheckBox) screen.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        screen.findViewById(R.id.login).performClick();
        Intent main = waitForNextActivity(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Guest Lee", main.getStringExtra("nickName"));
        int guest = standIns.im.userId(EncryptUtils.MD5(DeviceUtils.getDeviceUUId(app) + "_Guest Lee"));
        assertEquals(guest, IMLoginManager.instance().getLoginId());
        assertTrue(standIns.im.isOnline(guest));
        launch(MainActivity.class, main);
        // Half a second of main-screen work runs, and the guest must still be online afterwards,
        // so opening the main screen does not drop the connection.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(standIns.im.isOnline(guest));
    }
}
