/*
 * Empty class with no fields or methods; it adds no behaviour.
 */
package com.obtania.forummaoyt.receiver;

public class YuntxNotifyReceiver {
}
