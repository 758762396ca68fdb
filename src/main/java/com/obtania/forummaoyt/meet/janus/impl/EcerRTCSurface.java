/*
 * Builds one video tile for a meeting participant on top of RTCSurface. The tile is a rounded dark
 * frame overlaid with a loading spinner, a name label, a "No video" tip, audio-level,
 * network-quality and speaker icons, a network warning and a scrollable stats panel. initOtherView
 * creates every overlay, and the other methods only toggle, rescale or fill them. Two static flags
 * shared by all tiles gate the stats panel and the audio and network icons. A Boolean view tag
 * doubles as the tile's size mode and is read by setTag, updateInfo and centerInsideSurface.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;

public class EcerRTCSurface extends RTCSurface {
    private OnSpeakerStateChangeListener mOnSpeakerStateChangeListener;
    protected ProgressBar progressBar;
    private TextView infoView;
    private ImageView netQualityView;
    private ImageView audioLevelView;
    private TextView noVideoTip;
    private ImageView speakerView;
    private TextView netQualityTextView;
    /**
     * Cached on first use, keeping the fraction, so a density of 2.75 stays 2.75.
     */
    private float density = 0;  // 像素密度
    /**
     * The same builder instance is handed to PeerConnectionState.toString on every stats update;
     * release empties it.
     */
    private final StringBuilder prettyFormat = new StringBuilder();
    protected TextView name;
    /**
     * Decoded video size; it takes effect only through centerInsideSurface, which needs both
     * values above zero.
     */
    private int frameW = 0, frameH = 0;  //视频宽高

    /**
     * Static and public, so one switch affects every tile in the process; media info also needs
     * enableOSD.
     */
    public static boolean enableOSD = false, enableShowMediaInfo = false;

    public EcerRTCSurface(Context context) {
        this(context, null);
    }

    public EcerRTCSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF222222);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds the corners by 3 dp, using the view's current width and height each time
                // the outline is queried.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(3));
            }
        });
        // Without clipping, the outline would only shape the shadow, and children such as the
        // renderer would draw past the rounded corners.
        setClipToOutline(true);
    }

    /**
     * Multiplies by the fractional density and rounds, so dp2px(20) gives 55 px at density 2.75.
     */
    protected int dp2px(int dp) {
        if (density == 0) {
            density = getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before the int cast rounds to nearest instead of truncating: at density 1.5,
        // dp2px(3) is 4.5 + 0.5, giving 5 rather than 4.
        return (int) (density * dp + 0.5f);
    }

    @Override
    protected void initOtherView(Context context) {
        getDisableVideoMask().setBackgroundColor(0xFF222222);

        // The centred 20 dp spinner is shown by setConnecting and hidden by setConnected,
        // onStartRender and setVideoDisable(true).
        progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(20), dp2px(20));
        layoutParams.gravity = Gravity.CENTER;
        addView(progressBar, layoutParams);

        name = new TextView(context);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTextColor(Color.WHITE);
        name.setBackgroundResource(R.drawable.drawable_bg_for_ecer_surface_name);
        int padding = dp2px(3);
        name.setPadding(padding, padding, padding, padding);
        name.setTextSize(12);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.BOTTOM;
        int margin = dp2px(5);
        layoutParams1.setMargins(margin, 0, margin, margin);
        addView(name, layoutParams1);
        // FrameLayout draws children in the order they are added, so the later overlays (stats
        // panel, then icons and network warning) draw above the name and the no-video tip.
        initNoVideoView(context);
        initMediaInfoView(context);
        initInfoView(context);
    }

    private void initNoVideoView(Context context) {
        noVideoTip = new TextView(context);
        noVideoTip.setText("No video");
        noVideoTip.setVisibility(GONE);
        noVideoTip.setGravity(Gravity.CENTER_VERTICAL);
        noVideoTip.setTextColor(Color.WHITE);
        noVideoTip.setBackgroundResource(R.drawable.drawable_bg_for_ecer_surface_name);
        int padding = dp2px(6);
        noVideoTip.setPadding(padding, 0, padding, 0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(24));
        layoutParams.gravity = Gravity.CENTER;
        addView(noVideoTip, layoutParams);
    }

    private void initInfoView(Context context) {
        netQualityView = new ImageView(context);
        // The three icons share the top-right corner and are offset by right margins so they line
        // up right to left: network quality at margin, audio level at margin plus one icon,
        // speaker at twice that. At density 2.75 (size 55 px, margin 8 px) the margins are 8, 63
        // and 126 px.
        netQualityView.setImageResource(R.mipmap.icon_meet_net_quality_0);
        netQualityView.setVisibility(GONE);
        int size = dp2px(20);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(size, size);
        layoutParams2.gravity = Gravity.RIGHT;
        int margin = dp2px(3);
        layoutParams2.setMargins(0, margin, margin, 0);
        addView(netQualityView, layoutParams2);

        audioLevelView = new ImageView(context);
        audioLevelView.setImageResource(R.mipmap.icon_meet_audio_level_0);
        audioLevelView.setVisibility(GONE);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(size, size);
        layoutParams1.gravity = Gravity.RIGHT;
        layoutParams1.setMargins(0, margin, margin + size, 0);
        addView(audioLevelView, layoutParams1);

        speakerView = new ImageView(context);
        speakerView.setImageResource(R.drawable.drawable_icon_speaker);
        speakerView.setVisibility(GONE);
        // The listener gets the inverse of the new activated state: starting unactivated, the
        // first tap reports false and the second true.
        speakerView.setOnClickListener(view -> {
            view.setActivated(!view.isActivated());
            if (mOnSpeakerStateChangeListener != null) {
                mOnSpeakerStateChangeListener.onSpeakerStateChange(!view.isActivated());
            }
        });
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(size, size);
        layoutParams3.gravity = Gravity.RIGHT;
        layoutParams3.setMargins(0, margin, (margin + size) * 2, 0);
        addView(speakerView, layoutParams3);

        netQualityTextView = new TextView(context);
        netQualityTextView.setTextColor(Color.WHITE);
        netQualityTextView.setText(R.string.net_bad_quality);
        netQualityTextView.setGravity(Gravity.CENTER);
        netQualityTextView.setPadding(margin * 2, margin, margin * 2, margin);
        FrameLayout.LayoutParams params;
        // useNewPolicy returns true in this class, so the warning is an 86 dp square centred on
        // the tile unless a subclass overrides it. The other branch pins a wrapped label above the
        // bottom edge.
        if (useNewPolicy()) {
            netQualityTextView.setBackgroundResource(R.drawable.drawable_net_quality_bg);
            netQualityTextView.setVisibility(GONE);
            int netTipSize = dp2px(86);
            params = new FrameLayout.LayoutParams(netTipSize, netTipSize);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        } else {
            netQualityTextView.setBackgroundResource(R.drawable.drawable_bg_for_ecer_surface_name);
            netQualityTextView.setVisibility(GONE);
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.setMargins(3, 0, 3, dp2px(38));
        }
        addView(netQualityTextView, params);
    }

    private void initMediaInfoView(Context context) {
        infoView = new TextView(context);
        int padding = dp2px(5);
        infoView.setPadding(padding, padding, padding, padding);
        infoView.setTextColor(Color.WHITE);
        infoView.setBackgroundResource(R.drawable.drawable_bg_ecer_surface_info);
        infoView.setTextSize(10);
        infoView.setVisibility(GONE);

        infoView.setMovementMethod(new ScrollingMovementMethod());
        // The tag holds an alpha step from 0 to 10 and starts at 8 to match the 0.8 alpha set
        // below.
        infoView.setTag(8);
        infoView.setAlpha(0.8f);
        infoView.setOnClickListener(v -> {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                // Each tap raises alpha by 0.1 and wraps after full opacity: from the initial 8,
                // taps give 0.9, 1.0, then 0 (invisible but still tappable), then 0.1.
                int alphaIndex = ((Integer) tag) + 1;
                if (alphaIndex > 10) alphaIndex = 0;
                v.setAlpha(alphaIndex * 0.1f);
                v.setTag(alphaIndex);
            }
        });
        infoView.setOnLongClickListener(v -> {
            // Long press copies the shown stats text to the clipboard. Returning true consumes the
            // event, so no click follows.
            Object systemService = v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (systemService instanceof ClipboardManager && v instanceof TextView) {
                ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("Media info", ((TextView) v).getText()));
                ToastUtils.show("Copy success");
            }
            return true;
        });

        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = dp2px(5);
        // The 26 dp top margin keeps the panel below the status icons, which end at 23 dp.
        layoutParams3.setMargins(margin, dp2px(26), margin, margin);
        layoutParams3.gravity = Gravity.RIGHT;
        addView(infoView, layoutParams3);
    }

    public static boolean isEnableOSD() {
        return enableOSD;
    }

    public static void setEnableOSD(boolean enableOSD) {
        EcerRTCSurface.enableOSD = enableOSD;
    }

    public static boolean isEnableShowMediaInfo() {
        return isEnableOSD() && enableShowMediaInfo;
    }

    public static void setEnableShowMediaInfo(boolean enableShowMediaInfo) {
        EcerRTCSurface.enableShowMediaInfo = enableShowMediaInfo;
    }

    /**
     * Does nothing unless both display flags are on. A Boolean false tag (small mode) hides the
     * panel and skips the update. Any other tag shows the panel, sets the text and turns on the
     * audio and network icons.
     */
    public void updateInfo(CharSequence info) {
        if (!isEnableShowMediaInfo()) return;
        Object tag = getTag();
        if (tag != null && tag instanceof Boolean && !(Boolean)tag) {
            infoView.setVisibility(GONE);
            return;
        } else {
            infoView.setVisibility(VISIBLE);
        }
        infoView.setText(info);
        showOtherInfo(true);
    }

    public void showNetTip(boolean show) {
        netQualityTextView.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isNetTipShown() {
        return netQualityTextView.getVisibility() == VISIBLE;
    }

    /**
     * With OSD on, the state sets both icons, and they become visible even when updateInfo returns
     * early because media info is off.
     */
    public void updatePeerConnectionState(PeerConnectionState connectionState) {
        if (connectionState == null) return;
        if (isEnableOSD()) {
            updateInfo(connectionState.toString(prettyFormat));
            audioLevelView.setImageResource(connectionState.getAudioLevelDrawableWithJanusState());
            audioLevelView.setVisibility(VISIBLE);
            netQualityView.setImageResource(connectionState.getNetLevelDrawable(true));
            netQualityView.setVisibility(VISIBLE);
        }
    }

    private void showOtherInfo(boolean show) {
        audioLevelView.setVisibility(show ? VISIBLE : GONE);
        netQualityView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void release() {
        super.release();
        prettyFormat.setLength(0);
    }

    public void hideInfo() {
        infoView.setVisibility(GONE);
    }

    public void setFrameSize(int frameW, int frameH) {
        this.frameW = frameW;
        this.frameH = frameH;
    }

    public int getFrameWidth() {
        return this.frameW;
    }

    public int getFrameHeight() {
        return this.frameH;
    }

    @Override
    public void setRTCUserInfo(RTCUserInfo userInfo) {
        super.setRTCUserInfo(userInfo);
        // userInfo must be non-null here; EcerRTCSurface2 substitutes a placeholder for null.
        name.setText(userInfo.nickname);
    }

    @Override
    public void onStartRender() {
        super.onStartRender();
        progressBar.setVisibility(GONE);
        noVideoTip.setVisibility(GONE);
    }

    public void setConnecting() {
        progressBar.setVisibility(VISIBLE);
    }

    public void setConnected() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void setVideoDisable(boolean disable) {
        super.setVideoDisable(disable);
        // The tip appears only when video is disabled and OSD is on; disabling also drops the
        // spinner.
        noVideoTip.setVisibility(disable && isEnableOSD() ? VISIBLE : GONE);
        if (disable) progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the mask's visibility, so it also returns true whenever other code shows the mask,
     * such as EcerRTCSurface2.setConnecting.
     */
    public boolean isVideoDisable() {
        return getDisableVideoMask().getVisibility() == VISIBLE;
    }

    /**
     * Fits the frame's aspect ratio into the current layout size and passes the result to
     * updateSurfaceSize. It returns early when the frame size or the layout width or height is not
     * positive, which includes MATCH_PARENT and WRAP_CONTENT.
     */
    public void centerInsideSurface() {
        int width = frameW, height = frameH;
        if (width <= 0 || height <= 0) return;
        ViewGroup.LayoutParams params = getLayoutParams();
        int currentWidth = params.width, currentHeight = params.height;
        if (currentWidth <= 0 || currentHeight <= 0) return;
        int renderTargetWidth, renderTargetHeight;
        // Landscape or square frames fit the width first: 1280x720 in 1080x1920 gives height 607,
        // so 1080x607. If that height overflows, the width shrinks instead: in 400x200 the height
        // would be 225, so the result is 355x200.
        if (width >= height) {
            renderTargetHeight = (int) (height * (1f * currentWidth / width));
            if (renderTargetHeight > currentHeight) {
                renderTargetWidth = (int) (currentWidth * (1f * currentHeight / renderTargetHeight));
                renderTargetHeight = currentHeight;
            } else {
                renderTargetWidth = currentWidth;
            }
        } else {
            // Portrait frames fit the height first with the mirrored overflow check: 720x1280 in
            // 1080x600 gives 337x600.
            renderTargetWidth = (int) (width * (1f * currentHeight / height));
            if (renderTargetWidth > currentWidth) {
                renderTargetHeight = (int) (currentHeight * (1f * currentWidth / renderTargetWidth));
                renderTargetWidth = currentWidth;
            } else {
                renderTargetHeight = currentHeight;
            }
            // Only portrait results lose 3 dp of height, which is 8 px at density 2.75, so 600
            // becomes 592.
            renderTargetHeight -= dp2px(3);
        }
        updateSurfaceSize(renderTargetWidth, renderTargetHeight);

        // A true tag makes the background transparent around the fitted video, false restores dark
        // grey, and other tags leave it unchanged.
        Object tag = getTag();
        if (tag instanceof Boolean)
            setBackgroundColor(((Boolean) tag) ? 0 : 0xFF222222);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof Boolean) {
            boolean isSmall = !(Boolean) tag;
            scaleSomeView(isSmall);
            hideInfo();
        }
    }

    /**
     * Small mode shrinks the name to 8.4 sp (0.7 of 12) and scales the icons, tip and warning to
     * 70 percent; large mode restores them.
     */
    private void scaleSomeView(boolean isSmall) {
        int margin = dp2px(20);
        float scale = 1;
        if (isSmall) scale = 0.7f;
        // 这里只处理了一些特定的view
        name.setTextSize(isSmall ? 8.4f : 12);

        if (useNewPolicy()) {
            netQualityTextView.setTextSize(isSmall ? 12 : 14);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) netQualityTextView.getLayoutParams();
            // In the bottom-pinned layout the warning also moves, to 24 dp above the edge when
            // small or 60 dp when large, replacing the initial 38 dp.
            layoutParams.bottomMargin = dp2px(isSmall ? 24 : 60);
            netQualityTextView.setLayoutParams(layoutParams);
            netQualityTextView.setTextSize(isSmall ? 10 : 14);
        }
        View[] targetScaleViews = {
                audioLevelView, netQualityView, speakerView, noVideoTip, netQualityTextView
        };
        // A pivot 20 dp from the left at the top is the right edge of each 20 dp icon, so the
        // icons shrink toward their top-right corner. The tip and the warning keep the default
        // centre pivot.
        audioLevelView.setPivotX(margin);
        audioLevelView.setPivotY(0);
        netQualityView.setPivotX(margin);
        netQualityView.setPivotY(0);
        speakerView.setPivotX(margin);
        speakerView.setPivotY(0);
        for (View view : targetScaleViews) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    public void setOnSpeakerStateChangeListener(OnSpeakerStateChangeListener l) {
        this.mOnSpeakerStateChangeListener = l;
    }

    protected boolean useNewPolicy() {
        return true;
    }

    public interface OnSpeakerStateChangeListener {
        void onSpeakerStateChange(boolean isOpen);
    }
}
