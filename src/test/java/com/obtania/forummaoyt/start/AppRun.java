package com.obtania.forummaoyt.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.facebook.soloader.SoLoader;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandIns;

/**
 * A run of the app for one test: the stand-ins up, the screens it opens closed afterwards and the
 * process-wide IM client left logged out (EventBus and the IM managers outlive a test).
 */
public class AppRun extends ExternalResource {

    public StandIns standIns;
    private ServiceController<IMService> imService;
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        SoLoader.setInTestMode();
        LocalApplication.cache.clear(); // static, so it outlives the test before
        Field preferences = SharePreferencesUtil.class.getDeclaredField("sInstance");
        preferences.setAccessible(true);
        preferences.set(null, null); // static too: it would keep the test before's preferences
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear(); // static: the file provider's roots in the test before's data dir
        Field album = AlbumHelper.class.getDeclaredField("instance");
        album.setAccessible(true);
        album.set(null, null); // static: it would keep the test before's album and content resolver
        Field config = SystemConfigSp.class.getDeclaredField("sharedPreferences");
        config.setAccessible(true);
        config.set(SystemConfigSp.instance(), null); // the IM settings too (its image server)
        standIns = new StandIns().start();
        IMService.setServiceNotification(null); // static: a meeting screen of a test before may have set it
        imService = bindable(IMService.class);
    }

    /**
     * Robolectric creates no service on bindService: the service the manifest declares is created
     * here, and the app's own bindService then gets its binder.
     */
    static <T extends Service> ServiceController<T> bindable(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.get().onBind(new Intent()));
        return service;
    }

    @Override
    protected void after() {
        try {
            for (int i = launched.size() - 1; i >= 0; i--) {
                launched.get(i).pause().stop().destroy();
            }
            IMLoginManager.instance().logOut();
            waitFor(() -> IMSocketManager.instance().getMsgServerThread() == null);
            imService.destroy();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                standIns.stop(); // always: the next test binds the same ports
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** The controller of a screen launched here (to send it to the background and back, as the system does). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controllerOf(T screen) {
        return (ActivityController<T>) launched.stream().filter(c -> c.get() == screen).findFirst().get();
    }

    /** Destroys the launched screens that finished, as Android does once the next screen shows. */
    public void destroyFinished() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (launched.get(i).get().isFinishing()) {
                launched.remove(i).pause().stop().destroy();
            }
        }
    }

    /** Launches the screen that an activity asked for (the app's own Intent). */
    public Activity follow(Activity from) throws Exception {
        Intent next = waitForNextActivity(from);
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A saved sign-in as the app keeps it, renewed by WelcomeActivity against the stand-in. */
    public void signedIn(String username, String password) throws Exception {
        if (standIns.forum.account(username) == null) {
            standIns.forum.addAccount(username, password);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("ismack", false).commit();
        LocalApplication.cache.put("EC_AUTH3", "expired"); // a saved sign-in whose expiry is unknown is renewed
        LocalApplication.cache.put("yonghu", username);
        LocalApplication.cache.put("mima", password);
        waitForNextActivity(launch(WelcomeActivity.class, null));
        assertTrue(String.valueOf(LocalApplication.cache.getAsString("USERINFO")).contains(username));
    }

    /** Forgets the screens asked for so far (Robolectric records them app-wide), so follow() takes the one the next tap opens. */
    public static void drain() {
        ShadowLooper.idleMainLooper();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            ShadowLooper.idleMainLooper();
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { // up to 15 s: a first TLS handshake is slow here
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The user allows the permission when the screen asks for it: the request waited for, granted, and the answer handed back to the screen. */
    public static void allowWhenAsked(Activity screen, String permission) throws InterruptedException {
        waitFor(() -> asked(screen, permission));
        assertTrue("not asked for " + permission, asked(screen, permission));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
    }

    private static boolean asked(Activity screen, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        return request != null && Arrays.asList(request.requestedPermissions).contains(permission);
    }

    public static void waitForText(String text) throws Exception {
        waitFor(() -> {
            try {
                return Screens.text().contains(text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Screens.text(), Screens.text().contains(text));
    }

    /** Waits until this screen itself (not one behind it) shows the text. */
    public static void waitForTextOn(Activity screen, String text) throws Exception {
        waitFor(() -> {
            try {
                return Screens.withText(text).getRootView() == screen.getWindow().getDecorView();
            } catch (Throwable e) {
                return false;
            }
        });
        assertTrue(Screens.text(), Screens.withText(text).getRootView() == screen.getWindow().getDecorView());
    }

    public static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started");
    }
}
