/*
 * Serializable mutable holder for a signed-in account's identity, cookie and profile fields. Every
 * field has a plain getter and setter with no checks, so any value, null included, is stored and
 * returned as given. The int and boolean fields start at 0 and false until set.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * Every field is a String, int or boolean, so an instance can go through Java serialization as it
 * stands.
 */
public class User implements Serializable {

    private String ec_auth3;
    private String ec_username;
    private String ec_uid;
    private String ec_realname;
    private String alias;
    /**
     * Holds 0 until setVerifystatus is called; the class itself gives no meaning to any particular
     * value.
     */
    private int verifystatus;
    private String uc_cookie;
    private String email;
    private String gender;
    private String sightml;
    private String photourl;
    /**
     * Starts as false. It is read through getisloinged and written through setIsloinged, whose
     * names differ in case, so callers must use those exact method names.
     */
    private boolean isloinged;

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    /**
     * Getter name does not follow the usual isX/getX pattern, so tools that find properties by
     * naming convention will not match it.
     */
    public boolean getisloinged() {
        return isloinged;
    }

    public void setIsloinged(boolean isloinged) {
        this.isloinged = isloinged;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSightml() {
        return sightml;
    }

    public void setSightml(String sightml) {
        this.sightml = sightml;
    }

    public String getEc_auth3() {
        return ec_auth3;
    }

    public void setEc_auth3(String ec_auth3) {
        this.ec_auth3 = ec_auth3;
    }

    public String getEc_username() {
        return ec_username;
    }

    public void setEc_username(String ec_username) {
        this.ec_username = ec_username;
    }

    public String getEc_uid() {
        return ec_uid;
    }

    public void setEc_uid(String ec_uid) {
        this.ec_uid = ec_uid;
    }

    public String getEc_realname() {
        return ec_realname;
    }

    public void setEc_realname(String ec_realname) {
        this.ec_realname = ec_realname;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getVerifystatus() {
        return verifystatus;
    }

    public void setVerifystatus(int verifystatus) {
        this.verifystatus = verifystatus;
    }

    public String getUc_cookie() {
        return uc_cookie;
    }

    public void setUc_cookie(String uc_cookie) {
        this.uc_cookie = uc_cookie;
    }
}
