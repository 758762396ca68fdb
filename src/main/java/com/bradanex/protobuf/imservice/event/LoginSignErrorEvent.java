/*
 * Holds one public, mutable message string that starts as "AppSignError" on construction.
 */
package com.bradanex.protobuf.imservice.event;

public class LoginSignErrorEvent {
    public String msg="AppSignError";
}
