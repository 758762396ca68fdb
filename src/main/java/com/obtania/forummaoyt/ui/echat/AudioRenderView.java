/*
 * Renders a voice-message bubble and drives playback through the shared AudioPlayerHandler
 * singleton. render stores the clip path, fills the duration and the unread dot, turns the blink
 * back on when a recycled row's clip is still playing, and installs the tap handler. While
 * attached, the view is registered with EventBus, and on each AUDIO_STOP_PLAY it checks again
 * whether its own clip is the one playing, so the blink follows playback from bubble to bubble.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.event.AudioEvent;
import com.bradanex.protobuf.ui.helper.AudioPlayerHandler;
import com.obtania.forummaoyt.R;

import de.greenrobot.event.EventBus;

/**
 * Voice bubble: the length in seconds and, on a received message not listened to yet
 * (AudioMessage.readStatus 1), a dot. A tap plays the clip through AudioPlayerHandler, or stops it
 * when it is the clip playing; the voice icon blinks while it plays. The first tap on an unread
 * message is reported through BtnImageListener.onClickUnread, later taps through onClickReaded.
 */
public class AudioRenderView extends BaseMsgRenderView {

    private ImageView audioAnttView;
    private TextView audioDuration;
    private View audioUnreadNotify;
    private BtnImageListener btnImageListener;
    /** The file of the message shown now. */
    private String audioPath;

    /**
     * Two-argument constructor used when the layout inflater builds the root of a row layout.
     */
    public AudioRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The chosen layout's root must be an AudioRenderView for the cast to hold; the row is not
     * attached, so the list adds it itself.
     */
    public static AudioRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resource = isMine ? R.layout.mine_audio_echat_item : R.layout.other_audio_echat_item;
        AudioRenderView audioRenderView = (AudioRenderView) LayoutInflater.from(context).inflate(resource, viewGroup, false);
        audioRenderView.isMine = isMine;
        audioRenderView.parentView = viewGroup;
        return audioRenderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        audioAnttView = (ImageView) findViewById(R.id.audio_antt_view);
        audioDuration = (TextView) findViewById(R.id.audio_duration);
        // The dot may not be found, so every later use checks it for null.
        audioUnreadNotify = findViewById(R.id.audio_unread_notify);
    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, final Context ctx, UserEntity loginUser, int flag) {
        super.render(messageEntity, userEntity, ctx, loginUser, flag);
        final AudioMessage audioMessage = (AudioMessage) messageEntity;
        audioPath = audioMessage.getAudioPath();
        // The length is shown with two apostrophes as a seconds mark, e.g. 7 gives "7''".
        audioDuration.setText(audioMessage.getAudiolength() + "''");
        if (audioUnreadNotify != null) {
            boolean unread = !isMine && audioMessage.getReadStatus() == 1;
            audioUnreadNotify.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
        // audioPath is set first, so the check compares the player's path with this message's
        // file.
        showPlaying(isPlayingMine());

        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read again when tapped instead of reusing audioPath, which a later
                // render of this view may have changed.
                String path = audioMessage.getAudioPath();
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(ctx, R.string.echat_audio_missing, Toast.LENGTH_SHORT).show();
                    return;
                }
                AudioPlayerHandler player = AudioPlayerHandler.getInstance();
                // Tapping the clip that is playing only stops it; the blink is cleared by the stop
                // event arriving in onEventMainThread, not here.
                if (player.isPlaying() && path.equals(player.getCurrentPlayPath())) {
                    player.stopPlayer();
                    return;
                }
                // The blink starts only when playback actually started; a failed start leaves the
                // icon still.
                boolean started = player.startPlay(ctx, path);
                showPlaying(started);
                if (btnImageListener != null) {
                    // The read status is checked on the message itself, which this view never
                    // changes, so later taps also count as unread until the listener marks the
                    // message.
                    if (!isMine && audioMessage.getReadStatus() == 1) {
                        if (audioUnreadNotify != null) {
                            audioUnreadNotify.setVisibility(View.GONE);
                        }
                        btnImageListener.onClickUnread();
                    } else {
                        btnImageListener.onClickReaded();
                    }
                }
            }
        });
    }

    private boolean isPlayingMine() {
        AudioPlayerHandler player = AudioPlayerHandler.getInstance();
        return !TextUtils.isEmpty(audioPath) && player.isPlaying() && audioPath.equals(player.getCurrentPlayPath());
    }

    /**
     * Fades from full to 0.2 alpha and back every 400 ms, repeating until clearAnimation.
     */
    private void showPlaying(boolean playing) {
        if (playing) {
            AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
            blink.setDuration(400);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            audioAnttView.startAnimation(blink);
        } else {
            audioAnttView.clearAnimation();
        }
    }

    /**
     * Posted by AudioPlayerHandler when a clip ends or is stopped (also when another starts).
     */
    public void onEventMainThread(AudioEvent event) {
        if (event == AudioEvent.AUDIO_STOP_PLAY) {
            // Whichever bubble stopped, each attached bubble recomputes its own state, so only the
            // one whose clip still plays keeps blinking.
            showPlaying(isPlayingMine());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guarded because EventBus register fails when the subscriber is already registered, as a
        // view can be attached again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        // Stops the blink so a detached, reused row does not keep animating.
        audioAnttView.clearAnimation();
        super.onDetachedFromWindow();
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public interface BtnImageListener {
        /** First play of a received message: the caller marks it listened to. */
        void onClickUnread();

        void onClickReaded();
    }
}
