package com.obtania.forummaoyt.ui.echat;

/**
 * The row kinds of the chat list, one per bubble layout. The chat adapters use ordinal() as the
 * ListView item view type and values().length as the type count, so every constant must keep a
 * matching branch in the adapter's getView. MINE is a message sent by the login user, OTHER one
 * received. TETX is the historical spelling of the mine text row.
 */
public enum RenderType {
    MESSAGE_TYPE_INVALID,
    MESSAGE_TYPE_TIME_TITLE,
    MESSAGE_TYPE_SYS_TITLE,
    MESSAGE_TYPE_MINE_TETX,
    MESSAGE_TYPE_OTHER_TEXT,
    MESSAGE_TYPE_MINE_IMAGE,
    MESSAGE_TYPE_OTHER_IMAGE,
    MESSAGE_TYPE_MINE_AUDIO,
    MESSAGE_TYPE_OTHER_AUDIO,
    // a text made of one animated emoji phrase
    MESSAGE_TYPE_MINE_GIF,
    MESSAGE_TYPE_OTHER_GIF,
    // a picture whose url is a GIF
    MESSAGE_TYPE_MINE_GIF_IMAGE,
    MESSAGE_TYPE_OTHER_GIF_IMAGE,
    MESSAGE_TYPE_MINE_REDPACKAGE,
    MESSAGE_TYPE_OTHER_REDPACKAGE,
    MESSAGE_TYPE_MINE_VIDEO,
    MESSAGE_TYPE_OTHER_VIDEO,
    // file or product card
    MESSAGE_TYPE_MINE_RICH,
    MESSAGE_TYPE_OTHER_RICH
}
