/*
 * Declares an empty ParentActivity subclass that adds no behaviour of its own.
 */
package com.obtania.forummaoyt.ui.activity;

public class MaoytConversationActivity extends ParentActivity {
}
