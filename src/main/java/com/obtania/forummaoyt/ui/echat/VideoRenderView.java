/*
 * Draws a video call record bubble. inflater picks the mine or other layout and stores the side
 * and the list parent for the base class, and onFinishInflate binds the single text view. render
 * runs the shared bubble rendering first and then fills that view.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.obtania.forummaoyt.R;

/**
 * Video call record bubble (display type 9): a camera mark and the record text the message
 * carries, or a plain "video call" label when it carries none.
 */
public class VideoRenderView extends BaseMsgRenderView {

    private TextView messageContent;

    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static VideoRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resource = isMine ? R.layout.mine_video_echat_item : R.layout.other_video_echat_item;
        VideoRenderView videoRenderView = (VideoRenderView) LayoutInflater.from(context).inflate(resource, viewGroup, false);
        videoRenderView.isMine = isMine;
        videoRenderView.parentView = viewGroup;
        return videoRenderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = (TextView) findViewById(R.id.message_content);
    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int flag) {
        // The base class rendering runs first with the same arguments, before the text is set
        // here.
        super.render(messageEntity, userEntity, ctx, loginUser, flag);
        String content = messageEntity.getContent();
        // TextUtils.isEmpty is true for both null and "", and both show the string resource. Every
        // branch sets the text, so a recycled bubble never keeps an older record.
        if (TextUtils.isEmpty(content)) {
            messageContent.setText(R.string.echat_video_call);
        } else {
            messageContent.setText(content);
        }
    }
}
