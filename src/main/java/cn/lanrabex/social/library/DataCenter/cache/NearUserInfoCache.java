/*
 * Keeps the nearby-user list in memory, backed by NearDatabaseHelper rows and a SharedPreferences
 * file that holds the paging state (finish flag and begin offset). The constructor restores saved
 * users and paging state. appendUserInfoList adds pages and can also persist them. Update, like
 * and clear methods change memory, the database, or both. A parallel userIds list mirrors the
 * users list by position, and updateUserInfo2 and updateLikeCount rely on indexOf over ids giving
 * the matching index into the users list.
 */
package cn.lanrabex.social.library.DataCenter.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.database.NearDatabaseHelper;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoList;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的人缓存
 * 
 */
public class NearUserInfoCache {

    private static NearUserInfoCache instance;
    private UserInfoList userInfoList;
    private Context context;
    /**
     * Entry i holds the user id of entry i in userInfoList's users, so lookups by id resolve to
     * list positions.
     */
    private List<Long> userIds;
    private SharedPreferences preferences;

    private NearUserInfoCache(Context context) {
        this.context = context;
        // Paging state lives in its own private preferences file, apart from the user rows in the
        // database.
        preferences = context.getSharedPreferences(Constants.keyNearData, Context.MODE_PRIVATE);
        List<UserInfo> list = NearDatabaseHelper.getHelper(this.context).queryUserInfos();
        // With nothing saved yet, the list counts as finished and begins at offset 0.
        boolean isFinish = preferences.getBoolean(Constants.keyNearIsFinish, true);
        int begin = preferences.getInt(Constants.keyNearBegin, 0);
        userInfoList = new UserInfoList();
        userInfoList.setUsers(list);
        userInfoList.setFinish(isFinish);
        userInfoList.setBegin(begin);

        // Ids are built from the same loaded list so their positions line up with the users.
        userIds = new ArrayList<Long>();
        if (list != null && list.size() > 0) {
            for (UserInfo temp : list) {
                userIds.add(temp.getUserId());
            }
        }
    }

    public static NearUserInfoCache getInstance(Context context) {
        if (instance == null) {
            instance = new NearUserInfoCache(context);
        }
        return instance;
    }

    public UserInfoList getUserInfoList() {
        return userInfoList;
    }

    public int getUserCount() {
        // Returns 0 when either the list holder or its users list is absent.
        if (userInfoList != null && userInfoList.getUsers() != null) {
            return userInfoList.getUsers().size();
        }
        return 0;
    }

    /**
     * The incoming page's begin and finish values always replace the in-memory paging state. When
     * isUserLocalCache is true, they are also written to preferences and each user is inserted
     * into the database, so a later constructor run restores them; otherwise the page lives only
     * in memory. Users are appended without checking userIds, so an id already present is added
     * again, and indexOf later finds only its first copy.
     */
    public void appendUserInfoList(UserInfoList userInfoList, boolean isUserLocalCache) {
        if (userInfoList != null) {
            if (isUserLocalCache) {
                // Two separate edits, each applied asynchronously by apply.
                preferences.edit().putBoolean(Constants.keyNearIsFinish, userInfoList.isFinish()).apply();
                preferences.edit().putInt(Constants.keyNearBegin, userInfoList.getBegin()).apply();
            }
            this.userInfoList.setBegin(userInfoList.getBegin());
            this.userInfoList.setFinish(userInfoList.isFinish());
            if (userInfoList.getUsers() != null) {
                for (UserInfo temp : userInfoList.getUsers()) {
                    if (this.userInfoList != null && this.userInfoList.getUsers() != null) {
                        this.userInfoList.getUsers().add(temp);
                    }
                    if (userIds != null) {
                        userIds.add(temp.getUserId());
                    }
                    if (isUserLocalCache) {
                        NearDatabaseHelper.getHelper(context).insertUserInfo(temp);
                    }
                }
            }
        }
    }

    public UserInfo getUserInfoAt(int position) {
        // The position is not checked, so an index outside the list makes List.get throw.
        UserInfo temp = userInfoList.getUsers().get(position);
        if (temp != null) {
            return temp;
        }
        return null;
    }

