package com.bradanex.protobuf.DB.entity;

import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

/**
 * @desc 联系人（IM用户）
 * realName carries the account text the screens show when there is no nickname; buyers have it
 * with a "#buyer" suffix, which the screens strip. flag is the app id the user belongs to (10007
 * for the forum), the third part of the user's session key. userAddress holds the country.
 * Text fields the server leaves empty may hold the literal "NULL", which the screens check for.
 */
public class UserEntity extends PeerEntity {

    private String realName;
    private String email;
    private String phone;
    /** 1 male, 2 female, anything else unknown. */
    private int gender;
    /** Text date, e.g. "1990-01-31". */
    private String birthday;
    /** Country of the user. */
    private String userAddress;
    /**
     * 0 offline, 1 online, 2 away. Boxed because screens call intValue() on it; it starts at 0
     * (offline) and is never null unless set so, since screens unbox it without a check.
     */
    private Integer onlineStatus = 0;
    /** App id of the user, e.g. 10007; 0 when unknown (same non-null rule as onlineStatus). */
    private Integer flag = 0;

    public UserEntity() {
    }

    public UserEntity(int peerId, String mainName, String realName, String avatar, int flag) {
        this.peerId = peerId;
        this.mainName = mainName;
        this.realName = realName;
        this.avatar = avatar;
        this.flag = flag;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * "1_<peerId>_<flag>", e.g. "1_42_10007"; a null flag counts as app id 0.
     */
    public String getSessionKey() {
        return EntityChangeEngine.getSessionKey(peerId, getType(), flag == null ? 0 : flag);
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public Integer getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(Integer onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "UserEntity{peerId=" + peerId + ", mainName=" + mainName + ", realName=" + realName
                + ", flag=" + flag + ", onlineStatus=" + onlineStatus + "}";
    }
}
