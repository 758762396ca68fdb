package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradanex.protobuf.ui.helper.AudioPlayerHandler;
import com.obtania.forummaoyt.R;

/**
 * The menu shown over a long-pressed (or failed) chat bubble: copy for text, resend for a
 * message of mine that failed, and the speaker/earpiece switch for voice. One menu is shown at a
 * time: instance() hands back the one already built for the same screen and list.
 */
public class MessageOperatePopup implements View.OnClickListener {

    private static MessageOperatePopup current;

    private final Context context;
    private final View parent;
    private final PopupWindow popup;
    private final View content;
    private final TextView copyBtn;
    private final TextView resendBtn;
    private final TextView speakerBtn;
    private OnItemClickListener listener;

    public static MessageOperatePopup instance(Context ctx, View parent) {
        if (current == null || current.context != ctx || current.parent != parent) {
            if (current != null) {
                current.hidePopup();
            }
            current = new MessageOperatePopup(ctx, parent);
        }
        return current;
    }

    private MessageOperatePopup(Context ctx, View parent) {
        this.context = ctx;
        this.parent = parent;
        content = LayoutInflater.from(ctx).inflate(R.layout.echat_operate_popup, null);
        copyBtn = (TextView) content.findViewById(R.id.copy_btn);
        resendBtn = (TextView) content.findViewById(R.id.resend_btn);
        speakerBtn = (TextView) content.findViewById(R.id.speaker_btn);
        copyBtn.setOnClickListener(this);
        resendBtn.setOnClickListener(this);
        speakerBtn.setOnClickListener(this);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background is needed for a touch outside to close the menu
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (current == MessageOperatePopup.this) {
                    current = null;
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the menu over item (below it when there is no room above).
     *
     * @param type    display type of the message: 1 text, 2 picture, 3 voice
     * @param bResend the message can be sent again (its send failed)
     * @param bSelf   the message is the login user's
     */
    public void show(View item, int type, boolean bResend, boolean bSelf) {
        copyBtn.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        resendBtn.setVisibility(bResend && bSelf ? View.VISIBLE : View.GONE);
        if (type == 3) {
            boolean earpiece = AudioPlayerHandler.getInstance().getAudioMode(context) == AudioManager.MODE_IN_CALL;
            speakerBtn.setText(earpiece ? R.string.echat_use_speaker : R.string.echat_use_earpiece);
            speakerBtn.setVisibility(View.VISIBLE);
        } else {
            speakerBtn.setVisibility(View.GONE);
        }
        if ((copyBtn.getVisibility() != View.VISIBLE && resendBtn.getVisibility() != View.VISIBLE
                && speakerBtn.getVisibility() != View.VISIBLE)
                || item == null || item.getWindowToken() == null) {
            // nothing to offer: do not keep the screen's context in the static field
            if (!popup.isShowing() && current == this) {
                current = null;
            }
            return;
        }
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();
        int[] itemLocation = new int[2];
        item.getLocationOnScreen(itemLocation);
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);

        int x = itemLocation[0] + item.getWidth() / 2 - popupWidth / 2;
        if (x < 0) {
            x = 0;
        }
        int y = itemLocation[1] - popupHeight;
        if (y < parentLocation[1]) {
            y = itemLocation[1] + item.getHeight();
        }
        if (popup.isShowing()) {
            popup.update(x, y, popupWidth, popupHeight);
        } else {
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void hidePopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        hidePopup();
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.copy_btn) {
            listener.onCopyClick();
        } else if (id == R.id.resend_btn) {
            listener.onResendClick();
        } else if (id == R.id.speaker_btn) {
            listener.onSpeakerClick();
        }
    }

    public interface OnItemClickListener {
        void onCopyClick();

        void onResendClick();

        /** Switches voice playback between the speaker and the earpiece. */
        void onSpeakerClick();
    }
}
