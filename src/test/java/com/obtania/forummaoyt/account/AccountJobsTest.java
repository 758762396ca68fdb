/*
 * Drives the account screens end to end through the AppRun rule and the server objects under
 * app.standIns (forum, accounts, im, http, bbs). Each test launches or follows an activity, types
 * into views by id and taps views by their visible text. It then asserts on toasts, activity
 * results, the ACache entries and what the servers recorded. The helpers build the common paths:
 * tap waits for the text and then clicks its clickable ancestor, press scrolls and drains the
 * looper before clicking, and fromMine opens a row of the "mine" tab. smsCode and enterCode run
 * the six-box code screen, and pickPicture answers a picture chooser. The app answers
 * asynchronously, so the tests wait with AppRun.waitFor or waitForText before asserting on what
 * that work produces.
 */
package com.obtania.forummaoyt.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.LoginActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.Register2Activity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumStandIn;
import stubs.server.IMStandIn;

/** The account as a user keeps it: sign-out, registration, a forgotten password, the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A fresh AppRun for each test supplies launch, follow and signedIn, along with the server
     * objects under standIns.
     */
    @Rule
    public final AppRun app = new AppRun();

    /** Waits for a view showing this text, brings it on screen and taps it (or the control around it). */
    private static void tap(String text) throws Exception {
        // Screens.withText may throw while a screen is still changing; any Throwable counts as not
        // yet found, so waitFor keeps polling rather than failing.
        AppRun.waitFor(() -> {
            try {
                return Screens.withText(text) != null;
            } catch (Throwable e) {
                return false;
            }
        });
        View view = Screens.withText(text);
        // Text usually sits in a TextView inside a clickable row, so the loop climbs parents until
        // it finds a clickable one. If none is clickable, the loop stops at the topmost View, and
        // that view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        press(view);
    }

    /** Scrolls a control into view and taps it. */
    private static void press(View view) {
        Screens.scrollTo(view);
        // Draining the main looper after scrolling runs the pending layout work before the click.
        AppRun.drain();
        view.performClick();
    }

    private static void type(Activity on, int field, String text) {
        ((EditText) on.findViewById(field)).setText(text);
    }

    /** The signed-in home's "mine" tab, one of its rows scrolled to and tapped, and the screen it opened. */
    private Activity fromMine(int row) throws Exception {
        MainActivity home = app.launch(MainActivity.class, null);
        AppRun.drain();
        // Opening the "mine" tab and waiting for its coin label ensures the row views are laid out
        // before one is pressed.
        home.findViewById(R.id.settingpage).performClick();
        AppRun.waitForText("我的金币");
        press(home.findViewById(row));
        return app.follow(home);
    }

    /** Answers the picture chooser the screen opened with a picture of the gallery. */
    private static void pickPicture(Activity on) throws Exception {
        // The intent the screen started for picking is kept, because receiveResult must answer
        // exactly that intent.
        Intent pick = AppRun.waitForNextActivity(on);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small 40×30 bitmap compressed as PNG gives real image bytes that the app can decode;
        // the quality argument does not matter for PNG.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The supplier is called each time the content URI is opened, so every read gets a fresh
        // stream from the start.
        shadowOf(on.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(on).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Types the SMS code the stand-in sent into the code screen's six boxes. */
    private void enterCode(Activity verify, String code) {
        int[] boxes = {R.id.tel_et1, R.id.tel_et2, R.id.tel_et3, R.id.tel_et4, R.id.tel_et5, R.id.tel_et6};
        // The code must have at least six characters, and each box gets one of them; a shorter
        // code makes substring throw StringIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) {
            type(verify, boxes[i], code.substring(i, i + 1));
        }
    }

    /** The SMS code screen reached from a phone number typed on `from`, with the code it sent. */
    private Activity smsCode(Activity from, int telField, String mobile, String button) throws Exception {
        type(from, telField, mobile);
        tap(button);
        Activity verify = app.follow(from);
        // Waits until the server has recorded a code for this number, so callers can read
        // codeSentTo without getting null. It then waits for the number to appear, which shows the
        // code screen has rendered.
        AppRun.waitFor(() -> app.standIns.accounts.codeSentTo(mobile) != null);
        AppRun.waitForText(mobile);
        return verify;
    }

    @Test
    public void signingOutInTheSettingsLeadsTheNextStartToTheLogin() throws Exception {
        app.signedIn("lilei", "secret1");
        int imId = app.standIns.im.userId("lilei");
        Activity settings = fromMine(R.id.setting_setting);
        // The IM link must be online first, otherwise the later wait for it to go offline would
        // pass at once.
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        press(settings.findViewById(R.id.quitnow));
        tap("确认");
        assertTrue(settings.isFinishing());
        // Sign-out finishes the settings screen with result code 123, and the home screen receives
        // that code.
        assertEquals(123, shadowOf(settings).getResultCode());
        assertNull(LocalApplication.cache.getAsObject("USER"));
        AppRun.waitFor(() -> !app.standIns.im.isOnline(imId));
        assertFalse(app.standIns.im.isOnline(imId));
        AppRun.drain();
        // With USER gone from the cache, the welcome screen leads to the main screen, which in
        // turn starts ActivityLogin.
        WelcomeActivity again = app.launch(WelcomeActivity.class, null);
        Activity main = app.follow(again);
        assertEquals(ActivityLogin.class.getName(), AppRun.waitForNextActivity(main).getComponent().getClassName());
    }

    @Test
    public void settingsKeepThePushSwitchesOnTheServer() throws Exception {
        app.signedIn("lilei", "secret1");
        String uid = app.standIns.forum.account("lilei").uid;
        // Setting score_msg_set to "0" on the server before opening settings proves that the
        // screen reads the switches from the server: the check-in push label must show as off.
        app.standIns.accounts.pushesOf(uid).put("score_msg_set", "0");
        Activity settings = fromMine(R.id.setting_setting);
        AppRun.waitForText("打卡提醒推送：关");
        // Tapping the forum push label must both send bbs_msg_set "0" to the server and change the
        // label to off.
        tap("论坛消息推送：开");
        AppRun.waitFor(() -> "0".equals(app.standIns.accounts.pushesOf(uid).get("bbs_msg_set")));
        assertEquals("0", app.standIns.accounts.pushesOf(uid).get("bbs_msg_set"));
        assertTrue(Screens.text().contains("论坛消息推送：关"));
        ToggleButton sound = settings.findViewById(R.id.togglesound);
        boolean was = sound.isChecked();
        press(sound);
        // The default passed to getBoolean is the old state, so the assertion fails unless the
        // toggle actually wrote the flipped value.
        assertEquals(!was, settings.getSharedPreferences("SETTING", 0).getBoolean("SETTINGSOUND", was));
        press(settings.findViewById(R.id.textview2));
        // The privacy row opens a page whose location travels in the "address" extra.
        assertEquals("https://www.portal.example/privacy.html", AppRun.waitForNextActivity(settings).getStringExtra("address"));
    }

    @Test
    public void registeringByPhoneMakesAnAccountThatSignsIn() throws Exception {
        // With no user cached, MainActivity forwards to ActivityLogin; the cast fails if any other
        // screen opens.
        ActivityLogin login = (ActivityLogin) app.follow(app.launch(MainActivity.class, null));
        tap("注册");
        Activity regist = app.follow(login);
        Activity verify = smsCode(regist, R.id.tel_et, "13800138000", "获取短信验证码");
        AppRun.waitForText("手机快速注册");
        // The code is read from the server's record, the same value the app must verify.
        enterCode(verify, app.standIns.accounts.codeSentTo("13800138000"));
        Activity info = app.follow(verify);
        type(info, R.id.password_et, "secret9");
        type(info, R.id.nickname_et, "hanmeimei");
        tap("完成注册");
        Intent main = AppRun.waitForNextActivity(info);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        ForumStandIn.Account made = app.standIns.forum.account("hanmeimei");
        assertEquals("13800138000", made.mobile);
        assertEquals("secret9", made.password);
        // The cached USER must carry the uid the server gave the new account.
        assertEquals(made.uid, ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        int imId = app.standIns.im.userId("hanmeimei");
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        assertTrue(app.standIns.im.isOnline(imId));
    }

    @Test
    public void aForgottenPasswordIsResetBySmsCode() throws Exception {
        // addAccount returns the account record, and setting its mobile before launch lets a reset
        // by phone find this account.
        app.standIns.forum.addAccount("lilei", "secret1").mobile = "13900139000";
        ActivityLogin login = (ActivityLogin) app.follow(app.launch(MainActivity.class, null));
        tap("忘记密码?");
        Activity find = app.follow(login);
        Activity verify = smsCode(find, R.id.account_et, "13900139000", "下一步");
        AppRun.waitForText("找回登陆密码");
        enterCode(verify, app.standIns.accounts.codeSentTo("13900139000"));
        Activity newPassword = app.follow(verify);
        type(newPassword, R.id.tel_et, "secret2");
        tap("保存新密码");
        ActivityLogin again = (ActivityLogin) app.follow(newPassword);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("secret2", app.standIns.forum.account("lilei").password);
        // The login screen comes back filled in with the mobile number used for the reset.
        assertEquals("13900139000", ((EditText) again.findViewById(R.id.name)).getText().toString()); // the saved account
        type(again, R.id.password, "secret1");
        tap("登录");
        // The old password must now be refused; the login reply arrives asynchronously, so the
        // test waits for the toast.
        AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        type(again, R.id.password, "secret2");
        tap("登录");
        int imId = app.standIns.im.userId("lilei");
        // A successful login shows as the login screen finishing and the IM link coming online.
        AppRun.waitFor(() -> again.isFinishing() && app.standIns.im.isOnline(imId));
        assertTrue(again.isFinishing());
        assertTrue(app.standIns.im.isOnline(imId));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        ActivityLogin login = (ActivityLogin) app.follow(app.launch(MainActivity.class, null));
        tap("注册");
        Activity regist = app.follow(login);
        Activity verify = smsCode(regist, R.id.tel_et, "13800138000", "获取短信验证码");
        // Picks six digits that are certain to differ from the code that was sent.
        String wrong = app.standIns.accounts.codeSentTo("13800138000").equals("000000") ? "111111" : "000000";
        enterCode(verify, wrong);
        AppRun.waitForText("验证码错误");
        assertNull(shadowOf(verify).getNextStartedActivity());
        // After a refusal no screen is started and the first box is cleared.
        assertEquals("", ((EditText) verify.findViewById(R.id.tel_et1)).getText().toString());
    }

    @Test
    public void profileFieldsAreChangedAndReadBack() throws Exception {
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("保密");
        // Once plain HTTP is stopped, the profile changes that follow can only succeed over TLS.
        app.standIns.http.stop(); // plain HTTP gone: the changes, which carry the session, go over TLS
        press(profile.findViewById(R.id.qqLayout));
        Activity qq = app.follow(profile);
        assertTrue(Screens.text().contains("修改QQ"));
        type(qq, R.id.content_et, "10086");
        tap("保存");
        AppRun.waitFor(qq::isFinishing);
        assertEquals("10086", app.standIns.accounts.profileOf(app.standIns.forum.account("lilei").uid).get("qq"));
        // Robolectric does not return activity results on its own; handing the profile RESULT_OK
        // for the QQ screen's intent makes the profile refresh and show the new value.
        shadowOf(profile).receiveResult(qq.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitForText("10086");
        press(profile.findViewById(R.id.re4));
        Activity gender = app.follow(profile);
        tap("女");
        tap("保存");
        AppRun.waitFor(gender::isFinishing);
        // Choosing "女" is stored on the server as gender "2".
        assertEquals("2", app.standIns.forum.account("lilei").gender);
        shadowOf(profile).receiveResult(gender.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitForText("女");
    }

    @Test
    public void passwordIsChangedFromTheProfileBySmsCode() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1").mobile = "13900139000";
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitFor(() -> "13900139000".equals(((TextView) profile.findViewById(R.id.mobileTv)).getText().toString()));
        press(profile.findViewById(R.id.alterPasswordLayout));
        Activity alter = app.follow(profile);
        tap("获取验证码");
        // Waits for both the server's record of the code and the toast, so the code can be typed
        // only once the screen has reported success.
        AppRun.waitFor(() -> app.standIns.accounts.codeSentTo("13900139000") != null && "验证码发送成功".equals(ShadowToast.getTextOfLatestToast())); // as the screen tells it
        type(alter, R.id.code_et, app.standIns.accounts.codeSentTo("13900139000"));
        type(alter, R.id.password_et, "secret3");
        type(alter, R.id.confirm_password_et, "secret3");
        tap("确认修改");
        AppRun.waitFor(alter::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("secret3", app.standIns.forum.account("lilei").password);
    }

    @Test
    public void anEmailIsBoundFromTheProfile() throws Exception {
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("保密");
        press(profile.findViewById(R.id.emailLayout));
        Activity bind = app.follow(profile);
        type(bind, R.id.email_et, "lilei@example.com");
        tap("发送验证邮件");
        // Sending the mail opens a further screen that shows the address.
        app.follow(bind);
        AppRun.waitForText("lilei@example.com");
        assertEquals("lilei@example.com", app.standIns.forum.account("lilei").email);
    }

    @Test
    public void theBoundMobileIsChangedFromTheProfile() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1").mobile = "13900139000";
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitFor(() -> "13900139000".equals(((TextView) profile.findViewById(R.id.mobileTv)).getText().toString()));
        press(profile.findViewById(R.id.mobileLayout));
        Activity bound = app.follow(profile);
        // The bound-mobile screen first shows the current number before offering the change.
        AppRun.waitForText("您已成功绑定 13900139000");
        tap("更换手机号");
        Activity bind = app.follow(bound);
        type(bind, R.id.mobile_et, "13700137000");
        tap("获取验证码");
        AppRun.waitFor(() -> app.standIns.accounts.codeSentTo("13700137000") != null && "验证码发送成功".equals(ShadowToast.getTextOfLatestToast())); // as the screen tells it
        type(bind, R.id.verification_code_et, app.standIns.accounts.codeSentTo("13700137000"));
        tap("提交");
        app.follow(bind);
        AppRun.waitForText("修改成功！绑定手机号：13700137000");
        assertEquals("13700137000", app.standIns.forum.account("lilei").mobile);
    }

    @Test
    public void theTradeMailboxIsNamedFromTheProfile() throws Exception {
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("保密");
        press(profile.findViewById(R.id.accountLayout));
        Activity mailbox = app.follow(profile);
        type(mailbox, R.id.email_et, "lilei");
        tap("我已阅读并同意");
        tap("确定");
        // The toast after the first tap shows the agreement box starts ticked: that tap unticks it
        // and the confirm is refused, while the second tap ticks it again.
        assertEquals("请勾选用户协议", ShadowToast.getTextOfLatestToast());
        tap("我已阅读并同意");
        tap("确定");
        AppRun.waitFor(mailbox::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The chosen name is stored in the profile under wmy_username.
        assertEquals("lilei", app.standIns.accounts.profileOf(app.standIns.forum.account("lilei").uid).get("wmy_username"));
    }

    @Test
    public void coinsShowTheServersCount() throws Exception {
        app.signedIn("lilei", "secret1");
        app.standIns.forum.account("lilei").coins = 123456;
        Activity coins = fromMine(R.id.setting_coins);
        // 123456 coins are shown in units of 万: 123456 / 10000 = 12.3456, which rounds to 12.35.
        AppRun.waitForText("12.35万");
        tap("如何获得金币");
        // The help row opens a thread through its TID extra.
        assertEquals("2136677", AppRun.waitForNextActivity(coins).getStringExtra("TID"));
    }

    @Test
    public void aCompanyCertificationIsSubmittedWithItsPicture() throws Exception {
        app.signedIn("lilei", "secret1");
        Activity certification = fromMine(R.id.setting_certification);
        AppRun.waitForText("未认证");
        tap("公司资质认证");
        Activity submit = app.follow(certification);
        type(submit, R.id.number, "91310000123456789X");
        tap("上传证书图片");
        pickPicture(submit);
        tap("提交认证");
        tap("确认");
        AppRun.waitFor(submit::isFinishing);
        assertEquals("认证审核提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject sent = app.standIns.accounts.certificationOf(app.standIns.forum.account("lilei").uid);
        assertEquals("91310000123456789X", sent.get("company_certification_code").getAsString());
        // The image field holds the name returned by the upload, which must contain "qcImage", so
        // the picture is uploaded before the form is submitted.
        assertTrue(sent.get("company_certification_img").getAsString().contains("qcImage"));
        shadowOf(certification).receiveResult(submit.getIntent(), Activity.RESULT_OK, null);
        // Once the result is returned, the certification screen reloads and its status changes
        // from 未认证 to 审核中.
        AppRun.waitForText("审核中");
    }

    @Test
    public void aSignInElsewhereSignsThisAppOutToTheLogin() throws Exception {
        app.signedIn("lilei", "secret1");
        MainActivity home = app.launch(MainActivity.class, null);
        int imId = app.standIns.im.userId("lilei");
        AppRun.waitFor(() -> app.standIns.im.isOnline(imId));
        // Builds a login request for the same user as a second client would send it.
        byte[] login = IMLogin.IMLoginReq.newBuilder().setUserName("lilei").setPassword("YOUR_IM_PASSWORD_PREFIXlilei").build().toByteArray();
        // A link whose write and close do nothing: the server's replies to this second client are
        // dropped.
        IMStandIn.Link elsewhere = new IMStandIn.Link() {
            public void write(byte[] packet) {
            }

            public void close() {
            }
        };
        // The packet is a 16-byte header followed by the body. The first int is the total length,
        // so a body of n bytes gives 16 + n, and 4 + 2 + 2 + 2 + 2 + 4 = 16 accounts for the
        // header fields written here.
        app.standIns.im.connect(elsewhere).receive(ByteBuffer.allocate(16 + login.length).putInt(16 + login.length)
                .putShort((short) 1).putShort((short) 0).putShort((short) 1).putShort((short) 259).putInt(1).put(login).array());
        // The second login must push the app's own session into the forced sign-out notice and
        // clear USER from the cache.
        AppRun.waitForText("亲，您的账号已在异地强制登陆！");
        assertNull(LocalApplication.cache.getAsObject("USER"));
        // Pending main-thread work runs before the dialog's button is tapped.
        AppRun.drain();
        tap("确定");
        assertTrue(home.isFinishing());
        assertEquals(ActivityLogin.class.getName(), AppRun.waitForNextActivity(home).getComponent().getClassName());
    }

    @Test
    public void withoutAMobileThePasswordIsResetByMail() throws Exception {
        app.signedIn("lilei", "secret1");
        app.standIns.forum.account("lilei").email = "lilei@example.com";
        // With an email and email_enable set to "1", the password row opens the mail reset instead
        // of the SMS path.
        app.standIns.accounts.profileOf(app.standIns.forum.account("lilei").uid).put("email_enable", "1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("lilei@example.com");
        press(profile.findViewById(R.id.alterPasswordLayout));
        Activity byMail = app.follow(profile);
        tap("发送重置邮件");
        app.follow(byMail);
        AppRun.waitForText("新的密码重置链接已通过 service@support.example发到您的邮箱：lilei@example.com");
        // Exactly one reset mail is recorded, sent to this address.
        assertEquals("[lilei@example.com]", app.standIns.accounts.resetMails.toString());
    }

    @Test
    public void anAvatarTakenIsUploadedAndReadBack() throws Exception {
        app.signedIn("lilei", "secret1");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("保密");
        tap("头像");
        pickPicture(profile);
        ForumStandIn.Account lilei = app.standIns.forum.account("lilei");
        // The isEmpty check stops the wait from passing while both the server icon and the cached
        // photo URL are still empty.
        AppRun.waitFor(() -> !lilei.icon.isEmpty() && lilei.icon.equals(((User) LocalApplication.cache.getAsObject("SETINGUSER")).getPhotourl()));
        assertEquals(lilei.icon, ((User) LocalApplication.cache.getAsObject("SETINGUSER")).getPhotourl());
    }

    /** Taps the row of a list showing this text. */
    private static void choose(Activity on, int list, String text) throws Exception {
        AppRun.waitForText(text);
        ListView rows = on.findViewById(list);
        View row = Screens.withText(text);
        // performItemClick needs the row's adapter position, which is taken from the row view
        // itself.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
    }

    @Test
    public void nicknameSignatureAndRegionAreChangedFromTheProfile() throws Exception {
        app.signedIn("lilei", "secret1");
        ForumStandIn.Account lilei = app.standIns.forum.account("lilei");
        Activity profile = fromMine(R.id.setting_head);
        AppRun.waitForText("保密");
        app.standIns.http.stop(); // plain HTTP gone: the changes, which carry the session, go over TLS
        press(profile.findViewById(R.id.nicknameLayout));
        Activity nick = app.follow(profile);
        type(nick, R.id.nickname, "李雷");
        tap("保存");
        // A nickname made of Chinese characters is refused with the format toast; an alphanumeric
        // one is then accepted.
        assertEquals("格式不对哦~", ShadowToast.getTextOfLatestToast());
        type(nick, R.id.nickname, "LiLei2024");
        tap("保存");
        AppRun.waitFor(nick::isFinishing);
        assertEquals("LiLei2024", lilei.realname);
        shadowOf(profile).receiveResult(nick.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitFor(() -> "LiLei2024".equals(((User) LocalApplication.cache.getAsObject("SETINGUSER")).getEc_realname()));
        press(profile.findViewById(R.id.signLayout));
        Activity sign = app.follow(profile);
        type(sign, R.id.sign, "十年外贸");
        tap("保存");
        AppRun.waitFor(sign::isFinishing);
        assertEquals("十年外贸", lilei.sightml);
        press(profile.findViewById(R.id.areaLayout));
        Activity province = app.follow(profile);
        // Location lookup fails under test, so the row reads 获取失败; tapping it gives a toast, and
        // the region is then chosen by hand.
        AppRun.waitForText("获取失败");
        tap("获取失败");
        assertEquals("无法获取当前位置", ShadowToast.getTextOfLatestToast());
        choose(province, R.id.province_lv, "广东");
        Activity city = app.follow(province);
        choose(city, R.id.city_lv, "深圳市");
        AppRun.waitFor(city::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The region is stored as the chosen province's code and city's code joined by a slash.
        assertEquals("440000/440300", app.standIns.accounts.profileOf(lilei.uid).get("city"));
    }

    /** A thread read as a guest, whose picture button (for a reply) sends the guest to the older email sign-in. */
    private Activity threadAsAGuest() throws Exception {
        ForumStandIn.Account author = app.standIns.forum.addAccount("hanmeimei", "secret2");
        String tid = app.standIns.bbs.newThread(app.standIns.forum.addBoard("外贸论坛"), author, "求购LED灯", "要一千个");
        // Opening the thread with only its TID and no signed-in user makes the reader a guest.
        Activity thread = app.launch(NoteDescActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoteDescActivity.class)
                .putExtra("TID", tid));
        AppRun.waitForText("hanmeimei");
        // Focusing the reply input brings up the reply bar that holds the picture button.
        thread.findViewById(R.id.input).requestFocus();
        press(thread.findViewById(R.id.camera));
        return thread;
    }

    @Test
    public void aGuestSignsInOnTheOlderLoginAndIsBackOnTheThread() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1");
        Activity thread = threadAsAGuest();
        // For a guest, the picture button starts the older LoginActivity.
        Activity login = app.follow(thread);
        tap("取消");
        assertTrue(login.isFinishing());
        press(thread.findViewById(R.id.camera));
        login = app.follow(thread);
        type(login, R.id.email, "lilei");
        tap("登录");
        assertEquals("请输入密码后，再登录！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "secret1");
        tap("登录");
        AppRun.waitFor(login::isFinishing);
        assertFalse(thread.isFinishing());
        press(thread.findViewById(R.id.camera)); // signed in, the picture button picks a picture
        // Once signed in, the same button starts a chooser instead of the login screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(thread).getNextStartedActivity().getAction());
        // The auth value cached under EC_AUTH3 must be the one the server holds for the account.
        assertEquals(app.standIns.forum.account("lilei").auth3, LocalApplication.cache.getAsString("EC_AUTH3"));
    }

    @Test
    public void aGuestsOlderEmailRegistrationMakesAnAccountThatSignsIn() throws Exception {
        Activity login = app.follow(threadAsAGuest());
        tap("登录");
        assertEquals("请输入账号后，再登录！", ShadowToast.getTextOfLatestToast());
        tap("注册");
        Activity register = app.follow(login);
        // Opening registration finishes the login screen it came from.
        assertTrue(login.isFinishing());
        type(register, R.id.email, "lilei@example.com");
        type(register, R.id.password, "secret9");
        type(register, R.id.cpassword, "secret8");
        tap("立即注册");
        assertEquals("两次密码不一致，请重新确认！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.cpassword, "secret9");
        type(register, R.id.nickname, "hanmeimei");
        tap("立即注册");
        // The check for a taken nickname comes back asynchronously, so the test waits for its
        // toast.
        AppRun.waitFor(() -> "昵称被占用".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.nickname, "lileiabc");
        tap("立即注册");
        Activity done = app.follow(register);
        assertTrue(done instanceof Register2Activity);
        assertEquals("lilei@example.com", app.standIns.forum.account("lileiabc").email);
        // The "flag" extra set to "main" opens the older login on its own, away from a thread.
        Activity again = app.launch(LoginActivity.class, new Intent().putExtra("flag", "main"));
        type(again, R.id.email, "lilei@example.com");
        type(again, R.id.password, "secret9");
        tap("登录");
        AppRun.waitFor(again::isFinishing);
        assertEquals(app.standIns.forum.account("lileiabc").auth3, LocalApplication.cache.getAsString("EC_AUTH3"));
    }
}
