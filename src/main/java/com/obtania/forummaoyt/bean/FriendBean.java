/*
 * Holds one search hit as mutable strings, all null until set. Nothing ties flag to the other
 * fields, so a reader should branch on flag first and read the other fields according to that
 * kind.
 */
package com.obtania.forummaoyt.bean;

/**
 * One search result row: a friend (flag "FRIEND"), a member ("MEMBER") or a group ("QUNZU").
 * For groups, username holds the group name and fid the group id.
 */
public class FriendBean {

    /**
     * Compare flag with equals against the kind literals; == on strings compares references and
     * would miss values built at runtime.
     */
    private String flag;
    private String fuid;
    private String fid;
    private String realname;
    private String username;
    private String signhtml;
    private String membericon;
    private String membernum;
    /**
     * gname has only a setter here, so its value is stored but not read back through this class.
     */
    private String gname;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSignhtml() {
        return signhtml;
    }

    public void setSignhtml(String signhtml) {
        this.signhtml = signhtml;
    }

    public String getMembericon() {
        return membericon;
    }

    public void setMembericon(String membericon) {
        this.membericon = membericon;
    }

    public String getMembernum() {
        return membernum;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }
}
