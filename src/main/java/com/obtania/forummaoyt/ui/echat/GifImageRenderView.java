/*
 * Chat row view that shows an image message as an animated GIF. inflater chooses the sender-side
 * or other-side layout, inflates it and records the side. onFinishInflate caches the image view,
 * and render runs the base rendering before loading the message URL into that view through Glide.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.obtania.forummaoyt.R;

public class GifImageRenderView extends BaseMsgRenderView {

    private ImageView messageContent;

    public GifImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static GifImageRenderView inflater(Context context, ViewGroup viewGroup,
                                              boolean mine) {
        int resource = mine ? R.layout.mine_gifimage_echat_item
                : R.layout.other_gifimage_echat_item;
        // The cast requires the layout's root element to be this class. Passing false leaves
        // attaching to the caller while viewGroup still supplies layout params.
        GifImageRenderView gifImageRenderView = (GifImageRenderView) LayoutInflater.from(context).inflate(
                resource, viewGroup, false);
        gifImageRenderView.setMine(mine);

        return gifImageRenderView;
    }

    public ImageView getMessageContent() {
        return messageContent;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Until inflation finishes, messageContent is null, and render depends on it.
        messageContent = (ImageView) findViewById(R.id.message_image);

    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int voiceLen) {
        super.render(messageEntity, userEntity, ctx, loginUser, voiceLen);
        // Any entity that is not an ImageMessage fails this cast with ClassCastException.
        ImageMessage imageMessage = (ImageMessage) messageEntity;
        String Url = imageMessage.getUrl();

        // asGif decodes the data as an animation and SOURCE caches the original data. A half-size
        // thumbnail loads first, and dontAnimate drops the transition.
        Glide.with(ctx).load(Url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.5f).dontAnimate().into(messageContent);
    }

    @Override
    public void msgFailure(MessageEntity messageEntity) {
        super.msgFailure(messageEntity);
    }

    /**
     * Writes the inherited isMine field.
     */
    public void setMine(boolean isMine) {
        this.isMine = isMine;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }
}
