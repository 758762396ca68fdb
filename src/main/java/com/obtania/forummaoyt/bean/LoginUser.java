package com.obtania.forummaoyt.bean;

/**
 * One remembered login, stored by SaveUserListUtil as Gson JSON in the "UserList" preferences. uid
 * picks the avatar shown in the account list.
 * <p>
 * Equality is by loginname only, so saving an account again (for example with a new or empty
 * password) replaces its old entry, and deleting works whatever password is stored.
 */
public class LoginUser {

    private String loginname;
    private String loginpassword;
    private String uid;

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getLoginpassword() {
        return loginpassword;
    }

    public void setLoginpassword(String loginpassword) {
        this.loginpassword = loginpassword;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LoginUser)) {
            return false;
        }
        LoginUser other = (LoginUser) o;
        return loginname == null ? other.loginname == null : loginname.equals(other.loginname);
    }

    @Override
    public int hashCode() {
        return loginname == null ? 0 : loginname.hashCode();
    }
}
