/*
 * Keeps a most-recent-first list of LoginUser entries as one JSON string under KEY_USER_LIST_DATA
 * in the private "UserList" preferences file. Saving reorders the caller's list in place and
 * rewrites the whole JSON. Reading and deleting parse the string back with Gson. One lazily
 * created instance is shared through getInstance.
 */
package com.obtania.forummaoyt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtania.forummaoyt.bean.LoginUser;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 本地保存`LoginUser`列表:有单例模式
 */

public class SaveUserListUtil {
    //单例模式
    private static SaveUserListUtil instance;

    private SaveUserListUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SaveUserListUtil getInstance() {
        if (instance == null) instance = new SaveUserListUtil();
        return instance;
    }

    /**
     * 保存用户List
     */
    public void saveUserList(Context ctx, ArrayList<LoginUser> userList, LoginUser saveUser) {
        // The passed list is modified in place, so the caller sees the new order too. Membership
        // is decided by LoginUser.equals.
        if (userList.size() == 0) {
            //第一次登录，直接add
            userList.add(saveUser);
        } else {
            //之前登录过：1.没注册过直接add 2.之前注册过，删除以前的，然后add到前面去
            if (!userList.contains(saveUser)) {
                userList.add(0, saveUser);
            } else {
                //删除以前的
                for (int i = 0; i < userList.size(); i++) {
                    // Worked example: saving B into [A, B, C] removes B at index 1 and inserts it
                    // at 0, giving [B, A, C]. The loop then goes on to check only C.
                    if (userList.get(i).equals(saveUser)) {
                        userList.remove(i);
                        userList.add(0, saveUser);
                    }
                }
            }
        }
        //保存信息
        SharedPreferences settings = ctx.getSharedPreferences("UserList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //@1 saveList转Json
        Gson gson = new Gson();
        String strJson = gson.toJson(userList);
        //@2 保存到本地
        editor.putString("KEY_USER_LIST_DATA", strJson);
        // apply writes in the background and reports no result.
        editor.apply();
    }

    /**
     * 获得LoginUser List
     */
    public ArrayList<LoginUser> getUserList(Context ctx) {
        ArrayList<LoginUser> loginUserList = new ArrayList<>();
        SharedPreferences settings = ctx.getSharedPreferences("UserList", Context.MODE_PRIVATE);
        String userListStr = settings.getString("KEY_USER_LIST_DATA", "");
        // When nothing has been stored yet, the new empty list created above is returned.
        if (!TextUtils.isEmpty(userListStr)) {
            Gson gson = new Gson();
            loginUserList = gson.fromJson(userListStr,
                    new TypeToken<List<LoginUser>>() {
                    }.getType());
        }
        return loginUserList;
    }

    public void delLoginUser( LoginUser loginUser,Context ctx) {

        ArrayList<LoginUser> loginUserList = new ArrayList<>();

        SharedPreferences settings = ctx.getSharedPreferences("UserList", Context.MODE_PRIVATE);
        String userListStr = settings.getString("KEY_USER_LIST_DATA", "");
        if (!TextUtils.isEmpty(userListStr)) {
            Gson gson = new Gson();
            loginUserList = gson.fromJson(userListStr,
                    new TypeToken<List<LoginUser>>() {
                    }.getType());
            // Removal uses LoginUser.equals and drops the first match only. When no list is
            // stored, nothing is written.
            loginUserList.remove(loginUser);
            String strJson = gson.toJson(loginUserList);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("KEY_USER_LIST_DATA", strJson);
            editor.apply();
        }

    }


}
