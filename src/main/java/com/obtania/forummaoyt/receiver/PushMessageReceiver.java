/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package com.obtania.forummaoyt.receiver;

public class PushMessageReceiver {
}
