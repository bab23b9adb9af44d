/*
 * Holds the download, settings file and local push message file version strings that
 * DownloadFileVersionTask fills from the server and DownloadFileTask compares with the saved ones;
 * each starts empty, and both tasks test for an empty download version.
 */
package com.renralia.joshige.mirror.task;

public class DownloadFileVersion {

    private String downloadVersion = "";

    private String settingVersion = "";

    private String localPushMessageVersion = "";

    public String getDownloadVersion() {
        return this.downloadVersion;
    }

    public void setDownloadVersion(String downloadVersion) {
        this.downloadVersion = downloadVersion;
    }

    public String getSettingVersion() {
        return this.settingVersion;
    }

    public void setSettingVersion(String settingVersion) {
        this.settingVersion = settingVersion;
    }

    public String getLocalPushMessageVersion() {
        return this.localPushMessageVersion;
    }

    public void setLocalPushMessageVersion(String localPushMessageVersion) {
        this.localPushMessageVersion = localPushMessageVersion;
    }
}
