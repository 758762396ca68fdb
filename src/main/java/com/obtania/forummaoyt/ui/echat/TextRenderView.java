package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.Emoparser;

import java.util.HashMap;
import java.util.Map;

/**
 * Text bubble. Emoji phrases of the input panel ("[name]", see Emoparser) are drawn as their
 * pictures; any other bracketed text stays as typed.
 */
public class TextRenderView extends BaseMsgRenderView {

    private TextView messageContent;

    public TextRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Built detached (attach false); the list adds it.
     */
    public static TextRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resource = isMine ? R.layout.mine_text_echat_item : R.layout.other_text_echat_item;
        TextRenderView textRenderView = (TextRenderView) LayoutInflater.from(context).inflate(resource, viewGroup, false);
        textRenderView.isMine = isMine;
        textRenderView.parentView = viewGroup;
        return textRenderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = (TextView) findViewById(R.id.message_content);
    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int flag) {
        super.render(messageEntity, userEntity, ctx, loginUser, flag);
        String content = messageEntity.getContent();
        messageContent.setText(emoText(ctx, content == null ? "" : content, messageContent.getLineHeight()));
    }

    public TextView getMessageContent() {
        return messageContent;
    }

    /**
     * Replaces each known emoji phrase by its picture, sized to the text line. E.g. "hi[微笑]" shows
     * "hi" and the smile picture; "[abc]" is no phrase and stays text.
     */
    static CharSequence emoText(Context ctx, String content, int size) {
        if (content.indexOf('[') < 0) {
            return content;
        }
        Map<String, Integer> phraseIds = new HashMap<>();
        for (Map.Entry<Integer, String> entry : Emoparser.getInstance(ctx).getMaoytIdPhraseMap().entrySet()) {
            phraseIds.put(entry.getValue(), entry.getKey());
        }
        SpannableString spannable = new SpannableString(content);
        int start = content.indexOf('[');
        while (start >= 0) {
            int end = content.indexOf(']', start);
            if (end < 0) {
                break;
            }
            // "[[微笑]" : the phrase starts at the last '[' before the ']'
            int innerStart = content.lastIndexOf('[', end);
            Integer resId = phraseIds.get(content.substring(innerStart, end + 1));
            if (resId != null) {
                Drawable drawable = ContextCompat.getDrawable(ctx, resId);
                if (drawable != null) {
                    int side = size > 0 ? size : drawable.getIntrinsicHeight();
                    drawable.setBounds(0, 0, side, side);
                    spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), innerStart, end + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            start = content.indexOf('[', end + 1);
        }
        return spannable;
    }
}
