package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.BubbleImageView;

import java.io.File;

/**
 * Picture bubble (not GIF, see GifImageRenderView). A picture sent from this device shows its
 * local file; otherwise the url is loaded through BubbleImageView, and the end of a first load
 * is reported to the ImageLoadListener so the adapter can store the load status
 * (ImageMessage.loadStatus: 0 not loaded, 1 uploading, 2 uploaded, 3 loaded, 4 load failed).
 */
public class ImageRenderView extends BaseMsgRenderView {

    private BubbleImageView messageImage;
    private BtnImageListener btnImageListener;
    private ImageLoadListener imageLoadListener;

    public ImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ImageRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resource = isMine ? R.layout.mine_image_echat_item : R.layout.other_image_echat_item;
        ImageRenderView imageRenderView = (ImageRenderView) LayoutInflater.from(context).inflate(resource, viewGroup, false);
        imageRenderView.isMine = isMine;
        imageRenderView.parentView = viewGroup;
        return imageRenderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageImage = (BubbleImageView) findViewById(R.id.message_image);
    }

    /**
     * A tap on the picture: a failed send of mine asks to resend (onMsgFailure), a failed load is
     * retried here, anything else opens the picture (onMsgSuccess).
     */
    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int flag) {
        super.render(messageEntity, userEntity, ctx, loginUser, flag);
        final ImageMessage imageMessage = (ImageMessage) messageEntity;
        showImage(imageMessage);
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine && imageMessage.getStatus() == 2) {
                    if (btnImageListener != null) {
                        btnImageListener.onMsgFailure();
                    }
                } else if (imageMessage.getLoadStatus() == 4) {
                    imageMessage.setLoadStatus(0);
                    showImage(imageMessage);
                } else if (btnImageListener != null) {
                    btnImageListener.onMsgSuccess();
                }
            }
        });
    }

    private void showImage(final ImageMessage imageMessage) {
        String path = imageMessage.getPath();
        if (isMine && !TextUtils.isEmpty(path) && new File(path).isFile()) {
            messageImage.setImageLoaddingCallback(null);
            messageImage.setImageUrl("file://" + path);
            return;
        }
        String url = imageMessage.getUrl();
        int loadStatus = imageMessage.getLoadStatus();
        if (TextUtils.isEmpty(url) || loadStatus == 4) {
            messageImage.setImageLoaddingCallback(null);
            messageImage.setImageResource(R.drawable.tt_message_image_default);
            return;
        }
        if (loadStatus == 3) {
            // Already reported once; the picture now comes from the cache.
            messageImage.setImageLoaddingCallback(null);
        } else {
            messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    if (imageLoadListener != null) {
                        imageLoadListener.onLoadFailed();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageLoadListener != null) {
                        imageLoadListener.onLoadComplete(imageUri);
                    }
                }

                @Override
                public void onLoadingCanceled(String imageUri, View view) {
                }
            });
        }
        messageImage.setImageUrl(url);
    }

    public BubbleImageView getMessageImage() {
        return messageImage;
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    public interface BtnImageListener {
        /** Tap on a picture of mine whose send failed. */
        void onMsgFailure();

        /** Tap on a picture that is shown. */
        void onMsgSuccess();
    }

    public interface ImageLoadListener {
        /** saveUri: the file the picture was cached to. */
        void onLoadComplete(String saveUri);

        void onLoadFailed();
    }
}
