package com.obtania.forummaoyt.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.receiver.ReceiverActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.start.AppRun;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The system's ways into the app: push notifications and their clicks, downloads, network changes. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Clicks a notification whose payload is this JSON and follows the app to MainActivity's next screen. */
    private Intent clickPush(String data) throws Exception {
        // The click is sent straight to ReceiverActivity with an explicit component, and the push
        // JSON rides in the "data" extra.
        Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse("forummaoyt://push"), context, ReceiverActivity.class);
        click.putExtra("data", data);
        // Each follow launches the screen its predecessor asked for, so the asserts below check
        // the chain one hop at a time.
        Activity welcome = app.follow(app.launch(ReceiverActivity.class, click));
        assertEquals(WelcomeActivity.class, welcome.getClass());
        Activity main = app.follow(welcome);
        assertEquals(MainActivity.class, main.getClass());
        // The loop takes at most 100 started intents, and each wait lasts up to 100 × 50 ms.
        // Intents with no component or to a class ending in "meet.MainActivity" are passed over,
        // and the first other one is returned.
        for (int i = 0; i < 100; i++) { // it routes the push once logged into IM
            Intent next = AppRun.waitForNextActivity(main);
            if (next.getComponent() != null && !next.getComponent().getClassName().endsWith("meet.MainActivity")) {
                return next;
            }
        }
        throw new AssertionError("MainActivity opened no screen for the push");
    }

    @Test
    public void pushClickOpensItsScreenThroughWelcomeAndMain() throws Exception {
        // The IM account and its service binder must exist before sign-in so that the app can log
        // into IM and then route the push.
        imBound();
        app.signedIn("lilei", "secret1");
        // Here notifytype 1 with notifyid "36" and notifysubid "2" must open MainNextActivity with
        // fid "36" and an int index of 2, even though the JSON holds a string.
        Intent board = clickPush("{\"notifytype\":\"1\",\"notifyid\":\"36\",\"notifysubid\":\"2\"}");
        assertEquals(MainNextActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("36", board.getStringExtra("fid"));
        assertEquals(2, board.getIntExtra("index", 0));
    }

    @Test
    public void chatPushOpensMainOnceWithItsChat() throws Exception {
        app.signedIn("lilei", "secret1");
        Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse("forummaoyt://push"), context, ReceiverActivity.class);
        // A chat payload travels in "msg_data", not "data".
        click.putExtra("msg_data", "{\"msg_type\":1,\"from_user_id\":7,\"from_user_name\":\"hanmeimei\"}");
        Activity welcome = app.follow(app.launch(ReceiverActivity.class, click));
        // WelcomeActivity's intent is read but not launched, and it must already carry the chat:
        // typevodice "typetext" and toid 7 from from_user_id.
        Intent main = AppRun.waitForNextActivity(welcome);
        assertEquals("typetext", main.getStringExtra("typevodice"));
        assertEquals(7, main.getIntExtra("toid", 0));
        assertNull(shadowOf(welcome).getNextStartedActivity()); // not started a second time without the chat
    }

    @Test
    public void miPushMessageBecomesANotificationThatOpensThePush() throws Exception {
        Intent payload = new Intent(context, ReceiverActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("forummaoyt://push")).putExtra("data", "{\"notifytype\":\"100\"}");
        // The broadcast imitates a MiPush message for this package. intent_uri holds the payload
        // as an intent: URI so the receiver can rebuild the intent.
        Intent message = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName())
                .putExtra("title", "每日签到").putExtra("description", "今天还没有签到")
                .putExtra("intent_uri", payload.toUri(Intent.URI_INTENT_SCHEME));
        context.sendBroadcast(message);
        // waitFor returns without failing after its timeout, so if no notification appeared,
        // get(0) below fails instead.
        AppRun.waitFor(() -> !shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("每日签到", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent exposes the intent wrapped in the PendingIntent, which proves that the
        // payload survived the round trip through the URI.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ReceiverActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"notifytype\":\"100\"}", opened.getStringExtra("data"));
    }

    /**
     * Only imBound sets this, so it stays null in tests that never call it and unbind then does
     * nothing.
     */
    private ServiceController<IMService> service;

    /** The account in the IM stand-in and the IM service that the app binds. */
    private int imBound() {
        // Robolectric creates no service on bindService, so one is created here and its binder is
        // registered for the IMService component.
        service = Robolectric.buildService(IMService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, IMService.class), service.get().onBind(new Intent()));
        // The password is built from the prefix and the username. The returned int is the IM id
        // that the tests poll for online state and device token.
        return app.standIns.im.addAccount("lilei", "YOUR_IM_PASSWORD_PREFIX" + "lilei");
    }

    @After
    public void unbind() throws Exception {
        if (service != null) {
            // The IM managers are process-wide instances, so IM is logged out and the socket
            // thread is waited out before the service is destroyed.
            IMLoginManager.instance().logOut();
            AppRun.waitFor(() -> IMSocketManager.instance().getMsgServerThread() == null);
            service.destroy();
        }
    }

    /** The signed-in home, logged into IM. */
    private MainActivity homeOnlineInIm(int imId) throws Exception {
        app.signedIn("lilei", "secret1");
        MainActivity home = app.launch(MainActivity.class, null);
        // waitFor only polls, so the assert that follows turns a timeout into a failure.
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        assertTrue(app.standIns.im.isOnline(imId));
        return home;
    }

    @Test
    public void deviceTokenReachesImAfterLoginAndNetworkReturnLogsInAgain() throws Exception {
        int imId = imBound();
        homeOnlineInIm(imId);
        AppRun.waitFor(() -> !app.standIns.im.deviceToken(imId).isEmpty());
        // The token is "android:" plus the IM id, so for id 5 it would be "android:5".
        assertEquals("android:" + imId, app.standIns.im.deviceToken(imId));

        // The explicit logout makes sure that only the network returning can bring IM back online.
        IMLoginManager.instance().logOut();
        AppRun.waitFor(() -> !app.standIns.im.isOnline(imId));
        setNetwork(NetworkInfo.State.DISCONNECTED);
        setNetwork(NetworkInfo.State.CONNECTED);
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        assertTrue("IM logged in again when the network came back", app.standIns.im.isOnline(imId));
    }

    @Test
    public void onAWifiOnlyDeviceNetworkReturnLogsImInAgain() throws Exception {
        int imId = imBound();
        homeOnlineInIm(imId);
        IMLoginManager.instance().logOut();
        AppRun.waitFor(() -> !app.standIns.im.isOnline(imId));
        // Removing the mobile network info leaves Wi-Fi as the only network, and the two calls
        // below toggle Wi-Fi alone.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        setNetwork(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
        setNetwork(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        assertTrue("IM logged in again when Wi-Fi came back", app.standIns.im.isOnline(imId));
    }

    private void setNetwork(NetworkInfo.State state) {
        // By default both Wi-Fi and mobile change together.
        setNetwork(state, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE);
    }

    private void setNetwork(NetworkInfo.State state, int... types) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Only CONNECTED maps to a connected detailed state, and every other State becomes
        // DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : types) {
            // Arguments: detailed state, type, subtype 0, available true, then the coarse state.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the queued connectivity broadcast to the app's receivers
        // before the method returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void finishedUpdateDownloadStartsItsInstall() throws Exception {
        app.standIns.forum.publishRelease("34.0", "http://download.example/app.apk", "修复问题", false);
        MainActivity home = app.launch(MainActivity.class, null);
        // The home screen shows "v34.0" once it has fetched the published release.
        AppRun.waitForText("v34.0");
        home.findViewById(R.id.new_version_btn).performClick();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // A single tap must enqueue exactly one download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The id read from the DownloadManager cursor is the key for looking up the shadow request
        // and for the completion broadcast.
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://download.example/app.apk", shadowOf(request).getUri().toString());
        // The request is marked successful before the broadcast so that the receiver's query sees
        // a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        // The install may be started from a context other than home, so it is read from the
        // application, which records starts app-wide.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // This is the MIME type of an Android package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
