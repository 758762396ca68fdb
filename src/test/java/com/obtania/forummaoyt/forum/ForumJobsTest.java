package com.obtania.forummaoyt.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.BbsStandIn;
import stubs.server.ForumStandIn;

/** The forum's jobs as a user runs them, from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    @Test
    public void browseBoardsAndPagesOfThreads() throws Exception {
        // Two boards besides the one of twelve threads give the home one thread each, so the home
        // shows "展会通知" to tap.
        ForumStandIn.Board fairs = app.standIns.forum.addBoard("展会");
        ForumStandIn.Board board = app.standIns.forum.addBoard("外贸论坛");
        app.standIns.bbs.groupBoards("贸易交流", board);
        app.signedIn("lilei", "secret1");
        ForumStandIn.Account lilei = app.standIns.forum.account("lilei");
        String fair = app.standIns.bbs.newThread(fairs, lilei, "展会通知", "十月开展");
        app.standIns.bbs.newThread(app.standIns.forum.addBoard("物流"), lilei, "海运报价", "每柜");
        for (int i = 1; i <= 12; i++) {
            app.standIns.bbs.newThread(board, lilei, "求购LED灯" + i, "数量" + i);
        }
        Activity home = app.launch(MainActivity.class, null);
        AppRun.waitForText("展会通知");
        tap("展会通知");
        // Tapping a thread on the home starts its screen with the thread id as the "TID" extra.
        assertEquals(fair, AppRun.waitForNextActivity(home).getStringExtra("TID"));
        tap("更多版块");
        app.follow(home);
        AppRun.waitForText("贸易交流");
        // The boards screen is taken from the context of a view it shows, so that follow can reach
        // the thread list it starts.
        Activity boards = (Activity) Screens.withText("外贸论坛").getContext();
        tap("外贸论坛");
        Activity list = app.follow(boards);
        AppRun.waitFor(() -> Screens.text(list).contains("求购LED灯12")); // the home's block lists them too
        RecyclerView threads = list.findViewById(R.id.v_recyclerview);
        // The list's first page holds 10 of the 12 threads.
        assertEquals(10, threads.getAdapter().getItemCount());
        // Each pass swipes and waits for the last two threads; it stops as soon as all 12 are
        // there and gives up after 10 swipes.
        for (int i = 0; i < 10 && threads.getAdapter().getItemCount() < 12; i++) {
            drag(threads);
            AppRun.waitFor(() -> threads.getAdapter().getItemCount() == 12);
        }
        assertEquals(12, threads.getAdapter().getItemCount());
    }

    @Test
    public void readReplyWithImageAndFavourite() throws Exception {
        // hanmeimei owns the thread, so lilei's reply below becomes post 2.
        Activity thread = openThread("hanmeimei", "求购LED灯", "要一千个");
        AppRun.waitForText("楼主"); // the thread's first post (its subject shows on the list behind too)
        assertTrue(Screens.text().contains("hanmeimei"));
        EditText input = thread.findViewById(R.id.input);
        // The send button shows only while the input has focus.
        input.requestFocus();
        Screens.withText("发送");
        thread.findViewById(R.id.camera).performClick();
        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera click starts an activity; the test answers it with RESULT_OK and the URI of
        // an 8x8 PNG, as a camera app would.
        shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // The picture count view becomes visible once the photo has been taken in.
        AppRun.waitFor(() -> thread.findViewById(R.id.cameranums).getVisibility() == View.VISIBLE);
        input.setText("我有货");
        tap("发送");
        AppRun.waitForText("2楼");
        List<BbsStandIn.Post> posts = app.standIns.bbs.posts(tid);
        assertEquals("lilei", posts.get(1).author);
        assertTrue(posts.get(1).message, posts.get(1).message.startsWith("我有货<br><img"));
        assertEquals(1, app.standIns.bbs.images.size());

        // The first click on the keep control adds the thread to lilei's favourites; the second, a
        // second later, removes it.
        thread.findViewById(R.id.keep).performClick();
        AppRun.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.standIns.bbs.favourites.get(lilei.uid).contains(tid));
        Thread.sleep(1000); // the app takes a second click within a second as a double click
        thread.findViewById(R.id.keep).performClick();
        AppRun.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.standIns.bbs.favourites.get(lilei.uid).isEmpty());
    }

    @Test
    public void threadsNextPageLoadsOnScroll() throws Exception {
        // Eleven replies plus the first post make 12 posts, two more than the first page of 10
        // shows.
        String[] replies = new String[11];
        Arrays.fill(replies, "顶");
        Activity thread = openThread("hanmeimei", "求购LED灯", "要一千个", replies);
        AppRun.waitForText("楼主"); // the thread's first post (its subject shows on the list behind too)
        RecyclerView posts = thread.findViewById(R.id.recyclerview);
        assertEquals(10, posts.getAdapter().getItemCount());
        for (int i = 0; i < 10 && posts.getAdapter().getItemCount() < 12; i++) {
            drag(posts);
            AppRun.waitFor(() -> posts.getAdapter().getItemCount() == 12);
        }
        // One more swipe brings the last post, numbered 12, on screen.
        drag(posts);
        AppRun.waitForText("12楼");
    }

    @Test
    public void reportTwoPostsEditAndDeleteOwnReply() throws Exception {
        Activity thread = openThread("hanmeimei", "求购LED灯", "要一千个", "我有货");
        AppRun.waitForText("2楼");
        RecyclerView posts = thread.findViewById(R.id.recyclerview);
        // Each post row has a replyimage control that opens the post's action menu; row 0 is the
        // first post.
        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replyimage).performClick();
        tap("举报");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_ev)).setText("广告");
        tap("确定");
        AppRun.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(tid + "/" + app.standIns.bbs.posts(tid).get(0).pid + ": 广告", app.standIns.bbs.reports.get(0));
        posts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.replyimage).performClick();
        tap("举报"); // the second post's report names it, in a box of its own
        EditText reason = ShadowDialog.getLatestDialog().findViewById(R.id.content_ev);
        // The second report box starts with no text, so the first reason is not carried over.
        assertEquals("", reason.getText().toString());
        reason.setText("重复");
        tap("确定");
        AppRun.waitFor(() -> app.standIns.bbs.reports.size() == 2);
        assertEquals(tid + "/" + app.standIns.bbs.posts(tid).get(1).pid + ": 重复", app.standIns.bbs.reports.get(1));

        posts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.replyimage).performClick();
        tap("修改");
        EditText input = thread.findViewById(R.id.input);
        // Choosing edit on lilei's reply loads its text into the thread's input, and sending it
        // then saves the change.
        assertEquals("我有货", input.getText().toString());
        input.setText("我有货，价格面议");
        tap("发送");
        AppRun.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("我有货，价格面议", app.standIns.bbs.posts(tid).get(1).message);

        AppRun.waitFor(() -> { // the list read again after the change: a later reading would bring back a deleted reply
            RecyclerView.ViewHolder row = posts.findViewHolderForAdapterPosition(1);
            ShadowWebView.LoadDataWithBaseURL shown = row == null ? null : shadowOf((WebView) row.itemView.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
            return shown != null && shown.data.contains("价格面议");
        });
        // Row 1 must be on screen again, its "2楼" shown, before its action menu is opened for
        // deletion.
        AppRun.waitForText("2楼");
        posts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.replyimage).performClick();
        tap("删除");
        AppRun.waitForText("确定删除该评论?");
        tap("确定");
        AppRun.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first post is left, and the screen no longer shows the second post's number.
        assertEquals(1, app.standIns.bbs.posts(tid).size());
        assertTrue(!Screens.text().contains("2楼"));
    }

    @Test
    public void ownThreadsAndRepliesFromTheHomeMenu() throws Exception {
        // lilei posts a thread, and replies to one by hanmeimei, so that "我的发帖" and "我的回帖" each
        // have something of lilei's to list.
        postThread("lilei", "求购LED灯", "要一千个");
        ForumStandIn.Account hanmeimei = app.standIns.forum.addAccount("hanmeimei", "secret2");
        String other = app.standIns.bbs.newThread(board, hanmeimei, "供应面板", "现货");
        app.standIns.bbs.reply(other, lilei, "多少钱");
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.right_top_layout).performClick();
        tap("我的发帖");
        Activity mine = app.follow(home);
        AppRun.waitFor(() -> Screens.text(mine).contains("求购LED灯"));
        // Only lilei's thread is listed, not hanmeimei's.
        assertTrue(Screens.text(mine).contains("我的发帖") && !Screens.text(mine).contains("供应面板"));
        tap("删除");
        tap("确定");
        AppRun.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting lilei's thread leaves hanmeimei's as the board's one thread.
        assertEquals(1, board.threads.size());
        assertTrue(!Screens.text(mine).contains("求购LED灯"));

        home.findViewById(R.id.right_top_layout).performClick();
        tap("我的回帖");
        Activity replies = app.follow(home);
        AppRun.waitFor(() -> Screens.text(replies).contains("多少钱"));
        // A listed reply also shows the subject of the thread it answers.
        assertTrue(Screens.text(replies).contains("供应面板"));
    }

    @Test
    public void ownThreadsLoadTheirLastPageOnAPullUp() throws Exception {
        // Eleven threads by lilei, the oldest being "求购LED灯"; the first page shows ten of them and
        // the oldest only arrives on the second page.
        postThread("lilei", "求购LED灯", "要一千个");
        for (int i = 1; i <= 10; i++) {
            app.standIns.bbs.newThread(board, lilei, "求购面板" + i, "数量" + i);
        }
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.right_top_layout).performClick();
        tap("我的发帖");
        Activity mine = app.follow(home);
        AppRun.waitFor(() -> Screens.text(mine).contains("求购面板10"));
        PullToRefreshListView rows = mine.findViewById(R.id.pullToRefresh);
        // Swipes until the oldest thread shows, at most 10 times, waiting after each until the
        // pull-up is no longer refreshing.
        for (int i = 0; i < 10 && !Screens.text(mine).contains("求购LED灯"); i++) {
            drag(rows);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a pull-up with nothing to load ends after 600 ms
            AppRun.waitFor(() -> !rows.isRefreshing());
        }
        assertTrue(Screens.text(mine).contains("求购LED灯")); // page 2 of 2
    }

    @Test
    public void favouritesAndBoardGroupsFromTheMineTab() throws Exception {
        postThread("hanmeimei", "求购LED灯", "要一千个");
        app.standIns.bbs.favourites.put(lilei.uid, new HashSet<>(Collections.singleton(tid)));
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.settingpage).performClick();
        tap("我的收藏");
        Activity favourites = app.follow(home);
        AppRun.waitForText("求购LED灯");
        tap("求购LED灯");
        // Tapping a favourite starts the thread screen with its "TID" extra.
        assertEquals(tid, AppRun.waitForNextActivity(favourites).getStringExtra("TID"));

        tap("我的版块");
        app.follow(home);
        AppRun.waitForText("外贸论坛");
        // Joining the board changes its control to "已添加", raises its member count to 1 and records
        // the board's fid under lilei's uid.
        tap("添加");
        AppRun.waitForText("已添加");
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.text().contains("群组成员：1"));
        assertTrue(app.standIns.bbs.joined.get(lilei.uid).contains(board.fid));
    }

    @Test
    public void repliesToOnesThreadsFromTheMessageCentre() throws Exception {
        postThread("lilei", "求购LED灯", "要一千个");
        ForumStandIn.Account hanmeimei = app.standIns.forum.addAccount("hanmeimei", "secret2");
        // hanmeimei's reply to lilei's thread is what the "回复我的" list must show, and its pid is
        // what tapping it must pass on.
        String pid = app.standIns.bbs.reply(tid, hanmeimei, "有货吗").pid;
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.settingpage).performClick();
        tap("消息中心");
        Activity centre = app.follow(home);
        tap("回复我的");
        Activity replies = app.follow(centre);
        AppRun.waitForText("有货吗");
        assertTrue(Screens.text().contains("回复了：求购LED灯") && Screens.text().contains("hanmeimei"));
        tap("有货吗");
        Intent post = AppRun.waitForNextActivity(replies);
        assertEquals(tid, post.getStringExtra("TID"));
        assertEquals(pid, post.getStringExtra("pid"));
    }

    @Test
    public void newThreadFromTheHomeMenuShowsInItsBoard() throws Exception {
        // This test sets board itself, as it does not go through postThread.
        board = app.standIns.forum.addBoard("外贸论坛");
        app.standIns.bbs.groupBoards("贸易交流", board);
        app.signedIn("lilei", "secret1");
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.right_top_layout).performClick();
        tap("发新帖");
        // The new-thread menu entry asks for confirmation before the editor starts.
        tap("确定");
        Activity editor = app.follow(home);
        AppRun.waitForText("发表新帖");
        tap("请选择板块");
        AppRun.waitForText("贸易交流");
        tap("外贸论坛");
        ((EditText) editor.findViewById(R.id.subject_et)).setText("新品发布");
        ((EditText) editor.findViewById(R.id.edit)).setText("LED面板到货");
        attachPicture(editor, "panel.png");
        tap("发表");
        AppRun.waitFor(editor::isFinishing);
        // The editor finishes with result code 123 after posting.
        assertEquals(123, shadowOf(editor).getResultCode());
        String tid = board.threads.get(0).get("tid").getAsString();
        String aid = app.standIns.bbs.images.keySet().iterator().next();
        assertTrue(app.standIns.bbs.posts(tid).get(0).message, app.standIns.bbs.posts(tid).get(0).message
                .matches("\\[attach]" + aid + "\\[/attach] *LED面板到货"));
        // The board's list, started on its own, must show the new subject.
        app.launch(MainNextActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainNextActivity.class)
                .putExtra("fid", board.fid).putExtra("fname", board.name));
        AppRun.waitForText("新品发布");
    }

    /**
     * Shared by the tests and set by postThread: the board used, lilei's account and the id of the
     * thread posted.
     */
    private ForumStandIn.Board board;
    private ForumStandIn.Account lilei;
    private String tid;

    @Test
    public void editAndDeleteOwnThreadFromItsScreen() throws Exception {
        Activity thread = openThread("lilei", "求购LED灯", "要一千个");
        AppRun.waitForText("楼主"); // the thread's first post (its subject shows on the list behind too)
        RecyclerView posts = thread.findViewById(R.id.recyclerview);
        // The first post is lilei's own, so its menu offers edit and delete of the whole thread.
        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replyimage).performClick();
        tap("修改");
        Activity editor = app.follow(thread);
        AppRun.waitForText("要一千个");
        ((EditText) editor.findViewById(R.id.subject_et)).setText("求购LED灯（已更新）");
        ((EditText) editor.findViewById(R.id.edit)).setText("要两千个");
        tap("发表");
        AppRun.waitFor(editor::isFinishing);
        // Hands the editor's result back to the thread screen, since Robolectric does not deliver
        // activity results by itself; the screen then shows the new subject.
        shadowOf(thread).receiveResult(editor.getIntent(),
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.waitForText("求购LED灯（已更新）");
        assertEquals("要两千个", app.standIns.bbs.posts(tid).get(0).message);

        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replyimage).performClick();
        tap("删除");
        AppRun.waitForText("确定删除该帖?");
        tap("确定");
        AppRun.waitFor(thread::isFinishing);
        assertTrue(board.threads.isEmpty());
    }

    @Test
    public void editingOwnThreadWithAPictureSavesItsAttachment() throws Exception {
        Activity thread = openThread("lilei", "求购LED灯", "要一千个");
        AppRun.waitForText("楼主");
        RecyclerView posts = thread.findViewById(R.id.recyclerview);
        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replyimage).performClick();
        tap("修改");
        Activity editor = app.follow(thread);
        AppRun.waitForText("要一千个");
        ((EditText) editor.findViewById(R.id.edit)).setText("要两千个");
        attachPicture(editor, "lamp.png");
        tap("发表");
        AppRun.waitFor(editor::isFinishing);
        String aid = app.standIns.bbs.images.keySet().iterator().next();
        String message = app.standIns.bbs.posts(tid).get(0).message;
        // Editing with a picture saves the post with the attachment tag in front of the new text,
        // as a new thread does.
        assertTrue(message, message.matches("\\[attach]" + aid + "\\[/attach] *要两千个"));
    }

    /** A picture saved on the device, chosen in the editor's picker and uploaded. */
    private void attachPicture(Activity editor, String name) throws Exception {
        // Writes an 8x8 PNG into the public pictures folder so the picker can list it, and grants
        // the permissions the picker and the editor ask for.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.chooseimage).performClick();
        // The editor starts the picker; that intent is launched for real, and its result is later
        // handed back to the editor against the same intent.
        Intent pick = AppRun.waitForNextActivity(editor);
        Activity picker = app.launch(ImageSelectorActivity.class, pick);
        AppRun.waitForText(name);
        tap(new File(pictures, name).getAbsolutePath());
        // Selecting one picture gives the picker's confirm button the text "OK (1/4)".
        tap("OK (1/4)");
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRun.waitFor(() -> app.standIns.bbs.images.size() == 1);
    }

    @Test
    public void closedThreadOffersItsBoardsGroupChat() throws Exception {
        postThread("hanmeimei", "展会通知", "本帖不回复");
        app.standIns.bbs.closed.add(tid);
        ForumStandIn.Group chat = app.standIns.forum.addGroup("外贸交流群");
        app.standIns.bbs.boardChats.put(board.fid, chat);
        Activity thread = open("展会通知");
        AppRun.waitForText("加入群聊");
        // A closed thread offers joining the group chat and shows no floor numbers.
        assertTrue(!Screens.text().contains("楼层"));
        tap("加入群聊");
        Intent chatScreen = AppRun.waitForNextActivity(thread);
        assertEquals(EChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        // The chat screen gets a session key built from "2_", the group's gcid and "_10000".
        assertEquals("2_" + chat.gcid + "_10000", chatScreen.getStringExtra("chat_session_key"));
        assertTrue(chat.members.contains(lilei.uid));
    }

    @Test
    public void replyEarnsCoinsAndOffersTheBoardsGroupChat() throws Exception {
        postThread("hanmeimei", "求购LED灯", "要一千个");
        // Replies on this board earn 1 and 5, which the toast shows as 威望+1 and 金币+5 and which
        // lilei's coins must then hold.
        app.standIns.bbs.replyCredits.put(board.fid, new int[]{1, 5});
        ForumStandIn.Group chat = app.standIns.forum.addGroup("外贸交流群");
        app.standIns.bbs.boardChats.put(board.fid, chat);
        Activity thread = open("求购LED灯");
        AppRun.waitForText("楼主");
        EditText input = thread.findViewById(R.id.input);
        input.requestFocus();
        input.setText("我有货");
        tap("发送");
        AppRun.waitFor(() -> "回复成功  恭喜您，威望+1,金币+5".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("回复成功  恭喜您，威望+1,金币+5", ShadowToast.getTextOfLatestToast());
        assertEquals(5, lilei.coins);
        // After the reply a prompt offers the board's group chat; accepting it adds lilei to its
        // members.
        AppRun.waitForText("欣然接受");
        tap("欣然接受");
        AppRun.waitFor(() -> chat.members.contains(lilei.uid));
        assertTrue(chat.members.contains(lilei.uid));
    }

    @Test
    public void emptyReplyIsRefusedAndGuestIsSentToLogin() throws Exception {
        Activity thread = openThread("hanmeimei", "求购LED灯", "要一千个");
        AppRun.waitForText("楼主"); // the thread's first post (its subject shows on the list behind too)
        thread.findViewById(R.id.input).requestFocus();
        tap("发送");
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.standIns.bbs.posts(tid).size());

        // Clearing the application cache leaves the screen without a signed-in user, so the keep
        // control leads to the login screen and no favourite is stored.
        LocalApplication.cache.clear();
        Activity guest = app.launch(NoteDescActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoteDescActivity.class)
                .putExtra("TID", tid));
        AppRun.waitForText("hanmeimei");
        guest.findViewById(R.id.keep).performClick();
        assertEquals(ActivityLogin.class.getName(), AppRun.waitForNextActivity(guest).getComponent().getClassName());
        assertTrue(app.standIns.bbs.favourites.isEmpty());
    }

    /** lilei signed in, opening a thread of the board's list. */
    private Activity openThread(String author, String subject, String message, String... replies) throws Exception {
        postThread(author, subject, message, replies);
        return open(subject);
    }

    /**
     * Each call adds a new board "外贸论坛" and signs in lilei; an author other than lilei gets a new
     * account, and every reply is posted by lilei.
     */
    private void postThread(String author, String subject, String message, String... replies) throws Exception {
        board = app.standIns.forum.addBoard("外贸论坛");
        app.signedIn("lilei", "secret1");
        lilei = app.standIns.forum.account("lilei");
        ForumStandIn.Account by = author.equals("lilei") ? lilei : app.standIns.forum.addAccount(author, "secret2");
        tid = app.standIns.bbs.newThread(board, by, subject, message);
        for (String reply : replies) {
            app.standIns.bbs.reply(tid, lilei, reply);
        }
    }

    /**
     * Starts the board's thread list by its fid and name, waits for the subject, taps it and
     * returns the thread screen it starts.
     */
    private Activity open(String subject) throws Exception {
        Activity list = app.launch(MainNextActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainNextActivity.class)
                .putExtra("fid", board.fid).putExtra("fname", board.name));
        AppRun.waitForText(subject);
        tap(subject);
        return app.follow(list);
    }

    /** Clicks the control that shows this text, as a finger would (the row of a list). */
    static void tap(String text) throws Exception {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // a frame, so that a new dialog is on screen
        View view = Screens.withText(text);
        // Climbs from the view to its ancestors: the first one sitting in an AdapterView gets an
        // item click with its position and id, otherwise the first one with a click listener is
        // clicked; if neither is found nothing is clicked.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
        }
        // Lets the click's work and any screen it starts run before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Drags a list upwards by a finger, to its bottom. */
    public static void drag(View list) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The finger starts at 90% of the list's height and moves up in 10 steps of 8%, 10 ms
        // apart, then lifts at 10% after 2000 ms; for a list 1000 px high that is 900, then 820
        // down to 100, then up at 100.
        float y = list.getHeight() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * list.getHeight() * 0.08f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - list.getHeight() * 0.8f, 0));
        ShadowLooper.idleMainLooper();
    }
}
