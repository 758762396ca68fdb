package com.obtania.forummaoyt.meet.other;

import com.obtania.forummaoyt.R;

/**
 * Describe：检查更新的返回参数
 *
 *
 {
 "newVersionCode": 2,  // 发布版本号，为整数
 "newVersionString":"1.0.0", // 发布版本名
 "lastForceVersionCode": 2, //最后一个强制更新的版本号：服务端升版本要特别注意这个字段的值，决定着老版本支不支持更新升级
 "forceUpdate": false,  //是否强制更新，true 强更 false 可选更新
 "downloadUrl": "",
 "backupDownloadUrl": "", //备用下载地址
 "fileMD5":"", //下载文件 md5，非必要字段
 "upgradeSummary":"", //更新内容说明——英文
 "upgradeSummaryCN":"" //更新内容说明——中文
 }
 */
public class BaseCheckUpdateResponse {
    /**
     * -1 means unset. getCurrentVersion throws until a positive value is set, so isForceUpdate and
     * isNewVersion both need setCurrentVersion first.
     */
    private int currentVersion = -1; // 当前版本
    public String title = "检查更新"; // 更新提示里的标题
    public int icon = R.mipmap.ic_launcher; // 更新提示里的图标icon
    public int newVersionCode = 1; // 发布版本号，为整数
    private int lastForceVersionCode = 1; //最后一个强制更新的版本号：服务端升版本要特别注意这个字段的值，决定着老版本支不支持更新升级
    public String newVersionString = "1.0.0"; // 发布版本名
    private boolean forceUpdate = false;  //是否强制更新，true 强更 false 可选更新
    public String downloadUrl = ""; // 下载地址
    public String backupDownloadUrl = "https://download.example/download/meeting.apk"; //备用下载地址
    public String fileMD5 = ""; //下载文件 md5，非必要字段
    public String upgradeSummary = ""; //更新内容说明——英文
    public String upgradeSummaryCN = ""; //更新内容说明——中文
    public String ext = "";

    public void setCurrentVersion(int versionCode) {
        this.currentVersion = versionCode;
    }

    private int getCurrentVersion() {
        if (currentVersion <= 0) {
            throw new IllegalArgumentException("You must call setCurrentVersion(int).");
        }
        return currentVersion;
    }

    public boolean isForceUpdate() {
        // The update is forced if the server says so, or if the installed version is older than
        // the last forced one. Example: installed 5 and lastForceVersionCode 7 forces an update
        // even when forceUpdate is false.
        return forceUpdate || getCurrentVersion() < lastForceVersionCode;
    }

    /**
     * Strictly greater, so an equal version code is not new.
     */
    public boolean isNewVersion(){
        // 获得新版本号大于当前版本号
        return newVersionCode > getCurrentVersion();
    }
}
