/*
 * Renders one rich-text bubble. inflater picks the mine or other layout and records the side and
 * list parent for the base class, and onFinishInflate binds the child views, so render may only
 * run after inflation. render parses the content once and shows exactly one of three panes: file
 * card, product card or plain text. The getters hand the card views to the adapter, which wires
 * their taps.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rich-text bubble (display type 8). The content is JSON {"subType":n,"content":{...}}:
 * subType 4 a file card ({"name","size","url","filetype"}), subType 2 a product card
 * ({"url"} plus an optional "name" and picture "pic"). Other content shows as text. Taps on the
 * cards and the download label's text are set by the adapter.
 */
public class RichTextMsgView extends BaseMsgRenderView {

    private LinearLayout fileLayout;
    private TextView fileName;
    private TextView fileSize;
    private TextView filedownload;
    private LinearLayout productLayout;
    private ImageView productImage;
    private TextView productName;
    private TextView messageContent;

    public RichTextMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RichTextMsgView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resource = isMine ? R.layout.mine_rich_echat_item : R.layout.other_rich_echat_item;
        RichTextMsgView richTextMsgView = (RichTextMsgView) LayoutInflater.from(context).inflate(resource, viewGroup, false);
        richTextMsgView.isMine = isMine;
        richTextMsgView.parentView = viewGroup;
        return richTextMsgView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fileLayout = (LinearLayout) findViewById(R.id.file_layout);
        fileName = (TextView) findViewById(R.id.file_name);
        fileSize = (TextView) findViewById(R.id.file_size);
        filedownload = (TextView) findViewById(R.id.file_download);
        productLayout = (LinearLayout) findViewById(R.id.product_layout);
        productImage = (ImageView) findViewById(R.id.product_image);
        productName = (TextView) findViewById(R.id.product_name);
        messageContent = (TextView) findViewById(R.id.message_content);
    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity userEntity, Context ctx, UserEntity loginUser, int flag) {
        super.render(messageEntity, userEntity, ctx, loginUser, flag);
        String content = messageEntity.getContent();
        // subType starts at 0, so content that is not JSON, or has no usable subType, falls
        // through to the text branch.
        int subType = 0;
        JSONObject card = null;
        // optInt gives 0 for a missing "subType", and optJSONObject gives null when "content" is
        // missing or is not an object; only malformed JSON or null content reaches the catch.
        try {
            JSONObject json = new JSONObject(content);
            subType = json.optInt("subType");
            card = json.optJSONObject("content");
        } catch (JSONException | NullPointerException e) {
            // not JSON: shown as text below
        }
        // Without a card object both card branches would dereference null. Forcing 0 sends, for
        // example, {"subType":4} with no "content" to the text branch, which shows the raw JSON.
        if (card == null) {
            subType = 0;
        }
        // Rows are recycled, so all three visibilities are set on every render. Subtype 4 shows
        // the file pane, subtype 2 the product pane, and any other value the text pane.
        fileLayout.setVisibility(subType == 4 ? View.VISIBLE : View.GONE);
        productLayout.setVisibility(subType == 2 ? View.VISIBLE : View.GONE);
        messageContent.setVisibility(subType == 4 || subType == 2 ? View.GONE : View.VISIBLE);
        switch (subType) {
            case 4:
                fileName.setText(card.optString("name"));
                // The default -1 marks a missing or non-numeric size. Such a size leaves the label
                // empty rather than showing zero bytes; a real size is turned into a readable unit
                // string.
                long size = card.optLong("size", -1);
                fileSize.setText(size >= 0 ? Formatter.formatFileSize(ctx, size) : "");
                break;
            case 2:
                String name = card.optString("name");
                // With no "name", the product url is shown as the title.
                productName.setText(TextUtils.isEmpty(name) ? card.optString("url") : name);
                String pic = card.optString("pic");
                if (TextUtils.isEmpty(pic)) {
                    // The recycled ImageView may still be the target of a load for an earlier row;
                    // clearing it keeps that picture from landing here after the placeholder is
                    // set.
                    Glide.clear(productImage);
                    productImage.setImageResource(R.drawable.imageloadicon);
                } else {
                    // The placeholder shows until Glide delivers the picture, or if the load
                    // fails.
                    Glide.with(ctx).load(pic).placeholder(R.drawable.imageloadicon).into(productImage);
                }
                break;
            default:
                // Null content becomes an empty string, so a recycled bubble never keeps the text
                // of an earlier message.
                messageContent.setText(content == null ? "" : content);
                break;
        }
    }

    /**
     * The adapter uses this label to set the download state text and the action on it.
     */
    public TextView getFiledownload() {
        return filedownload;
    }

    public LinearLayout getProductLayout() {
        return productLayout;
    }

    public LinearLayout getFileLayout() {
        return fileLayout;
    }
}
