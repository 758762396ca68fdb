/*
 * Keeps one process-wide cache of users keyed by peer id, filled from the database at login and
 * from server answers afterwards, and posts a UserInfoEvent after each fill. Detail requests go
 * through reqDetailUsers, which stores each request's seqnum with its app id. onRepDetailUsers
 * removes that entry to choose which update event to post. storeUsers is the shared write path: it
 * merges answers into the cache, keeps any cached database id and writes the batch to the
 * database. reset clears the cache and the pending requests and marks the data not ready until the
 * next onLoginOk.
 */
package com.bradanex.protobuf.imservice.manager;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * @desc 联系人：用户详情的缓存、数据库与网络请求
 * Users are loaded from the database at login (then isUserDataReady() is true) and updated from
 * IMUsersInfoRsp (sid 2 cid 517, asked with IMUsersInfoReq cid 516), the friend list (cid 545) and
 * friend changes (cid 543). reqGetDetaillUsers asks the forum users and posts USER_INFO_UPDATE,
 * getFbDetaillUsers asks the website users (app 10007) and posts FB_USER_INFO_UPDATE.
 */
public class IMContactManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMContactManager.class);

    /**
     * Created eagerly; every caller shares this one instance through instance().
     */
    private static IMContactManager inst = new IMContactManager();

    public static IMContactManager instance() {
        return inst;
    }

    private static final int SID_BUDDY = 2;
    private static final int CID_BUDDY_LIST_REQ_USER_INFO = 516;

    /**
     * A later store for the same peer id replaces the earlier entry.
     */
    private final Map<Integer, UserEntity> userMap = new ConcurrentHashMap<>();
    /** seqnum of a user-info request -> the app id it asked for. */
    private final Map<Integer, Integer> detailRequests = new ConcurrentHashMap<>();
    /**
     * Volatile, so a value set in onLoginOk or reset is seen by findContact on other threads.
     */
    private volatile boolean userDataReady = false;

    private IMContactManager() {
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        // Once this is false, findContact falls back to the database again on a cache miss until
        // the next login load.
        userDataReady = false;
        userMap.clear();
        detailRequests.clear();
    }

    /**
     * After a login: the stored users become the cache.
     */
    public void onLoginOk() {
        // Stored users go in first and the login user last, so the login user's entry wins for its
        // own id.
        List<UserEntity> users = DBInterface.instance().loadAllUsers();
        for (UserEntity user : users) {
            userMap.put(user.getPeerId(), user);
        }
        UserEntity loginInfo = IMLoginManager.instance().getLoginInfo();
        if (loginInfo != null) {
            userMap.put(loginInfo.getPeerId(), loginInfo);
        }
        userDataReady = true;
        logger.i("contact#%d users loaded", userMap.size());
        UserInfoEvent event = new UserInfoEvent();
        event.event = UserInfoEvent.Event.USER_INFO_OK;
        EventBus.getDefault().post(event);
    }

    public boolean isUserDataReady() {
        return userDataReady;
    }

    /**
     * The user with this id from the cache (before the users are loaded: from the database);
     * null when unknown.
     */
    public UserEntity findContact(int buddyId) {
        // Ids of 0 or below are never looked up.
        if (buddyId <= 0) {
            return null;
        }
        UserEntity user = userMap.get(buddyId);
        // After the users are loaded, a cache miss returns null without a database read; before
        // that, a database hit is put into the cache.
        if (user == null && !userDataReady) {
            user = DBInterface.instance().getByUserPeerid(buddyId);
            if (user != null) {
                userMap.put(buddyId, user);
            }
        }
        return user;
    }

    public void reqGetDetaillUsers(List<Integer> userIds) {
        // App id 0 marks a forum request; onRepDetailUsers turns its answer into USER_INFO_UPDATE.
        reqDetailUsers(userIds, 0);
    }

    public void getFbDetaillUsers(List<Integer> userIds) {
        reqDetailUsers(userIds, IMSessionManager.APP_ID_FB);
    }

    private void reqDetailUsers(List<Integer> userIds, int appId) {
        // A null or empty list sends nothing and leaves no pending entry.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        IMBuddy.IMUsersInfoReq req = IMBuddy.IMUsersInfoReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .addAllUserIdList(new ArrayList<>(userIds))
                .setAppId(appId)
                .build();
        int seq = IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_USER_INFO);
        // A non-positive seqnum is not stored, so any answer for it finds no entry and posts
        // USER_INFO_UPDATE.
        if (seq > 0) {
            detailRequests.put(seq, appId);
        }
    }

    public void onRepDetailUsers(IMBuddy.IMUsersInfoRsp imUsersInfoRsp, int seqNo) {
        // Removing the entry both reads the app id and drops it, so the map does not keep answered
        // requests; an unknown seqnum gives null.
        Integer appId = detailRequests.remove(seqNo);
        List<UserEntity> users = storeUsers(imUsersInfoRsp.getUserInfoListList());
        logger.i("contact#%d user details", users.size());
        UserInfoEvent event = new UserInfoEvent();
        // Only an entry equal to APP_ID_FB gives FB_USER_INFO_UPDATE; null, 0 or any other app id
        // gives USER_INFO_UPDATE.
        event.event = appId != null && appId == IMSessionManager.APP_ID_FB
                ? UserInfoEvent.Event.FB_USER_INFO_UPDATE : UserInfoEvent.Event.USER_INFO_UPDATE;
        EventBus.getDefault().post(event);
    }

    public void onRepAllFriends(IMBuddy.IMGetFriendListRsp imFriendListRsp) {
        List<UserEntity> users = storeUsers(imFriendListRsp.getFriendListList());
        logger.i("contact#%d friends", users.size());
        UserInfoEvent event = new UserInfoEvent();
        event.event = UserInfoEvent.Event.USER_INFO_UPDATE;
        EventBus.getDefault().post(event);
    }

    /**
     * Departments are not kept by this client.
     */
    public void onRepDepartment(IMBuddy.IMDepartmentRsp imDepartmentRsp) {
        logger.d("contact#department answer ignored");
    }

    /**
     * Friends were added or removed: their details are asked again.
     */
    public void friendChangeNotify(IMBuddy.IMFriendChangeNotify imFriendChangeNotify) {
        // Goes out with app id 0, so its answer posts USER_INFO_UPDATE.
        reqGetDetaillUsers(imFriendChangeNotify.getFriendIdListList());
    }

    /**
     * The forum handles friend requests over HTTP; the IM notice is only logged.
     */
    public void addFriendNotify(IMBuddy.IMAddFriendVerifyNotify imAddFriendVerifyNotify) {
        logger.i("contact#add friend verify notify");
    }

    private List<UserEntity> storeUsers(List<IMBaseDefine.UserInfo> infoList) {
        List<UserEntity> users = new ArrayList<>();
        for (IMBaseDefine.UserInfo info : infoList) {
            // Entries with id 0 or below are skipped, and are neither cached nor written.
            if (info.getUserId() <= 0) {
                continue;
            }
            UserEntity user = buildUserEntity(info);
            UserEntity old = userMap.get(user.getPeerId());
            // The new entity takes the cached user's database id when there is one; a user new to
            // the cache keeps the id the constructor gave it.
            if (old != null && old.getId() != null) {
                user.setId(old.getId());
            }
            userMap.put(user.getPeerId(), user);
            users.add(user);
        }
        // All kept users are written in one call after the loop, even when the list is empty.
        DBInterface.instance().batchInsertOrUpdateUser(users);
        return users;
    }

    /**
     * A user from its protobuf form.
     */
    public static UserEntity buildUserEntity(IMBaseDefine.UserInfo info) {
        // The first name is the nick name, or the real name when the nick name is empty; the
        // second is the real name, or the user name when that is empty. For example, nick "", real
        // "R", user "U" gives "R" and "R", while nick "N", real "", user "U" gives "N" and "U".
        String nickName = info.getNickName();
        String realName = info.getRealName();
        UserEntity user = new UserEntity(info.getUserId(),
                TextUtils.isEmpty(nickName) ? realName : nickName,
                TextUtils.isEmpty(realName) ? info.getUserName() : realName,
                info.getAvatarUrl(), info.getAppId());
        user.setEmail(info.getEmail());
        user.setPhone(info.getPhone());
        user.setGender(info.getGender());
        user.setBirthday(info.getBirthday());
        user.setUserAddress(info.getCountry());
        user.setOnlineStatus(info.getStatus());
        // A created or updated time of 0 or below is replaced by the current time in seconds, so
        // both stored times are positive.
        int now = (int) (System.currentTimeMillis() / 1000);
        user.setCreated(info.getCreated() > 0 ? info.getCreated() : now);
        user.setUpdated(info.getUpdated() > 0 ? info.getUpdated() : now);
        return user;
    }
}