    /**
     * 更新缓存中的附近用户信息，没有视频卡片时将其移除
     * 
     * @param userInfo
     */
    public void updateUserInfo2(UserInfo userInfo) {
        // The id's position in userIds is used as the index into the users list; ids not in the
        // cache are ignored.
        if (userIds.contains(userInfo.getUserId())) {
            int position = userIds.indexOf(userInfo.getUserId());
            // With no video card, the user is removed from the database, the users list and
            // userIds at the same position, which keeps the two lists aligned.
            if (userInfo.getVideoCard() == null) {
                NearDatabaseHelper.getHelper(context).deleteUserInfo(userInfoList.getUsers().get(position));
                userInfoList.getUsers().remove(position);
                userIds.remove(position);
            }
            else if (NearDatabaseHelper.getHelper(context).isExists(userInfo.getUserId())) {

                // A stored row is reloaded and overwritten field by field from the incoming user,
                // then written back and put into the list at the same position. Fields not copied
                // here keep their stored values.
                UserInfo temp = NearDatabaseHelper.getHelper(context).queryUserInfoByUserId(userInfo.getUserId());
                temp.setUserRelationType(userInfo.getUserRelationType());
                temp.setLocalSaveTime(userInfo.getLocalSaveTime());
                temp.setHostUserId(userInfo.getHostUserId());
                temp.setAge(userInfo.getAge());
                temp.setBirthday(userInfo.getBirthday());
                temp.setConstellation(userInfo.getConstellation());
                temp.setHeadUrl(userInfo.getHeadUrl());
                temp.setLikeTotalNum(userInfo.getLikeTotalNum());
                temp.setLocationDistance(userInfo.getLocationDistance());
                temp.setNickName(userInfo.getNickName());
                temp.setSex(userInfo.getSex());
                temp.setUserDescript(userInfo.getUserDescript());
                temp.setUserType(userInfo.getUserType());
                temp.setLocationTime(userInfo.getLocationTime());
                temp.setVideoCard(userInfo.getVideoCard());
                temp.setHasLike(userInfo.isHasLike());

                NearDatabaseHelper.getHelper(context).updateUserInfo(temp);
                userInfoList.getUsers().remove(position);
                userInfoList.getUsers().add(position, temp);
            }
            else if (userInfoList != null && userInfoList.getUsers() != null) {
                userInfoList.getUsers().remove(position);
                userInfoList.getUsers().add(position, userInfo);
            }
        }
    }

    /**
     * 设置主页中的点赞次数
     * 
     * @param likeUserId
     * @param totalLikeNum
     */
    public void updateLikeCount(long likeUserId, int totalLikeNum) {
        if (userIds.contains(likeUserId)) {
            // The cached user is changed in place and marked as liked; the database is updated
            // only when a row already exists for that id.
            int position = userIds.indexOf(likeUserId);
            UserInfo userInfo = userInfoList.getUsers().get(position);
            userInfo.setLikeTotalNum(totalLikeNum);
            userInfo.setHasLike(true);
            if (NearDatabaseHelper.getHelper(context).isExists(likeUserId)) {
                NearDatabaseHelper.getHelper(context).updateUserInfo(userInfo);
            }
        }

    }

    /**
     * 清除缓存附近用户
     */
    public void clearUserList() {
        // Deletes stored rows as well as memory, but the paging state in preferences is left as it
        // is.
        NearDatabaseHelper.getHelper(context).cleanUserList();
        if (userInfoList != null && userInfoList.getUsers() != null) {
            userInfoList.getUsers().clear();
        }
        if (userIds != null) {
            userIds.clear();
        }
    }

    /**
     * 清除内存中的附近用户
     */
    public void clearCachedUserList() {
        // Memory only: database rows stay in place.
        if (userInfoList != null && userInfoList.getUsers() != null) {
            userInfoList.getUsers().clear();
        }
        if (userIds != null) {
            userIds.clear();
        }
    }

}
