package com.obtania.forummaoyt.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.ui.helper.AudioPlayerHandler;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.AddByNameActivity;
import com.obtania.forummaoyt.ecerim.ui.AddTerminologyActivity;
import com.obtania.forummaoyt.ecerim.ui.CommonTerminologyActivity;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.SearchChatActivity;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.PickPhotoActivity;
import com.obtania.forummaoyt.ui.activity.PreviewMessageImagesActivity;
import com.obtania.forummaoyt.ui.echat.AudioRenderView;
import com.obtania.forummaoyt.ui.echat.ImageRenderView;
import com.obtania.forummaoyt.ui.echat.TextRenderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ForumStandIn;
import stubs.server.IMStandIn;

/** IM chat as a user meets it: lilei signed in through the app, hanmei (a forum member too) on another client. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private int lilei, hanmei;
    private IMStandIn.Peer other;
    /** The texts the IM stand-in delivered to hanmei's client. */
    private final List<String> toHanmei = new CopyOnWriteArrayList<>();

    /**
     * Runs before each test, so every test starts with both accounts present and hanmei logged in;
     * none of the tests sign lilei in here, chatList does that.
     */
    @Before
    public void hanmeiOnline() {
        app.standIns.forum.addAccount("lilei", "secret1");
        lilei = app.standIns.im.userId("lilei");
        // hanmei exists as a forum account as well, which is what the contact card and the name
        // search read from.
        ForumStandIn.Account member = app.standIns.forum.addAccount("hanmei", "pw");
        member.level = 3; // the title, coins and prestige her forum card shows
        member.coins = 120;
        member.points = 35;
        hanmei = Integer.parseInt(member.uid);
        other = app.standIns.im.connect(new IMStandIn.Link() {
            @Override
            public void write(byte[] packet) {
                // The view starts at byte 8 and is 4 bytes long; the two getShort calls read bytes
                // 8-9 and 10-11 big-endian, the same pair hanmeiSays sends with (3, 769). The &&
                // skips the second read when the first differs.
                ByteBuffer header = ByteBuffer.wrap(packet, 8, 4);
                if (header.getShort() == 3 && header.getShort() == 769) {
                    try {
                        // The protobuf body starts at byte 16, so a 40-byte packet parses bytes 16
                        // to 39. write cannot throw a checked exception, so a parse failure is
                        // rethrown unchecked.
                        toHanmei.add(IMMessage.IMMsgData.parseFrom(Arrays.copyOfRange(packet, 16, packet.length)).getMsgData().toStringUtf8());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void close() {
            }
        });
        // hanmei logs in with the same pair used for any other packet, before any test sends as
        // her, so her messages come from an online sender.
        send(1, 259, IMLogin.IMLoginReq.newBuilder().setUserName("hanmei").setPassword("IM_PASSWORD_PREFIX_PLACEHOLDERhanmei").setUid(hanmei).build());
    }

    @After
    public void hanmeiOffline() {
        // Closes hanmei's connection so the next test's hanmeiOnline starts from a fresh link.
        other.closed();
    }

    /** lilei's session with hanmei as the IM stand-in keeps it: the server hears after the screen shows it. */
    private void assertSession(String expected) throws InterruptedException {
        // The session flags are polled until they match. If waitFor returns without a match, the
        // assertEquals reports the state actually seen. The second argument is 1 for one-to-one
        // sessions here and 2 in the group test.
        AppRun.waitFor(() -> expected.equals(app.standIns.im.sessionState(lilei, 1, hanmei, 10007)));
        assertEquals(expected, app.standIns.im.sessionState(lilei, 1, hanmei, 10007));
    }

    /** hanmei sends a packet from her own client. */
    private void send(int sid, int cid, MessageLite body) {
        other.receive(sid, cid, body);
    }

    private void hanmeiSays(String text) {
        // Type 1 marks a one-to-one text sent to lilei's id. App id 10007 matches the one
        // assertSession reads the session under.
        send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(lilei).setMsgType(1)
                .setMsgData(ByteString.copyFromUtf8(text)).setAppId(10007).setFromUserName("hanmei").build());
    }

    /** lilei signs in on the login screen the home screen opens, then opens the chat tab. */
    private MainActivity chatList() throws Exception {
        // The home screen is launched with no intent; follow returns the screen it starts, which
        // the cast expects to be the login screen.
        MainActivity home = app.launch(MainActivity.class, null);
        ActivityLogin login = (ActivityLogin) app.follow(home);
        ((EditText) login.findViewById(R.id.name)).setText("lilei");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        Screens.withText("登录").performClick();
        AppRun.waitFor(() -> login.isFinishing() && app.standIns.im.isOnline(lilei));
        home.findViewById(R.id.friendpage).performClick();
        return home;
    }

    @Test
    public void chatListShowsUnreadSessionsAndPinsReadsDeletes() throws Exception {
        // Sent while lilei is still signed out, so it arrives as one unread message when he logs
        // in.
        hanmeiSays("你好李雷");
        chatList();
        AppRun.waitForText("你好李雷");
        AppRun.waitForText("hanmei\n"); // the sender's name comes after the message
        // Relies on Screens.text() putting each text on its own line: a lone 1 is the unread badge
        // for hanmei's single message.
        assertTrue(Screens.text(), Screens.text().contains("\n1\n"));
        ((View) Screens.withText("置顶").getParent()).performClick();
        AppRun.waitForText("取消置顶");
        assertSession("top unread 1");
        ((View) Screens.withText("删除").getParent()).performClick();
        AppRun.waitForText("确定删除会话 ");
        Screens.withText("确定").performClick();
        AppRun.waitForText("暂无消息");
        assertSession("removed unread 0");
    }

    private EChatActivity openChat(MainActivity home) throws Exception {
        ListView sessions = ((PullToRefreshListView) home.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The first session is clicked at child and position 1, the same offset the name search
        // uses on its PullToRefreshListView; plain ListViews in this class use 0.
        sessions.performItemClick(sessions.getChildAt(1), 1, 1);
        return (EChatActivity) app.follow(home);
    }

    @Test
    public void chatSendsAndReceivesTextWithEmoji() throws Exception {
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("hanmei");
        assertTrue(Screens.text(), Screens.text().contains("你好李雷"));
        ((EditText) chat.findViewById(R.id.message_text)).setText("你好韩梅梅\uD83D\uDE00");
        // The send button's label is waited for after typing, before the click.
        AppRun.waitForText("发送");
        Screens.withText("发送").performClick();
        AppRun.waitFor(() -> toHanmei.contains("你好韩梅梅\uD83D\uDE00"));
        assertTrue(toHanmei.toString(), toHanmei.contains("你好韩梅梅\uD83D\uDE00"));
        // A reply while the chat is open must show at once and leave the session with no unread
        // count.
        hanmeiSays("收到");
        AppRun.waitForText("收到");
        assertSession("unread 0");
    }

    @Test
    public void commonPhrasesAreAddedUsedInAChatAndDeleted() throws Exception {
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        home.findViewById(R.id.header_pic).performClick();
        Activity settings = app.follow(home);
        ((View) Screens.withText("常用语").getParent()).performClick();
        CommonTerminologyActivity phrases = (CommonTerminologyActivity) app.follow(settings);
        ((View) Screens.withText("添加常用语").getParent()).performClick();
        AddTerminologyActivity add = (AddTerminologyActivity) app.follow(phrases);
        ((View) Screens.withText("保存").getParent()).performClick();
        // An empty phrase is refused with a toast before anything reaches the server, so the toast
        // can be checked without waiting.
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et)).setText("请发报价");
        ((View) Screens.withText("保存").getParent()).performClick();
        AppRun.waitFor(add::isFinishing);
        assertEquals(Arrays.asList("请发报价"), app.standIns.im.commonPhrases(lilei));
        // Robolectric does not deliver activity results by itself: the add screen's result code is
        // handed back to the phrase list with its start intent, which makes the list show the new
        // phrase.
        shadowOf(phrases).receiveResult(shadowOf(phrases).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
        AppRun.waitForText("请发报价");

        EChatActivity chat = openChat(home);
        chat.findViewById(R.id.terminol_iv).performClick();
        AppRun.waitForText("请发报价");
        ListView offered = chat.findViewById(R.id.common_lv);
        // Picking the offered phrase puts it in the input, so the send button appears as after
        // typing.
        offered.performItemClick(offered.getChildAt(0), 0, 0);
        AppRun.waitForText("发送");
        Screens.withText("发送").performClick();
        AppRun.waitFor(() -> toHanmei.contains("请发报价"));
        assertTrue(toHanmei.toString(), toHanmei.contains("请发报价"));

        // With the chat closed, the phrase is deleted from its list, which asks for confirmation
        // first.
        chat.finish();
        ((View) Screens.withText("删除").getParent()).performClick();
        AppRun.waitForText("确定要删除该常用语?");
        Screens.withText("确定").performClick();
        AppRun.waitFor(() -> app.standIns.im.commonPhrases(lilei).isEmpty());
        assertEquals(Arrays.asList(), app.standIns.im.commonPhrases(lilei));
    }

    @Test
    public void friendVerifyTurnedOnIsReadBackWhenTheSettingsOpenAgain() throws Exception {
        MainActivity home = chatList();
        AppRun.waitForText("暂无消息");
        home.findViewById(R.id.header_pic).performClick();
        Activity settings = app.follow(home);
        // The switch reads 关 (off) while verification is off.
        AppRun.waitForTextOn(settings, "关");
        Screens.withText("关").performClick();
        AppRun.waitFor(() -> "1".equals(app.standIns.friends.verify.get(String.valueOf(lilei))));
        assertEquals("1", app.standIns.friends.verify.get(String.valueOf(lilei)));
        settings.finish();
        // Destroys the finished settings screen so the next follow returns a newly created one,
        // which must read the setting back from the server.
        app.destroyFinished();
        home.findViewById(R.id.header_pic).performClick();
        AppRun.waitForTextOn(app.follow(home), "开");
    }

    @Test
    public void aMessageWhileInTheBackgroundIsNotifiedAndOpensItsChat() throws Exception {
        chatList();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        // Marks the app's only process as cached, so the app takes itself to be in the background
        // and posts a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the user left the app
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(process));
        // Gives the default notification sound known media info (300 ms), so the ShadowMediaPlayer
        // can open the sound played with the notice.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(300, 0)); // the device's notification sound
        hanmeiSays("在吗");
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitFor(() -> !shadowOf(notices).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("hanmei: 在吗", shadowOf(notice).getContentText().toString());
        // Takes the intent held in the notice's PendingIntent; launching it below acts as the
        // user's tap.
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(EChatActivity.class.getName(), tapped.getComponent().getClassName());
        app.launch(EChatActivity.class, tapped);
        AppRun.waitForText("在吗");
        // Opening the chat from the notice reads the message, so nothing stays unread.
        assertSession("unread 0");
    }

    @Test
    public void searchFindsAContactAndOpensTheChat() throws Exception {
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        home.findViewById(R.id.search_layout).performClick();
        SearchChatActivity search = (SearchChatActivity) app.follow(home);
        EditText key = search.findViewById(R.id.search_et);
        // An empty search key is refused with a toast, so no wait is needed.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        key.setText("han");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 联系人 heads the contact results, so hanmei was found by the prefix "han".
        AppRun.waitForText("联系人");
        ListView contacts = search.findViewById(R.id.search_list);
        // The plain result ListView has no extra rows, so its first contact is child and position
        // 0.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        app.follow(search);
        AppRun.waitForText("你好李雷");
        // The chat opened from search shows the message and marks it read.
        assertSession("unread 0");
    }

    @Test
    public void searchFindsAMessageOfAOneToOneChat() throws Exception {
        MainActivity home = chatList();
        hanmeiSays("你好李雷"); // while lilei is online, so it is kept on the phone
        AppRun.waitForText("你好李雷");
        home.findViewById(R.id.search_layout).performClick();
        SearchChatActivity search = (SearchChatActivity) app.follow(home);
        EditText key = search.findViewById(R.id.search_et);
        key.setText("你好");
        // The key must match the stored text "你好李雷" by its first two characters.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitForTextOn(search, "你好李雷");
        // The history header showing means the match came from stored chat messages, not from
        // contacts.
        assertEquals(View.VISIBLE, search.findViewById(R.id.history_tv).getVisibility()); // 聊天记录
    }

    @Test
    public void addContactFindsAUserByName() throws Exception {
        MainActivity home = chatList();
        AppRun.waitForText("暂无消息");
        home.findViewById(R.id.add_echat).performClick();
        Activity contacts = app.follow(home);
        ((View) Screens.withText("添加联系人").getParent()).performClick();
        Activity add = app.follow(contacts);
        ((View) Screens.withText("通过姓名查找").getParent()).performClick();
        AddByNameActivity byName = (AddByNameActivity) app.follow(add);
        // Search with an empty name is refused with a toast.
        Screens.withText("查找").performClick();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) byName.findViewById(R.id.email_et)).setText("han");
        Screens.withText("查找").performClick();
        AppRun.waitForTextOn(byName, "hanmei"); // hanmei is among the recommended behind it too
        ListView found = ((PullToRefreshListView) byName.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // Position 1, as in openChat, picks the first found row.
        found.performItemClick(found.getChildAt(1), 1, 1);
        assertCard((MemberDescActivity) app.follow(byName));
    }

    /** hanmei's forum card, opened with her IM id: her name, title, coins and prestige. */
    private void assertCard(MemberDescActivity card) throws Exception {
        // Waits for the coins value, the last of the card's data to load.
        AppRun.waitForTextOn(card, "120");
        // The card lists title, coins and prestige in that order, with the values set in
        // hanmeiOnline: 3, 120 and 35.
        assertTrue(Screens.text(), Screens.text().contains("个人资料\nhanmei\n头衔：\n3\n金币：\n120\n威望：\n35\n"));
    }

    @Test
    public void chatOpensTheContactsCardAndSettingsTheOwnProfile() throws Exception {
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("hanmei");
        AppRun.drain();
        // Tapping the header picture in the chat opens the other member's forum card.
        chat.findViewById(R.id.header_pic).performClick();
        MemberDescActivity card = (MemberDescActivity) app.follow(chat);
        assertCard(card);
        card.finish();
        chat.finish();
        home.findViewById(R.id.header_pic).performClick();
        Activity settings = app.follow(home);
        settings.findViewById(R.id.profile_layout).performClick();
        app.follow(settings);
        AppRun.waitForText("个人信息");
        // lilei's own profile shows him online and gives his name.
        assertTrue(Screens.text(), Screens.text().contains("在线状态\nonline\n姓名\nlilei\n"));
    }

    @Test
    public void aBlockedSessionRefusesToSend() throws Exception {
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        ((View) Screens.withText("屏蔽").getParent()).performClick();
        AppRun.waitForText("屏蔽会话 ");
        Screens.withText("确定").performClick();
        AppRun.waitForText("取消屏蔽");
        // Blocked, with hanmei's message still unread.
        assertSession("shield unread 1");
        EChatActivity chat = openChat(home);
        ((EditText) chat.findViewById(R.id.message_text)).setText("还在吗");
        AppRun.waitForText("发送");
        Screens.withText("发送").performClick();
        // A blocked session refuses at send time with a toast and sends nothing; the next
        // assertion shows nothing reached hanmei.
        assertEquals("您已屏蔽了该会话", ShadowToast.getTextOfLatestToast());
        assertTrue(toHanmei.isEmpty());
    }

    @Test
    public void groupChatMessagesReachItsMembers() throws Exception {
        // The group is made from both forum accounts; its gcid string is the group's IM session
        // id.
        int group = Integer.parseInt(app.standIns.groupChats.make("外贸群", Arrays.asList(
                app.standIns.forum.account("hanmei"), app.standIns.forum.account("lilei"))).gcid);
        // Type 0x11 with the group as target, where one-to-one texts use type 1 and lilei's id.
        send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(group).setMsgType(0x11)
                .setMsgData(ByteString.copyFromUtf8("大家好")).setAppId(10007).setFromUserName("hanmei").build());
        MainActivity home = chatList();
        AppRun.waitForText("外贸群");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("大家好");
        ((EditText) chat.findViewById(R.id.message_text)).setText("欢迎");
        AppRun.waitForText("发送");
        Screens.withText("发送").performClick();
        AppRun.waitFor(() -> toHanmei.contains("欢迎"));
        // Group sessions are read with 2 where one-to-one sessions use 1; lilei's own message and
        // the opened chat leave nothing unread.
        assertEquals("unread 0", app.standIns.im.sessionState(lilei, 2, group, 10007));
    }

    /** The phone's album: one picture in "Camera", as MediaStore lists it. */
    private File albumPicture() throws Exception {
        // Writes a real 8x8 PNG into the app's files dir, so the upload has actual bytes to
        // compare with.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_0001.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers a provider under the MediaStore authority, so the app's picture queries reach
        // this cursor instead of a real media store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                // The cursor has the columns the query asked for; add by name fills only columns
                // in that projection and skips the rest.
                MatrixCursor cursor = new MatrixCursor(columns);
                // Only the external images URI gets the single Camera row; any other URI gets an
                // empty cursor.
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                    cursor.newRow().add(MediaStore.Images.Media._ID, "1").add(MediaStore.Images.Media.BUCKET_ID, "7")
                            .add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera").add(MediaStore.Images.Media.DATA, picture.getPath());
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The picker needs storage read permission before it lists the album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return picture;
    }

    /** The chat's bubble rows of one kind that are on the screen. */
    private static <T extends View> List<T> rows(EChatActivity chat, Class<T> kind) {
        // A ListView's children are only its laid-out rows, so rows outside the visible area are
        // never returned.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.message_list)).getRefreshableView();
        List<T> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // isShown also drops rows of the right kind that are hidden, for example when an
            // ancestor is not visible.
            if (kind.isInstance(list.getChildAt(i)) && list.getChildAt(i).isShown()) {
                found.add(kind.cast(list.getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void aPictureFromTheAlbumIsUploadedSentAndPreviewed() throws Exception {
        File picture = albumPicture();
        hanmeiSays("你好李雷");
        MainActivity home = chatList();
        AppRun.waitForText("你好李雷");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("hanmei");
        // The picture button opens the photo picker, which lists albums from the provider
        // registered above.
        chat.findViewById(R.id.pic_iv).performClick();
        PickPhotoActivity pick = (PickPhotoActivity) app.follow(chat);
        AppRun.waitForText("Camera");
        ListView albums = pick.findViewById(R.id.album_lv);
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        GridView pictures = pick.findViewById(R.id.image_gv);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        // 发送(1/9) shows one picture picked out of at most nine.
        Screens.withText("发送(1/9)").performClick();
        // As with the phrase screen, the picker's result code and intent are handed back to the
        // chat by hand.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(pick).getResultCode(),
                shadowOf(pick).getResultIntent());
        String url = "http://msgserver.example:8080/msfs/1/" + picture.getName();
        // A picture travels as its link wrapped in [img] tags in an ordinary text message.
        AppRun.waitFor(() -> toHanmei.contains("[img]" + url + "[/img]"));
        assertTrue(toHanmei.toString(), toHanmei.contains("[img]" + url + "[/img]"));
        // The stored upload under id 1 must hold the very bytes of the PNG.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), app.standIns.chatFiles.files.get("1").data);
        AppRun.waitFor(() -> rows(chat, ImageRenderView.class).size() == 1);
        ImageRenderView row = rows(chat, ImageRenderView.class).get(0);
        AppRun.drain();
        row.getMessageImage().performClick();
        PreviewMessageImagesActivity preview = (PreviewMessageImagesActivity) app.follow(chat);
        ViewPager pages = preview.findViewById(R.id.viewpager);
        // The preview pages over the chat's pictures, and this chat has exactly one.
        assertEquals(1, pages.getAdapter().getCount());
        assertTrue(pages.getChildAt(0).isShown());
    }

    @Test
    public void aMessageTheServerRefusedIsResentFromItsRow() throws Exception {
        int group = Integer.parseInt(app.standIns.groupChats.make("外贸群", Arrays.asList(
                app.standIns.forum.account("hanmei"), app.standIns.forum.account("lilei"))).gcid);
        send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(group).setMsgType(0x11)
                .setMsgData(ByteString.copyFromUtf8("大家好")).setAppId(10007).setFromUserName("hanmei").build());
        MainActivity home = chatList();
        AppRun.waitForText("外贸群");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("大家好");
        app.standIns.im.setGroupMember(group, lilei, false); // out of the group for a while: the server refuses
        ((EditText) chat.findViewById(R.id.message_text)).setText("欢迎");
        AppRun.waitForText("发送");
        Screens.withText("发送").performClick();
        // A refused message stays in the list, with its failed marker showing on its row.
        AppRun.waitFor(() -> rows(chat, TextRenderView.class).stream().anyMatch(row -> row.getMessageFailed().isShown()));
        TextRenderView failed = rows(chat, TextRenderView.class).stream().filter(row -> row.getMessageFailed().isShown()).findFirst().get();
        assertEquals("欢迎", failed.getMessageContent().getText().toString());
        // Membership is restored before the resend, so the second try is accepted.
        app.standIns.im.setGroupMember(group, lilei, true);
        failed.getMessageFailed().performClick();
        AppRun.waitForText("重发");
        // Tapping the failed marker offers 重发, which sends the same text again.
        Screens.withText("重发").performClick();
        AppRun.waitFor(() -> toHanmei.contains("欢迎"));
        assertTrue(toHanmei.toString(), toHanmei.contains("欢迎"));
        // Once accepted, no text row shows the failed marker.
        AppRun.waitFor(() -> rows(chat, TextRenderView.class).stream().noneMatch(row -> row.getMessageFailed().isShown()));
        assertTrue(rows(chat, TextRenderView.class).stream().noneMatch(row -> row.getMessageFailed().isShown()));
    }

    /** Scrolls a list to its top, as a finger does. */
    private static void toTop(ListView list) {
        // Capped at 50 steps so a list that never reaches its top cannot loop for ever. Each step
        // scrolls up half a screen, for example 400 px for an 800 px list, and idles the main
        // looper so layout catches up before the next check.
        for (int i = 0; i < 50 && list.canScrollVertically(-1); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A finger pulls the view down by this share of its height. */
    private static void drag(View view, float share) {
        // All event times come from this one start, so the move reads as a 200 ms drag.
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger lands at the horizontal middle, 10 px from the top.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart. With share 0.8 and a 1000 px view, step i is at y = 10 + 80i,
            // from 90 to 810.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * share / 10 * view.getHeight(), 0));
        }
        // The finger lifts at the full distance at 200 ms, then the looper runs what the release
        // queued.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10 + share * view.getHeight(), 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void olderHistoryLoadsWhenTheChatIsPulledDown() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // %02d gives 第05条 rather than 第5条, so the check for 第05条 cannot also match 第15条 or
            // 第25条.
            hanmeiSays(String.format("第%02d条", i));
        }
        MainActivity home = chatList();
        AppRun.waitForText("第25条");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("第25条");
        PullToRefreshListView messages = chat.findViewById(R.id.message_list);
        // The chat first loads a page of history; the count must pass 20 before scrolling.
        AppRun.waitFor(() -> messages.getRefreshableView().getAdapter().getCount() > 20);
        toTop(messages.getRefreshableView());
        // After scrolling to the top, the first page starts at message 6, so it holds the latest
        // 20 of the 25.
        assertTrue(Screens.text(), Screens.text().contains("第06条") && !Screens.text().contains("第05条"));
        // Pulling the list down by 80% of its height triggers the load of older messages.
        drag(messages, 0.8f);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the chat asks 200 ms after the pull
        // More than 26 items means the adapter holds more than it did before the pull.
        AppRun.waitFor(() -> messages.getRefreshableView().getAdapter().getCount() > 26);
        toTop(messages.getRefreshableView());
        AppRun.waitForText("第01条");
        assertEquals(25, app.standIns.im.messageCount());
    }

    @Test
    public void aFileHanmeiUploadedIsDownloadedFromItsCard() throws Exception {
        // The sheet is 22 bytes: four CJK characters at 3 bytes each, plus 10 ASCII bytes.
        byte[] sheet = "型号,单价\nA1,12.5\n".getBytes(StandardCharsets.UTF_8);
        // The upload gives back the link that hanmei's file message carries.
        String url = app.standIns.chatFiles.store("msgserver.example", "报价单.csv", sheet); // by hanmei's client
        // Type 5 carries JSON: subType 4 with the name, the size in bytes, the link and the file
        // type, as the card shows them.
        send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(lilei).setMsgType(5).setAppId(10007)
                .setMsgData(ByteString.copyFromUtf8("{\"subType\":4,\"content\":{\"name\":\"报价单.csv\",\"size\":" + sheet.length
                        + ",\"url\":\"" + url + "\",\"filetype\":\"text/plain\"}}")).setFromUserName("hanmei").build());
        MainActivity home = chatList();
        AppRun.waitForText("hanmei");
        EChatActivity chat = openChat(home);
        AppRun.waitForText("报价单.csv");
        // The card shows the name, the size from the JSON (22 B) and a Download action.
        assertTrue(Screens.text(), Screens.text().contains("报价单.csv\n" + sheet.length + " B\nDownload"));
        ((View) Screens.withText("Download").getParent()).performClick();
        // Once the download is done, the action reads Open.
        AppRun.waitForText("Open");
        // The download is saved under its own name in the external storage root, and must match
        // the sheet byte for byte.
        File saved = new File(Environment.getExternalStorageDirectory(), "报价单.csv");
        assertArrayEquals(sheet, Files.readAllBytes(saved.toPath()));
        assertSession("unread 0");
    }

    @Test
    @Config(instrumentedPackages = "com.bradanex.protobuf.utils.CommonUtil") // the app's clock is the looper's: one batch, one millisecond
    public void voiceMessagesFromHanmeiShowAndEachPlaysItsOwnClip() throws Exception {
        // Both clips are sent before chatList signs lilei in.
        String[] clips = {"#!AMR\nfour", "#!AMR\nseven"}; // sent while lilei is signed out
        int[] seconds = {4, 7};
        for (int i = 0; i < clips.length; i++) {
            // Each clip is a big-endian int of seconds followed by the ASCII text. "#!AMR\nfour"
            // has 10 characters, so 14 bytes, the first four being 0,0,0,4.
            byte[] clip = ByteBuffer.allocate(4 + clips[i].length()).putInt(seconds[i]).put(clips[i].getBytes(StandardCharsets.US_ASCII)).array();
            send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(lilei).setMsgType(2).setAppId(10007)
                    .setMsgData(ByteString.copyFrom(clip)).setFromUserName("hanmei").build());
        }
        // Every data source reports a 3000 ms duration, so ShadowMediaPlayer can open any clip
        // file the app writes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity home = chatList();
        AppRun.waitForText("hanmei");
        EChatActivity chat = openChat(home);
        // 7'' is the second clip's label, so both clips are on screen.
        AppRun.waitForText("7''");
        for (int i = 0; i < clips.length; i++) {
            String length = seconds[i] + "''";
            // Each row is found by its duration label, so each clip is checked against its own
            // row.
            AudioRenderView row = rows(chat, AudioRenderView.class).stream()
                    .filter(r -> length.equals(((TextView) r.findViewById(R.id.audio_duration)).getText().toString())).findFirst().get();
            View unheard = row.findViewById(R.id.audio_unread_notify);
            // Before the first play, a clip shows its unplayed marker.
            assertTrue(unheard.isShown());
            row.getMessageLayout().performClick();
            AppRun.waitFor(() -> AudioPlayerHandler.getInstance().isPlaying());
            // The file being played holds just the clip text, without the 4-byte seconds prefix.
            assertEquals(clips[i], new String(Files.readAllBytes(Paths.get(AudioPlayerHandler.getInstance().getCurrentPlayPath())), StandardCharsets.US_ASCII));
            // Playing a clip clears its unplayed marker.
            assertTrue(!unheard.isShown());
            // The player is stopped, so the next clip's wait for isPlaying reacts to that clip's
            // playback.
            AudioPlayerHandler.getInstance().stopPlayer();
        }
        // Opening the chat read both voice messages.
        assertSession("unread 0");
    }
}
