package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.manager.IMContactManager;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

/**
 * One chat bubble row. Each row layout (mine_*_echat_item / other_*_echat_item) has its render
 * view as the root and these shared views: user_portrait, name, message_layout (the bubble),
 * message_state_failed and progressBar1. render() fills the avatar, the sender name and the send
 * state; the subclasses fill the bubble. A subclass is built by its static inflater(...), which
 * sets isMine and parentView.
 */
public abstract class BaseMsgRenderView extends RelativeLayout {

    /** Sent by the login user: the bubble sits on the right and shows the send state. */
    protected boolean isMine;
    /** The list the row was inflated for. */
    protected ViewGroup parentView;

    protected ImageView portrait;
    protected TextView name;
    protected View messageLayout;
    protected ImageView messageFailed;
    protected ProgressBar loadingProgressBar;

    public BaseMsgRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portrait = (ImageView) findViewById(R.id.user_portrait);
        name = (TextView) findViewById(R.id.name);
        messageLayout = findViewById(R.id.message_layout);
        messageFailed = (ImageView) findViewById(R.id.message_state_failed);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
    }

    /**
     * Fills the parts every bubble has. userEntity is the chat peer the screen knows (null when it
     * knows none, e.g. in a group); a received message whose sender is not that peer looks the
     * sender up in the contacts. flag is the app id of the chat (10007 forum, 10000 groups).
     * Status 1 shows the progress, 2 the failed mark, anything else neither.
     */
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int flag) {
        UserEntity sender;
        if (isMine) {
            sender = loginUser;
        } else if (userEntity != null && userEntity.getPeerId() == messageEntity.getFromId()) {
            sender = userEntity;
        } else {
            sender = IMContactManager.instance().findContact(messageEntity.getFromId());
        }
        showPortrait(ctx, sender);
        showName(messageEntity, sender);

        switch (messageEntity.getStatus()) {
            case 1:
                msgSending(messageEntity);
                break;
            case 2:
                msgFailure(messageEntity);
                break;
            default:
                msgSuccess(messageEntity);
                break;
        }
    }

    /**
     * The send failed: the failed mark shows; tapping it is handled by the adapter.
     */
    public void msgFailure(MessageEntity messageEntity) {
        if (messageFailed != null) {
            messageFailed.setVisibility(View.VISIBLE);
        }
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    protected void msgSending(MessageEntity messageEntity) {
        if (messageFailed != null) {
            messageFailed.setVisibility(View.GONE);
        }
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(isMine ? View.VISIBLE : View.GONE);
        }
    }

    protected void msgSuccess(MessageEntity messageEntity) {
        if (messageFailed != null) {
            messageFailed.setVisibility(View.GONE);
        }
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void showPortrait(Context ctx, UserEntity user) {
        if (portrait == null) {
            return;
        }
        String avatar = user == null ? null : user.getAvatar();
        if (TextUtils.isEmpty(avatar)) {
            // A recycled row may still have a load pending for the previous sender.
            Glide.clear(portrait);
            portrait.setImageResource(R.drawable.head_pic);
        } else {
            Glide.with(ctx).load(avatar).placeholder(R.drawable.head_pic).error(R.drawable.head_pic)
                    .dontAnimate().into(portrait);
        }
    }

    /**
     * The sender's name shows above received messages of a group only. The contact's name is
     * preferred; the name carried by the message is the fallback.
     */
    private void showName(MessageEntity messageEntity, UserEntity sender) {
        if (name == null) {
            return;
        }
        if (isMine || messageEntity.getSessionType() != 2) {
            name.setVisibility(View.GONE);
            return;
        }
        String shown = sender == null ? null : sender.getMainName();
        if (TextUtils.isEmpty(shown)) {
            shown = messageEntity.getFromusername();
        }
        name.setText(shown == null ? "" : shown);
        name.setVisibility(TextUtils.isEmpty(shown) ? View.GONE : View.VISIBLE);
    }

    public View getMessageLayout() {
        return messageLayout;
    }

    public ImageView getMessageFailed() {
        return messageFailed;
    }
}
