package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;

import com.obtania.forummaoyt.ecerim.adapter.EchatAdapter;

/**
 * Message list of the seller's inquiry chat (MaoytConversationActivity2, app id 10007). It is the
 * IM chat adapter (EchatAdapter: time titles, text, emoji, picture, voice, video, file/product and
 * system rows, the long-press menu, addItem / loadHistoryList / updateItemState ...) without a
 * fixed peer: the screen learns its peer only after the adapter is built, so each received bubble
 * shows its own sender (looked up by the sender id), which suits a buyer who writes from the web.
 * MessageAdapter.MessageTimeComparator is EchatAdapter's, inherited.
 */
public class MessageAdapter extends EchatAdapter {

    /** App id of the seller's online marketing chat. */
    private static final int MAOYT_APP_ID = 10007;

    public MessageAdapter(boolean isGroup, Context context) {
        // peer id 0: no fixed peer, see the class comment
        super(isGroup, context, 0, MAOYT_APP_ID);
    }
}
