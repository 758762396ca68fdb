/*
 * Drives the live-broadcast push screen in Robolectric, from the meeting home's live entry through
 * pushing, recording, rebroadcast, room settings, chat and overlays, and checks the room state
 * held in app.standIns.live. The push screen works through delayed posts and a socket, so this
 * class has its own waitFor that advances the main looper's clock on each poll. Screens the push
 * screen asks for are found with next, launched by the test with that intent, and their results
 * handed back by hand through receiveResult. Every test starts from pushScreen, which needs the
 * room created in @Before under the same id 501 the UC login carries.
 */
package com.obtania.forummaoyt.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.live.other.LiveCycleRecordConfigActivity;
import com.obtania.forummaoyt.live.other.LiveHistoryActivity;
import com.obtania.forummaoyt.live.other.LiveIntroduceActivity;
import com.obtania.forummaoyt.live.other.LiveProductBean;
import com.obtania.forummaoyt.live.other.LiveProductListActivity;
import com.obtania.forummaoyt.live.sticker.TextStickerEditActivity;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.tencent.live2.V2TXLiveCode;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    /**
     * The rule gives each test its own app run and its own standIns.
     */
    @Rule
    public final AppRun app = new AppRun();

    /**
     * The room with id 501, matching the room_id in pushScreen's login, so the push screen works
     * on this room.
     */
    private LiveStandIn.Room room;

    @Before
    public void grant() {
        // Camera and microphone are granted up front, so opening the push screen does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        room = app.standIns.live.room(501);
    }

    /** The meeting home of a UC login with live permission, its live entry clicked, the push screen joined. */
    private LivePushActivityWithTX pushScreen() throws Exception {
        LoginUCResponse.Bean uc = new LoginUCResponse.Bean();
        // uid 77 is what the room records as host once the screen connects, and pushScreen waits
        // for exactly that value.
        uc.uid = 77;
        uc.cid = 9;
        uc.room_id = 501;
        // Live permission is set, so the home's live entry opens the push screen.
        uc.live_permission = 1;
        uc.token = "uc-token";
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("nickName", "Host Lee").putExtra("ucInfo", uc));
        home.findViewById(R.id.live_push).performClick();
        LivePushActivityWithTX push = (LivePushActivityWithTX) app.follow(home);
        // Waiting for hostUid to become 77 means the push screen has joined the room, before
        // anything checks its controls.
        waitFor(() -> room.hostUid == 77);
        waitForText(push.getString(R.string.live_btn_start_push));
        return push;
    }

    /** Waits as AppRun does, the app's clock running along (the push screen's steps are delayed posts). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the app clock 100 ms, so up to 30 s of app time and
        // about 6 s of real sleep; on a timeout it returns quietly, and the caller's own assert
        // reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives background threads, such as network callbacks, time to post
            // their results before the next round.
            Thread.sleep(20);
        }
    }

    /** The screen the app asked for next, skipping what other screens of the run asked for (Robolectric records them app-wide). */
    private static Intent next(Activity from, Class<?> type) throws Exception {
        return next(from, type.getName());
    }

    /** ... or for this action. */
    private static Intent next(Activity from, String typeOrAction) throws Exception {
        Intent next;
        do {
            // Each call takes the next started activity; ones that do not match are skipped,
            // because intents started by earlier screens in the run are recorded too.
            next = AppRun.waitForNextActivity(from);
        } while (!typeOrAction.equals(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName()));
        return next;
    }

    /** Clicks the control showing this text (the label, or the row or frame around it that takes the click). */
    private static void click(String text) throws Exception {
        // Unlike the friends tests' tap, this does no waiting and no draining, so callers wait for
        // the text first.
        View view = Screens.withText(text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void waitForText(String text) throws Exception {
        waitFor(() -> {
            try {
                return Screens.text().contains(text);
            } catch (Exception e) {
                // Wraps the checked exception, since a BooleanSupplier cannot throw one.
                throw new RuntimeException(e);
            }
        });
        // On a timeout, this assert fails with the whole screen text as its message.
        assertTrue(Screens.text(), Screens.text().contains(text));
    }

    /** A camera broadcast started on the push screen: title and host name typed, start clicked, the countdown run. */
    private void broadcast(LivePushActivityWithTX push, String title) throws Exception {
        ((EditText) push.findViewById(R.id.input_live_name)).setText(title);
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        // Clicks start with the title and host name already filled in; emptyTitleIsRefused shows
        // that a missing title is refused.
        Screens.withText(push.getString(R.string.live_btn_start_push)).performClick();
        // "5" is the first count of the countdown, so the countdown has started.
        waitForText("5");
        waitFor(() -> room.pushing);
        // The chat input's hint appears only after the countdown, so it marks the broadcast as
        // fully live.
        waitForText(push.getString(R.string.live_say_something)); // the countdown ended: pushing, chat open
    }

    @Test
    public void cameraBroadcastCountsDownPushesAndStops() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Spring LED sale");
        assertEquals("Spring LED sale", room.title);
        assertEquals("Anna", room.hostName);
        // A camera broadcast has pushType 0; the rebroadcast tests expect 1.
        assertEquals(0, room.pushType);
        waitFor(() -> !room.background.isEmpty()); // the first snapshot, uploaded as the room's background
        // The background must end with the name of one of the uploaded files, tying it to the
        // snapshot upload.
        assertTrue(app.standIns.live.uploads.keySet().stream().anyMatch(name -> room.background.endsWith(name)));

        Screens.withText(push.getString(R.string.live_btn_exit)).performClick();
        waitForText(push.getString(R.string.confirm_exit_push));
        // Stopping needs a confirmation; the exit button on its own only asks.
        Screens.withText(push.getString(R.string.live_stop_push)).performClick();
        waitFor(() -> !room.pushing);
        assertFalse(room.pushing);
        // The finished push is kept in the room's history under the title it was given.
        assertEquals("Spring LED sale", room.lastPush().get("title").getAsString());
        // After stopping, the start button shows again, so the screen is ready for another
        // broadcast.
        waitForText(push.getString(R.string.live_btn_start_push));
    }

    @Test
    public void recordingPickedInTheHistoryIsRebroadcast() throws Exception {
        // Seeds one recorded push lasting 95 seconds; the history lists it as a recording to use.
        room.addPush("Autumn fair", "Anna", 0, 95);
        LivePushActivityWithTX push = pushScreen();
        Intent asked = history(push);
        // The test launches the history itself with the intent the push screen asked for, because
        // Robolectric does not start it.
        LiveHistoryActivity history = app.launch(LiveHistoryActivity.class, asked);
        waitForText("Autumn fair");
        Screens.withText(push.getString(R.string.live_use_record)).performClick();
        // Using a recording sets a result and finishes the history at once.
        assertTrue(history.isFinishing());
        app.destroyFinished();
        // The history's result is handed back to the push screen under the same intent it asked
        // with.
        shadowOf(push).receiveResult(asked, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        // The push screen now shows the use-recording label, which means it switched to
        // rebroadcast mode.
        waitForText(push.getString(R.string.live_use_record)); // the push screen in rebroadcast mode
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        push.findViewById(R.id.record_push_btn).performClick();
        waitFor(() -> room.pushing);
        assertEquals(1, room.pushType);
        assertEquals("Autumn fair", room.title);
        // The push request names the recording's URL as its source.
        assertTrue(room.lastPush().get("source_records").toString().contains("https://room.example/live/record/rec501_1.mp4"));
        waitForText(push.getString(R.string.live_say_something));
    }

    @Test
    public void rebroadcastIsRetriedAfterItsPlaybackFails() throws Exception {
        room.addPush("Autumn fair", "Anna", 0, 95);
        LivePushActivityWithTX push = pushScreen();
        Intent asked = history(push);
        LiveHistoryActivity history = app.launch(LiveHistoryActivity.class, asked);
        waitForText("Autumn fair");
        Screens.withText(push.getString(R.string.live_use_record)).performClick();
        app.destroyFinished();
        shadowOf(push).receiveResult(asked, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        push.findViewById(R.id.record_push_btn).performClick();
        waitForText(push.getString(R.string.live_say_something));

        // Simulates the recording's player losing its stream while the rebroadcast is running.
        playbackBreaksOff(push);
        waitForText(push.getString(R.string.live_tip_play_record_error));
        // The error makes the screen tell the server to stop, which the room shows as pushing
        // turning false.
        waitFor(() -> !room.pushing); // the server told to stop
        // A wait that never succeeds runs the full 30 s of app time, so the server's stop answer
        // is processed before retry is clicked.
        waitFor(() -> false); // its answer taken in
        click(push.getString(R.string.retry));
        waitFor(() -> room.pushing);
        assertTrue(room.pushing);
        // The retry resumes the same rebroadcast, with the same type and title, rather than a
        // camera push.
        assertEquals(1, room.pushType);
        assertEquals("Autumn fair", room.title);
    }

    /** The recording's player reports what a real one does when the stream it plays breaks off. */
    private static void playbackBreaksOff(LivePushActivityWithTX push) throws Exception {
        // Reaches the screen's player and its observer through reflection, then calls onError as
        // the player would on a dropped stream.
        Field field = LivePushActivityWithTX.class.getDeclaredField("mLivePlayer");
        field.setAccessible(true);
        V2TXLivePlayer player = (V2TXLivePlayer) field.get(push);
        Field observer = player.getClass().getDeclaredField("mObserver");
        observer.setAccessible(true);
        ((V2TXLivePlayerObserver) observer.get(player)).onError(player, V2TXLiveCode.V2TXLIVE_ERROR_DISCONNECTED, "Stream closed", new Bundle());
    }

    /** The push screen's history entry clicked: the history screen it asks for. */
    private static Intent history(LivePushActivityWithTX push) throws Exception {
        click(push.getString(R.string.live_btn_history));
        return next(push, LiveHistoryActivity.class);
    }

    @Test
    public void loopedRebroadcastIsSetUp() throws Exception {
        room.addPush("Autumn fair", "Anna", 0, 95);
        // A push with duration 0 has no recording, so the source sheet shows only the 95-second
        // one.
        room.addPush("Unrecorded chat", "Anna", 0, 0);
        LivePushActivityWithTX push = pushScreen();
        Intent asked = history(push);
        LiveHistoryActivity history = app.launch(LiveHistoryActivity.class, asked);
        click(push.getString(R.string.live_cycle_entry));
        // The loop settings are asked for by the history screen, not by the push screen.
        Intent loopAsked = next(history, LiveCycleRecordConfigActivity.class);
        LiveCycleRecordConfigActivity loop = app.launch(LiveCycleRecordConfigActivity.class, loopAsked);
        click(push.getString(R.string.live_cycle_add_source));
        waitForText(push.getString(R.string.live_cycle_select_source));
        // 95 seconds shows as 01:35; this text is on the sheet's rows, not on the history list
        // behind it.
        waitForText("Duration: 01:35"); // the sheet's recordings (the history underneath shows whole pushes)
        View sheet = Screens.withText(push.getString(R.string.live_cycle_select_source)).getRootView();
        ((ViewGroup) sheet.findViewById(R.id.menu_item_list)).getChildAt(0).performClick(); // "Autumn fair"
        TextView add = sheet.findViewById(R.id.confirm); // the sheet's button, below its list
        // The confirm label carries the number picked, here 1.
        assertEquals(push.getString(R.string.live_cycle_select_confirm, 1), add.getText().toString());
        add.performClick();
        // The picked recording's total, 95 s, shows as 00:01:35 once the sheet closes.
        waitForText("Use recording (Total 00:01:35)");
        // One click on plus raises the loop count to 2, which the push request carries as "loop".
        loop.findViewById(R.id.cycle_count_plus).performClick();
        loop.findViewById(R.id.submit).performClick();
        waitFor(loop::isFinishing);
        // The loop screen's result goes to the history, which then finishes and passes its own
        // result on to the push screen.
        shadowOf(history).receiveResult(loopAsked, shadowOf(loop).getResultCode(), shadowOf(loop).getResultIntent());
        assertTrue(history.isFinishing()); // the loop goes back through the history screen
        shadowOf(push).receiveResult(asked, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        push.findViewById(R.id.record_push_btn).performClick();
        waitFor(() -> room.pushing);
        assertEquals(2, room.lastPush().get("loop").getAsInt());
        // Only the one recording picked is sent as a source.
        assertEquals(1, room.lastPush().getAsJsonArray("source_records").size());
    }

    @Test
    public void broadcastIsRecordedInTheCloud() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Factory tour");
        Screens.withText(push.getString(R.string.live_btn_record_start)).performClick();
        // The record duration only shows once the server has confirmed recording, so it is waited
        // on before room.recording is checked.
        waitFor(() -> push.findViewById(R.id.record_duration).isShown()); // the server's answer: recording
        assertTrue(room.recording);
        Screens.withText(push.getString(R.string.live_btn_record_stop)).performClick();
        waitForText(push.getString(R.string.tip_live_confirm_stop_record));
        Screens.withText(push.getString(R.string.live_close_record)).performClick();
        waitFor(() -> !room.recording);
        assertFalse(room.recording);
        // The ended recording leaves an .mp4 URL on the room's last push.
        assertTrue(room.lastPush().get("record_url").getAsString().endsWith(".mp4"));
    }

    @Test
    public void roomTitleHostNameAndAvatarAreChanged() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        EditText title = push.findViewById(R.id.input_live_name);
        title.setText("Winter catalogue");
        // The GO action submits the field; setting the text alone does not update the room.
        title.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "Winter catalogue".equals(room.title));
        EditText host = push.findViewById(R.id.input_live_manager_name);
        host.setText("Ben");
        host.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "Ben".equals(room.hostName));
        assertEquals("Ben", room.hostName);

        // Gallery access is granted before opening the image picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        push.findViewById(R.id.avatar_edit).performClick();
        waitForText("图库");
        click("图库");
        Intent pick = next(push, MediaStore.ACTION_PICK_IMAGES);
        // a picture of the avatar box's size (70 dp), which the box's centerCrop keeps whole
        shadowOf(push).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(push, "shop.png", 70, 70)));
        waitFor(() -> !room.avatar.isEmpty());
        // The avatar stored for the room must end with the picked file's name.
        assertTrue(room.avatar.endsWith("shop.png"));

        push.findViewById(R.id.exit_push_page).performClick();
        app.destroyFinished();
        // hostUid falling back to 0 shows the closed screen has left the room, so a new pushScreen
        // can join again.
        waitFor(() -> room.hostUid == 0); // the screen's socket closed
        AppRun.drain(); // the screens asked for before (the picker)
        // A fresh push screen must load the saved avatar from the room.
        ImageView avatar = pushScreen().findViewById(R.id.avatar_edit);
        waitFor(() -> shows70x70(avatar));
        assertTrue(shows70x70(avatar));
    }

    /** Shows the picture served (70x70), not a placeholder. */
    private static boolean shows70x70(ImageView view) {
        // During Glide's fade the view holds a TransitionDrawable, and layer 1 is the loaded
        // image, not the placeholder.
        Drawable shown = view.getDrawable() instanceof TransitionDrawable // Glide's fade from the placeholder
                ? ((TransitionDrawable) view.getDrawable()).getDrawable(1) : view.getDrawable();
        shown = shown == null ? null : shown.getCurrent(); // inside Glide's squaring wrapper
        // Only a GlideBitmapDrawable gives a bitmap to measure; any other drawable counts as not
        // loaded.
        Bitmap bitmap = shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap() : null;
        return bitmap != null && bitmap.getWidth() == 70 && bitmap.getHeight() == 70;
    }

    @Test
    public void noticeAndProductsAreSetForTheRoom() throws Exception {
        // Products are added under company 9, the cid of pushScreen's login, so the product list
        // loads them.
        app.standIns.live.addProducts(9, 41, "Panels", "LED Panel 600", "LED Panel 1200");
        app.standIns.live.companies.put(9, "Bright Lights Ltd");
        LivePushActivityWithTX push = pushScreen();
        Screens.withText(push.getString(R.string.live_btn_introduce)).performClick();
        // The notice screen is launched by the test with the intent the push screen asked for.
        Activity notice = app.launch(LiveIntroduceActivity.class, next(push, LiveIntroduceActivity.class));
        ((EditText) notice.findViewById(R.id.input)).setText("Free samples this week");
        Screens.withText(push.getString(R.string.live_btn_save)).performClick();
        waitFor(notice::isFinishing);
        assertEquals("Free samples this week", room.notice);
        app.destroyFinished();

        click(push.getString(R.string.live_btn_product));
        Activity products = app.launch(LiveProductListActivity.class, next(push, LiveProductListActivity.class));
        waitForText("Bright Lights Ltd");
        waitForText("Panels");
        click("Panels");
        waitForText("LED Panel 1200");
        click("LED Panel 1200");
        products.findViewById(R.id.submit).performClick();
        waitFor(products::isFinishing);
        app.destroyFinished();
        // The room's product list must hold "41002" after the pick; the failure message prints the
        // whole list.
        assertTrue(room.products, room.products.contains("41002"));
        // The product button's text is followed on its own line by the badge count 1.
        waitForText(push.getString(R.string.live_btn_product) + "\n1\n"); // the badge counts the product chosen
    }

    @Test
    public void reopenedProductGroupLoadsItsNextPage() throws Exception {
        // 25 products make one full page of 20 and 5 more on the next page.
        String[] names = new String[25]; // a page is 20
        for (int i = 0; i < names.length; i++) {
            names[i] = "LED Panel " + (i + 1);
        }
        app.standIns.live.addProducts(9, 41, "Panels", names);
        app.standIns.live.companies.put(9, "Bright Lights Ltd");
        LivePushActivityWithTX push = pushScreen();
        click(push.getString(R.string.live_btn_product));
        Activity products = app.launch(LiveProductListActivity.class, next(push, LiveProductListActivity.class));
        waitForText("Panels");
        click("Panels");
        waitForText("LED Panel 1");
        products.onBackPressed();
        waitForText("Panels");
        // Reopening the group must start again from its first page, not carry on from where the
        // earlier visit left off.
        click("Panels"); // the group again: its first page from before
        RecyclerView list = products.findViewById(R.id.product_list);
        BaseRecyclerAdapter<?, ?> rows = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        // After the reopen, exactly 20 rows mean just the first page is loaded.
        waitFor(() -> rows.getItemCount() == 20);
        // Scrolling to row 19, the last one, triggers loading the next page.
        list.smoothScrollToPosition(19); // to its end: the next page
        waitFor(() -> rows.getItemCount() > 20);
        List<String> shown = new ArrayList<>();
        for (Object row : (List<?>) rows.getData()) {
            shown.add(((LiveProductBean) row).productName);
        }
        // All 25 names in order shows the second page was added once, after the first, with no
        // rows repeated.
        assertEquals(Arrays.asList(names), shown);
    }

    @Test
    public void viewersChatWithTheHost() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Q and A");
        // The viewer joins and speaks through standIns, which reaches the push screen over the
        // room's socket.
        app.standIns.live.viewerJoins(501, 301, "Lily");
        waitForText("Lily " + push.getString(R.string.live_tip_join_suffix));
        app.standIns.live.viewerSays(501, 301, "Lily", "Is the panel dimmable?");
        waitForText("Is the panel dimmable?");
        Screens.withText(push.getString(R.string.live_say_something)).performClick();
        ((EditText) push.findViewById(R.id.text_input)).setText("Yes, 10 to 100 percent");
        push.findViewById(R.id.send_text).performClick();
        // Two messages means the viewer's and the host's; index 1 is the host's reply.
        waitFor(() -> room.msgs.size() == 2);
        assertEquals("Yes, 10 to 100 percent", room.msgs.get(1).getAsJsonObject("msg").get("text").getAsString());
        waitForText("Yes, 10 to 100 percent");
    }

    @Test
    public void moreMenuMutesTheMicrophoneAndTogglesBeauty() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Night market");
        click(push.getString(R.string.live_btn_more));
        waitForText(push.getString(R.string.control_mute));
        click(push.getString(R.string.control_mute));
        waitForText(push.getString(R.string.live_more_demute));
        assertTrue(push.findViewById(R.id.mute_indicator).isShown());
        // Reads the switch's current state so the click uses whichever label turns it the other
        // way; the test passes whether beauty starts on or off.
        boolean beautyOn = push.findViewById(R.id.beauty_switcher).isActivated();
        click(push.getString(beautyOn ? R.string.string_title_beauty_off : R.string.string_title_beauty));
        waitFor(() -> push.findViewById(R.id.beauty_switcher).isActivated() != beautyOn);
        assertEquals(!beautyOn, push.findViewById(R.id.beauty_switcher).isActivated());
        // Muting and switching beauty must not stop the broadcast.
        assertTrue(room.pushing);
    }

    /** A file on the phone, offered by the app's own file provider as a picker or the gallery does. */
    private static Uri offered(Activity screen, String name, byte[] content) throws Exception {
        // Writes into the screen's cache directory, then shares the file through a FileProvider
        // whose authority is the package name plus ".fileProvider"; getUriForFile throws
        // IllegalArgumentException if no such provider covers that directory.
        File file = new File(screen.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(screen, screen.getPackageName() + ".fileProvider", file);
    }

    private static Uri picture(Activity screen, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red PNG of the size asked for; PNG encoding ignores the quality of 100.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return offered(screen, name, png.toByteArray());
    }

    /** The "more" menu's entry clicked, then this item of the sheet it opens. */
    private static void more(LivePushActivityWithTX push, int entry, String item) throws Exception {
        click(push.getString(R.string.live_btn_more));
        waitForText(push.getString(entry));
        click(push.getString(entry));
        waitForText(item);
        click(item);
    }

    @Test
    public void pictureIsShownDuringTheBroadcast() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Showroom");
        // The document entry's label and its tip are joined by a newline, so they are matched as
        // one text.
        more(push, R.string.string_live_demo, push.getString(R.string.live_more_add_ppt) + "\n" + push.getString(R.string.live_more_add_ppt_tip));
        Intent choose = next(push, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(push).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(offered(push, "notes.txt", "price list".getBytes())));
        // A text file is refused with this toast, and the document close control stays hidden.
        assertEquals("Unsupported format: text/plain", ShadowToast.getTextOfLatestToast()); // only PDF, Office files and pictures are shown
        assertFalse(push.findViewById(R.id.close_doc).isShown());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        more(push, R.string.string_live_demo, push.getString(R.string.live_more_add_ppt_image));
        Intent pick = next(push, MediaStore.ACTION_PICK_IMAGES);
        shadowOf(push).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(push, "catalogue.png", 64, 48)));
        View close = push.findViewById(R.id.close_doc);
        waitFor(close::isShown); // the picture loaded: the pushed picture shows it, the camera boxed, with its close control
        assertTrue(close.isShown());
        ImageView shown = (ImageView) ((ViewGroup) push.findViewById(R.id.doc_viewer)).getChildAt(0);
        // The picture shown keeps its 64:48 shape, about 1.333, within 0.02.
        assertEquals(64 / 48f, shown.getDrawable().getIntrinsicWidth() / (float) shown.getDrawable().getIntrinsicHeight(), 0.02f);
        // Once a picture is shown, the menu offers to modify it; the broadcast keeps pushing
        // throughout.
        more(push, R.string.string_live_demo, push.getString(R.string.live_more_modify_ppt_image));
        assertTrue(room.pushing);
    }

    @Test
    public void textAndImageStickersAreLaidOnThePicture() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        broadcast(push, "Flash sale");
        more(push, R.string.string_live_sticker, push.getString(R.string.live_more_add_text_sticker));
        Activity editor = app.launch(TextStickerEditActivity.class, next(push, TextStickerEditActivity.class));
        ((EditText) editor.findViewById(R.id.input_text)).setText("Half price today");
        editor.findViewById(R.id.confirm).performClick();
        waitFor(editor::isFinishing);
        app.destroyFinished();
        // The sticker panel's own confirm being hidden means the panel closed after the editor
        // returned.
        waitFor(() -> !push.findViewById(R.id.sticker_panel).findViewById(R.id.confirm).isShown()); // the panel closed on its own confirm
        waitForText("Half price today");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        more(push, R.string.string_live_sticker, push.getString(R.string.live_more_add_image_sticker));
        Intent pick = next(push, MediaStore.ACTION_PICK_IMAGES);
        shadowOf(push).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(push, "logo.png", 64, 48)));
        waitForText(push.getString(R.string.live_btn_done));
        // Done ends placing the image sticker before the menu is opened again.
        click(push.getString(R.string.live_btn_done));
        click(push.getString(R.string.live_btn_more));
        waitForText(push.getString(R.string.string_live_sticker));
        click(push.getString(R.string.string_live_sticker));
        // Both modify entries listed together mean a text sticker and an image sticker are both in
        // place.
        waitForText(push.getString(R.string.live_more_modify_text_sticker) + "\n" + push.getString(R.string.live_more_modify_image_sticker));
        assertTrue(room.pushing);
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        LivePushActivityWithTX push = pushScreen();
        ((EditText) push.findViewById(R.id.input_live_manager_name)).setText("Anna");
        Screens.withText(push.getString(R.string.live_btn_start_push)).performClick();
        // The start click is refused with the no-title toast.
        assertEquals(push.getString(R.string.live_tip_no_title), ShadowToast.getTextOfLatestToast());
        // A wait that never succeeds runs the full 30 s of app time, so a push that started late
        // would show up in room.pushing.
        waitFor(() -> false);
        assertFalse(room.pushing);
        // No push is recorded in the room's history either.
        assertTrue(room.history.isEmpty());
    }
}
