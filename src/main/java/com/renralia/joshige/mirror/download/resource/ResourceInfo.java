/*
 * Holds one downloaded resource's key name and saved file path, both fixed at construction, plus a
 * version number and a last-use date that callers update. isNew reports whether a given version
 * differs from the stored one.
 */
package com.renralia.joshige.mirror.download.resource;

import java.util.Date;

public class ResourceInfo {

    private final String saveFileKeyName;
    private final String savePath;

    /**
     * Starts at 0, so isNew(0) is false for a fresh entry and any other version counts as new.
     */
    private long version = 0;
    private Date useDate;

    public ResourceInfo(String saveFileKeyName, String savePath) {
        this.saveFileKeyName = saveFileKeyName;
        this.savePath = savePath;
    }

    public String getSaveFileKeyName() {
        return this.saveFileKeyName;
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long newVersion) {
        this.version = newVersion;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public Date getUseDate() {
        return this.useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    /**
     * Any difference counts, not only a larger value: with 5 stored, newVersion 3 returns true.
     */
    public boolean isNew(long newVersion) {
        return newVersion != this.version;
    }
}
