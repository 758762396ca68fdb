package com.obtania.forummaoyt.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerapp.EcerAppSearchActivity;
import com.obtania.forummaoyt.live.LivePushActivityWithTX;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.live.core.AbsVPushActivity;
import com.obtania.forummaoyt.live.core.PushBean;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.live.other.LiveCycleRecordConfigActivity;
import com.obtania.forummaoyt.live.other.LiveHistoryActivity;
import com.obtania.forummaoyt.live.other.LiveIntroduceActivity;
import com.obtania.forummaoyt.live.other.LiveProductGroupBean;
import com.obtania.forummaoyt.live.other.LiveProductListActivity;
import com.obtania.forummaoyt.meet.meet.FeedbackActivity;
import com.obtania.forummaoyt.meet.meet.MeetRequirementActivity;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;
import com.obtania.forummaoyt.meet.meet.StartMeetBean;
import com.obtania.forummaoyt.meet.meet.ad.AdWebActivity;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.SettingActivity;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.meet.other.WebActivityForAgreement;
import com.obtania.forummaoyt.meet.other.WebActivityForRating;
import com.obtania.forummaoyt.meet.other.WebBean;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Starts the meeting module's screens with the extras each one reads.
 */
public class ActivityRouter {

    /**
     * Pages of the meeting server, relative to Protocol.getBaseUrl().
     */
    private static final String PATH_MEET_INTRODUCE = "introduce.html";
    private static final String PATH_MEET_RULE = "rule.html";

    private ActivityRouter() {
    }

    /**
     * True when the context's language is Chinese (any region).
     */
    public static boolean isZH(Context context) {
        Locale locale = context == null ? Locale.getDefault()
                : context.getResources().getConfiguration().locale;
        return locale != null && "zh".equalsIgnoreCase(locale.getLanguage());
    }

    // region login / main / room
    public static void enterLoginActivity(Context context) {
        enterLoginActivity(context, false, false);
    }

    /**
     * @param doLoginAfterReady log in as soon as the login screen is ready (a user is saved)
     * @param clearTop          go back to a login screen already in the task, closing the screens
     *                          above it
     */
    public static void enterLoginActivity(Context context, boolean doLoginAfterReady, boolean clearTop) {
        if (context == null) return;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("doLoginAfterReady", doLoginAfterReady);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        start(context, intent, 0);
    }

