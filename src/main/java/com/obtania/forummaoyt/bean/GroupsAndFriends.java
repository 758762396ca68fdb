package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * One row of the friend, group member and forum group lists, built by hand from the JSON. A person
 * has fuid; a forum group has fid, membernum and in (1 once joined). type "1" marks a person picked
 * from a group chat rather than from the friend list. Serializable because selections travel as
 * Intent extras and the recommended list is cached in ACache.
 * <p>
 * Equality is by fuid, or by fid when fuid is unset: selections come back from other screens as
 * deserialized copies, and contains/remove on the selection lists must still find the same person.
 */
public class GroupsAndFriends implements Serializable {

    private String fid;
    private String fuid;
    private String name;
    private String icon;
    private String membernum;
    private String present;
    private String sightml;
    private String note;
    private String type;
    private int in;
    private String level;
    private String groupname;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMembernum() {
        return membernum;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getSightml() {
        return sightml;
    }

    public void setSightml(String sightml) {
        this.sightml = sightml;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIn() {
        return in;
    }

    public void setIn(int in) {
        this.in = in;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupsAndFriends)) {
            return false;
        }
        GroupsAndFriends other = (GroupsAndFriends) o;
        if (fuid != null || other.fuid != null) {
            return fuid != null && fuid.equals(other.fuid);
        }
        return fid != null && fid.equals(other.fid);
    }

    @Override
    public int hashCode() {
        if (fuid != null) {
            return fuid.hashCode();
        }
        return fid != null ? fid.hashCode() : 0;
    }
}
