/*
 * Empty receiver for Xiaomi push messages, inheriting all behaviour from PushMessageReceiver.
 */
package com.obtania.forummaoyt.receiver;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaoMiReceiver extends PushMessageReceiver {
}
