/*
 * Shows a full-screen waiting panel while a user waits for a meeting to begin, with a paging ad
 * carousel, a countdown or delay message, and a cancel button. setAdBean stores the meeting id and
 * a WaitAdBean, builds the message text and sizes the pager, and it must run before the view is
 * shown. showWaitJoinAdView(listener) fades the panel in, starts auto paging and sends one
 * meeting-info request over the IM socket. That reply, or a state pushed in from outside through
 * parseMeetState, ends in onMeetStart, onMeetError or a message refresh. isShown and
 * mOnMeetStartListener gate every callback, and hide, cancel and release clear them so that late
 * replies are dropped.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Wait2JoinAdView extends LinearLayout {
    private AdViewPager mViewPager;
    private Adapter mAdapter;
    private TextView meetMessageView;
    private RemainTimeView2 remainTimeView;
    private TextView tagView;

    /**
     * Set by setAdBean and read by the adapter and the message builder; release nulls it, after
     * which the adapter reports zero pages.
     */
    private WaitAdBean waitAdBean;
    /**
     * Compared with the meeting id carried by each state update; any update for another id is
     * ignored.
     */
    private int meetId = 0;

    /**
     * True from the start of a fade until its end action runs or cancelWaitJoinAdViewAnimate
     * clears it.
     */
    private boolean isWaitJoinViewAnimating = false;
    /**
     * Target state, set as soon as a fade begins; unlike getVisibility it already reads false
     * while the fade-out is still running.
     */
    private boolean isShown = false;

    /**
     * Only parseMeetState calls these callbacks, and only while the panel is shown and a listener
     * is set.
     */
    public interface OnMeetStartListener {
        void onMeetStart();
        void onMeetError(int code);
    }

    private OnMeetStartListener mOnMeetStartListener;

    public Wait2JoinAdView(Context context) {
        this(context, null);
    }

    public Wait2JoinAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wait2JoinAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        // consume clicks so they don't reach the views underneath
        setOnClickListener(v -> { });
        setBackgroundResource(R.mipmap.icon_bg_for_wait_ad);

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_view_wait_2_join_ad, this, true);

        // The listener is dropped before hiding, so a reply arriving after cancel cannot report a
        // start or an error.
        findViewById(R.id.cancel_wait).setOnClickListener(v -> {
            mOnMeetStartListener = null;
            showWaitJoinAdView(false);
        });

        meetMessageView = findViewById(R.id.meet_msg);
        remainTimeView = findViewById(R.id.remain_time);
        tagView = findViewById(R.id.tag);
        mViewPager = findViewById(R.id.view_pager_wait_guang_gao);
        mAdapter = new Adapter();
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * The id and bean are stored first because updateMessageView reads waitAdBean. With two or
     * more ads the pager count becomes Integer.MAX_VALUE and pages wrap through position % size,
     * so with 3 ads position 7 shows ad 1; a single ad gives a count of 1.
     */
    public void setAdBean(int meetId, WaitAdBean adBean) {
        this.meetId = meetId;
        this.waitAdBean = adBean;

        updateMessageView(adBean.meetMessage);
        final int N = adBean.ads.size();
        adBean.unlimitedMode = N > 1;
        mViewPager.setCount(adBean.unlimitedMode ? Integer.MAX_VALUE : adBean.ads.size());
        mViewPager.setInterval(10 * 1000);
        mViewPager.reset();
        // Setting the same adapter again makes the pager rebuild its pages from the new bean and
        // count.
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * meetMessage is JSON whose meeting_time is in seconds; the text shown depends on role, on
     * whether that time has passed, and on delay_reason.
     */
    private void updateMessageView(String meetMessage) {
        try {
            JSONObject json = new JSONObject(meetMessage);
            long meetStartTime = json.optLong("meeting_time", 0);
            String assistantName = json.optString("assistant_name", "-");
            String assistantMobile = json.optString("assistant_mobile", "-");
            boolean isRoleBuyer = this.waitAdBean.isRoleBuyer;
            String tips = null;
            final JSONObject delayTipsArray = json.optJSONObject("delay_tips_array");
            // Only non-buyers get server tips, looked up by the bean's phone and then by
            // "default"; a null or empty phone is itself turned into "default". For example, a
            // phone that is absent from the array uses the "default" entry if it exists.
            if (!isRoleBuyer) {
                if (delayTipsArray != null) {
                    String role = this.waitAdBean.phone;
                    if (role == null || role.length() <= 0) {
                        role = "default";
                    }
                    if (delayTipsArray.has(role)) {
                        tips = delayTipsArray.optString(role, "");
                    } else if (delayTipsArray.has("default")) {
                        tips = delayTipsArray.optString("default", "");
                    }
                }
            }
            // Built-in Chinese delay text, used when no tip was found or the tip was empty.
            if (tips == null || tips.length() <= 0) {
                tips = "本场会议因故稍有延迟，\n" +
                        "了解详情，请联系客服：" + assistantName + "，\n联系电话：" + assistantMobile;
            }

            print("-------startTime: " + meetStartTime);
            remainTimeView.setVisibility(VISIBLE);
            remainTimeView.setForceEnglish(isRoleBuyer);
            tagView.setText(isRoleBuyer ? "to the sourcing meeting" : "后开始");
            tagView.setVisibility(VISIBLE);

            // Buyers always get this English text, whatever was chosen above.
            if (isRoleBuyer) {
                tips = "The meeting has been slightly delayed due to unforeseen circumstances. " +
                       "Please contact the Sourcing Assistant " + assistantName +
                       " at " + assistantMobile + " for details.";
            }

            final String finalTips = tips;
            // When remainTimeView invokes this callback, the countdown and tag are replaced by the
            // delay tips.
            remainTimeView.setOnFinishCallback(() -> {
                meetMessageView.setText(finalTips);
                remainTimeView.setVisibility(GONE);
                tagView.setVisibility(GONE);
            });

            remainTimeView.setStartTime(meetStartTime);

            // Seconds are converted to milliseconds. A missing meeting_time gives 0, which is
            // always in the past, so the delay tips show at once and the countdown is hidden.
            long startTimeMillis = meetStartTime * 1000;
            long nowTimeMillis = System.currentTimeMillis();
            if (startTimeMillis <= nowTimeMillis) {
                //已延迟
                meetMessageView.setText(finalTips);
                remainTimeView.setVisibility(GONE);
                tagView.setVisibility(GONE);
                return;
            }

            // A missing key gives -1, which takes the rescheduled wording.
            int state = json.optInt("delay_reason", -1);
            // 0 预计开始时间     其他 会议改期
            if (state == 0) {
                String tipsA = isRoleBuyer ? "Meeting time\n" : "预计会议时间\n";
                meetMessageView.setText(tipsA);
            } else {
                String tipsB = isRoleBuyer ? "The sourcing meeting has been rescheduled to\n" : "会议因故已改期至\n";
                meetMessageView.setText(tipsB);
            }
            // The start time is formatted in the device's default locale and time zone and
            // appended under the heading line.
            final String s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(startTimeMillis));
            meetMessageView.append(s3);
        } catch (Exception e) {
            e.printStackTrace();
            String tips = "会议未开始";
            if (waitAdBean != null && waitAdBean.isRoleBuyer) {
                tips = "The meeting hasn't started yet.";
            }
            meetMessageView.setText(tips);
            remainTimeView.setVisibility(GONE);
            tagView.setVisibility(GONE);
        }
    }

    public void startAutoPage() {
        mViewPager.startAutoPage();
    }

    public void stopAutoPage() {
        mViewPager.stopAutoPage();
    }

    public boolean isWaitJoinAdViewAnimating() {
        return isWaitJoinViewAnimating;
    }

    /**
     * This stays true during a fade-out, because visibility only becomes GONE in the end action.
     */
    public boolean isWaitJoinAdViewShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Cancelling leaves alpha and translation wherever they stopped and skips the end action, so a
     * cancelled hide does not reach GONE by itself.
     */
    public void cancelWaitJoinAdViewAnimate() {
        animate().cancel();
        isWaitJoinViewAnimating = false;
    }

    /**
     * The listener is replaced on every call, but the fade-in runs only when the panel is not
     * already shown.
     */
    public void showWaitJoinAdView(OnMeetStartListener listener) {
        mOnMeetStartListener = listener;
        if (!isShown) {
            showWaitJoinAdView(true);
        }
    }

    /**
     * The listener is cleared before the shown check, so pending replies are ignored even if the
     * panel is already hidden.
     */
    public void hideWaitJoinAdView() {
        mOnMeetStartListener = null;
        if (isShown) {
            showWaitJoinAdView(false);
        }
    }

    /**
     * Each run starts from fixed values, so a reversal mid-fade jumps instead of continuing.
     * Showing goes from alpha 0 and MARGIN_Y px down to 1 and 0; hiding goes the other way and
     * ends in GONE. At density 3, MARGIN_Y is 150 px.
     */
    private void showWaitJoinAdView(final boolean show) {
        isShown = show;

        animate().cancel();
        setAlpha(show ? 0.0f : 1.0f);
        final int MARGIN_Y = (int) (50 * getResources().getDisplayMetrics().density);
        setTranslationY(show ? MARGIN_Y : 0);
        // The panel is made visible in both directions so that the fade-out can be seen.
        setVisibility(VISIBLE);

        animate()
                .alpha(show ? 1.0f : 0.0f)
                .translationY(show ? 0 : MARGIN_Y)
                .setDuration(200)
                .withEndAction(() -> {
                    if (!show) {
                        setVisibility(GONE);
                    }
                    isWaitJoinViewAnimating = false;
                })
                .start();
        isWaitJoinViewAnimating = true;

        // Showing starts paging and one state check. Hiding stops both and releases the countdown
        // view.
        if (show) {
            startAutoPage();
            startCheckMeetState();
        } else {
            stopAutoPage();
            stopCheckMeetState();
            remainTimeView.release();
        }
    }

    /**
     * Each page is a new ImageView, removed again in destroyItem; the count follows the
     * unlimitedMode choice made in setAdBean.
     */
    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return waitAdBean != null ? (waitAdBean.unlimitedMode ? Integer.MAX_VALUE : waitAdBean.ads.size()) : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Virtual positions map back to real ads by modulo; with 2 ads, position 5 gives index
            // 1.
            List<WaitAdBean.AD> ads = waitAdBean == null ? new ArrayList<>() : waitAdBean.ads;
            WaitAdBean.AD ad = null;
            final int N = ads.size();
            int index = position % N;
            if (index >= 0 && index < N) {
                ad = ads.get(index);
            }

            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (ad != null) {
                final String url = ad.adClickUrl;
                // Taps open the link in AdWebActivity unless it is empty or starts with "about:",
                // which covers the about:blank link of WaitAdBean's fallback ad.
                imageView.setOnClickListener(new DebounceListener() {
                    @Override
                    protected void doClick(View v) {
                        if (url != null && url.length() > 0) {
                            if (!url.startsWith("about:")) {
                                AdWebActivity.start(v.getContext(), url);
                            }
                        }
                    }
                });
            }
            container.addView(imageView);

            // The bitmap is loaded into a SimpleTarget, and the default image is set both when
            // loading starts and when it fails.
            if (ad != null) {
                Glide
                        .with(container.getContext())
                        .load(ad.adImageUrl)
                        .asBitmap()
                        .placeholder(R.mipmap.icon_wait_ad_default)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                imageView.setImageResource(R.mipmap.icon_wait_ad_default);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                imageView.setImageResource(R.mipmap.icon_wait_ad_default);
                            }
                        });
            }

            return imageView;
        }
    }

    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the copy that
     * was posted.
     */
    private final Runnable checkMeetStateRunnable = this::checkMeetState;

    /**
     * Builds a meeting-info request from the login id and meetId and sends it through
     * IMSocketManager. Exceptions thrown while building or sending are only printed.
     */
    private void checkMeetState() {
        try {
            int userId = IMLoginManager.instance().getLoginId();
            IMMeeting.IMMeetingInfoReq req = IMMeeting.IMMeetingInfoReq.newBuilder().setUserId(userId).setMeetingId(meetId).build();
            IMSocketManager.instance().sendRequest(req, 9, 2316, 10007, new Packetlistener() {
                @Override
                public void onSuccess(Object response) {
                    // The reply is handled on the view's thread, and isShown is checked when the
                    // posted code runs, so a hide that happens between send and reply drops it.
                    post(() -> {
                        if (isShown) {
                            parseCheckStateResult(meetId, response);
                        }
                    });
                }

                @Override
                public void onFaild() {
                    print( "---Check meet state error---");
                    post(() -> {
                    });
                }

                @Override
                public void onTimeout() {
                    print( "---Check meet state timeout---");
                    post(() -> {
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The response object is cast to a CodedInputStream and parsed. The meeting id is taken from
     * the reply, not from the caller, and a null message means this path never refreshes the text.
     */
    private void parseCheckStateResult(int curMeetId, Object response) {
        try {
            IMMeeting.IMMeetingInfoRsp rsp = IMMeeting.IMMeetingInfoRsp.parseFrom((CodedInputStream) response);
            int status = rsp.getStatus();
            print("---parseCheckStateResult---status: " + status);
            int result = rsp.getResultCode();
            parseMeetState(rsp.getMeetingId(), result, status, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the update was acted on. For the current meeting, status 0 with result 0
     * reports a start. Result 26 or 22, or status 1, reports an error, with status 1 sent as 26;
     * for example, status 1 with result 0 gives onMeetError(26). Status 2 with a message only
     * refreshes the text and returns false.
     */
    public boolean parseMeetState(int targetMeetId, int resultCode, int status, @Nullable String meetMessage) {
        if (mOnMeetStartListener == null || !isShown) {
            print("---Ignore meet state changed--- " + targetMeetId);
            return false;
        }

        if (meetId == targetMeetId) {
            if (status == 0 && resultCode == 0) {
                onMeetStateChange2Started();
                return true;
            } else if (26 == resultCode || 22 == resultCode || 1 == status) {
                if (mOnMeetStartListener != null) {
                    // 会议异常
                    if (1 == status) {
                        mOnMeetStartListener.onMeetError(26);
                    } else {
                        // result为对应错误码，会议异常或其他
                        mOnMeetStartListener.onMeetError(resultCode);
                    }
                }
                return true;
            }
            if (2 == status && meetMessage != null) {
                updateMessageView(meetMessage);
            }
        }
        return false;
    }

    /**
     * Logs at error level under the tag "WaitAd".
     */
    private void print(String msg) {
        Log.e("WaitAd", msg);
    }

    private void onMeetStateChange2Started() {
        if (mOnMeetStartListener != null) {
            mOnMeetStartListener.onMeetStart();
        }
    }

    /**
     * Any pending check is removed first, so at most one check is queued.
     */
    private void startCheckMeetState() {
        stopCheckMeetState();
        post(checkMeetStateRunnable);
    }

    private void stopCheckMeetState() {
        removeCallbacks(checkMeetStateRunnable);
    }

    /**
     * Tears down at once without animation; because the bean is nulled, setAdBean must run again
     * before the panel is reused.
     */
    public void release() {
        isShown = false;
        mOnMeetStartListener = null;
        stopCheckMeetState();
        cancelWaitJoinAdViewAnimate();
        setVisibility(GONE);
        mViewPager.stopAutoPage();
        remainTimeView.release();

        waitAdBean = null;
    }
}
