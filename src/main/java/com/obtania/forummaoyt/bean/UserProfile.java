/*
 * Serializable mutable record of one member's public profile: id, names, location, birth year,
 * icon and email. All fields are Strings and go through plain getters and setters with no parsing
 * or validation. Numeric-looking values such as uid and birthyear therefore stay as text, and
 * nulls pass through unchanged.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

public class UserProfile implements Serializable {

    private String uid;
    private String realname;
    private String gender;
    private String sightml;
    private String residecity;
    private String resideprovince;
    /**
     * Kept as a String, so no range or format check is applied and an empty or non-numeric value
     * is stored as is.
     */
    private String birthyear;
    private String member_icon;
    private String email;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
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

    public String getResidecity() {
        return residecity;
    }

    public void setResidecity(String residecity) {
        this.residecity = residecity;
    }

    public String getResideprovince() {
        return resideprovince;
    }

    public void setResideprovince(String resideprovince) {
        this.resideprovince = resideprovince;
    }

    public String getBirthyear() {
        return birthyear;
    }

    public void setBirthyear(String birthyear) {
        this.birthyear = birthyear;
    }

    public String getMember_icon() {
        return member_icon;
    }

    public void setMember_icon(String member_icon) {
        this.member_icon = member_icon;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
