/*
 * Holds two static string-to-string maps that the whole app shares.
 */
package com.obtania.forummaoyt.util;

import java.util.HashMap;

public class Constants {
    public static HashMap<String, String> Group_Name_Cache = new HashMap<>();
    public static HashMap<String, String> Group_Name_Cache_Id = new HashMap<>();
}