    /**
     * Back to the main screen without new extras; an instance already in the task is reused.
     */
    public static void enterMainActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent, 0);
    }

    /**
     * @param ucInfo the UC account of a VIP login, null for a guest
     */
    public static void enterMainActivity(Context context, String nickName, LoginUCResponse.Bean ucInfo) {
        if (context == null) return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("nickName", nickName);
        if (ucInfo != null) {
            intent.putExtra("ucInfo", ucInfo);
        }
        start(context, intent, 0);
    }

    /**
     * Closes the keyboard of the screen being left (rootView), then opens the meeting room.
     */
    public static void enterMeetRoomActivity(Context context, ViewGroup rootView, StartMeetBean bean) {
        if (context == null || bean == null) return;
        if (rootView != null) {
            Object imm = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm instanceof InputMethodManager) {
                ((InputMethodManager) imm).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
        Intent intent = new Intent(context, MeetRoomActivity2.class);
        intent.putExtra("startMeetBean", bean);
        start(context, intent, 0);
    }
    // endregion

    // region settings and plain screens
    public static void enterSettingsActivity(Context context) {
        if (context == null) return;
        start(context, new Intent(context, SettingActivity.class), 0);
    }

    public static void enterAdvanceSettingActivity(Context context) {
        if (context == null) return;
        start(context, new Intent(context, AdvanceSettingActivity.class), 0);
    }

    public static void enterFeedbackActivity(Context context) {
        if (context == null) return;
        start(context, new Intent(context, FeedbackActivity.class), 0);
    }

    /**
     * The screen shows MeetRoomActivity2.requirementData; it takes no extras.
     */
    public static void enterMeetRequirementActivity(Context context) {
        if (context == null) return;
        start(context, new Intent(context, MeetRequirementActivity.class), 0);
    }

    public static void enterEcerAppSearchActivity(Context context) {
        if (context == null) return;
        start(context, new Intent(context, EcerAppSearchActivity.class), 0);
    }
    // endregion

    // region web pages
    public static void enterAgreementActivity(Context context) {
        WebActivityForAgreement.start(context, createWebBean(Protocol.getAgreementUrl(), ""));
    }

    public static void enterPrivacyActivity(Context context) {
        WebActivityForAgreement.start(context, createWebBean(Protocol.getPrivacyPolicyUrl(), ""));
    }

    public static void enterRatingPage(Context context, long meetId, String nickName) {
        WebActivityForRating.start(context, meetId, nickName);
    }

    /**
     * @param title fixed title of the page; null or empty shows the page's own title
     */
    public static void enterADActivity(Context context, String url, String title) {
        if (context == null || url == null || url.length() <= 0) return;
        if (title == null || title.length() <= 0) {
            AdWebActivity.start(context, url);
            return;
        }
        Intent intent = new Intent(context, AdWebActivity.class);
        intent.putExtra("webBean", createWebBean(url, title));
        start(context, intent, AdWebActivity.REQUEST_CODE);
    }

    /**
     * An empty url (the company has no such page) opens nothing.
     */
    public static void enterCompanyInfoActivity(Context context, String url, String title) {
        if (url == null || url.length() <= 0) return;
        WebActivity.start(context, createWebBean(url, title));
    }

    public static void enterMeetIntroduceActivity(Context context) {
        if (context == null) return;
        WebActivity.start(context, createWebBean(Protocol.getBaseUrl() + PATH_MEET_INTRODUCE,
                context.getResources().getString(R.string.meet_title_introduce)));
    }

    public static void enterMeetRuleActivity(Context context) {
        if (context == null) return;
        WebActivity.start(context, createWebBean(Protocol.getBaseUrl() + PATH_MEET_RULE,
                context.getResources().getString(R.string.meet_title_rule)));
    }

    /**
     * Title bar shown, white status bar with dark text.
     */
    private static WebBean createWebBean(String url, String title) {
        WebBean webBean = new WebBean();
        webBean.url = url;
        webBean.title = title == null ? "" : title;
        webBean.showTitle = true;
        webBean.statusBarColor = Color.WHITE;
        webBean.statusBarDarkMode = true;
        return webBean;
    }
    // endregion

    // region live
    /**
     * Opens the push screen for the account's own room. The push address is only a placeholder
     * here: the screen replaces it with the one the live server sends when the room starts.
     */
    public static void enterLivePushActivity(Context context, LoginUCResponse.Bean ucInfo) {
        if (!(context instanceof Activity) || ucInfo == null) return;
        PushBean pushBean = new PushBean(IMDataProtocol.getLiveServerBaseUrl(),
                String.valueOf(ucInfo.getRoomId()), LivePushActivityWithTX.class);
        pushBean.tag = ucInfo;
        AbsVPushActivity.startPush((Activity) context, pushBean);
    }

    public static void enterLiveHistoryActivity(Context context, int roomId, int requestCode) {
        if (context == null) return;
        Intent intent = new Intent(context, LiveHistoryActivity.class);
        intent.putExtra("roomId", roomId);
        start(context, intent, requestCode);
    }

    /**
     * The choice comes back as an EventBus event, not as an activity result.
     */
    public static void enterLiveProductChooseActivity(Context context, int cid, int maxSelectCount,
                                                      List<LiveProductGroupBean> selectedProductIds) {
        if (context == null) return;
        Intent intent = new Intent(context, LiveProductListActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("maxSelectCount", maxSelectCount);
        if (selectedProductIds != null) {
            intent.putExtra("selectedProductIds", new ArrayList<>(selectedProductIds));
        }
        start(context, intent, 0);
    }

    public static void enterLiveIntroduceActivity(Context context, String introduce, int requestCode) {
        if (context == null) return;
        Intent intent = new Intent(context, LiveIntroduceActivity.class);
        intent.putExtra("introduceStr", introduce);
        start(context, intent, requestCode);
    }

    public static void enterLiveCycleActivity(Context context, int roomId, int requestCode) {
        if (context == null) return;
        Intent intent = new Intent(context, LiveCycleRecordConfigActivity.class);
        intent.putExtra("roomId", roomId);
        start(context, intent, requestCode);
    }
    // endregion

    /**
     * A requestCode above 0 asks an Activity for a result; any other context starts a new task.
     */
    private static void start(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            if (requestCode > 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
