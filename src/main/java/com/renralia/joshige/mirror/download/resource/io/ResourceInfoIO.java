/*
 * Converts ResourceInfo to and from JSON fields named version, save_path and use_date. It also
 * forwards lookups, saves and cleanup to the ResourceListManager singleton. Use dates are stored
 * as yyyyMMdd, so the time of day is lost on a round trip.
 */
package com.renralia.joshige.mirror.download.resource.io;

import com.renralia.joshige.mirror.download.resource.ResourceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ResourceInfoIO {

    public final static String VERSION = "version";
    public final static String SAVE_PATH = "save_path";
    public final static String USE_DATE = "use_date";

    /**
     * This one instance is used by both parsing and formatting.
     */
    private static SimpleDateFormat sdf;

    // SimpleDateFormatはスレッドセーフではないからもし分けて使うんだったら分けたほうがいい。
    // ここは一つにまとめました。
    static {
        sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    /**
     * Returns null when the key has no known category prefix or is not stored.
     */
    public static ResourceInfo resolve(String saveFileKeyName) throws Exception {

        return ResourceListManager.getInstance().getResourceInfo(saveFileKeyName);
    }

    /**
     * A missing save_path, version or use_date, or a date not in yyyyMMdd form, throws instead of
     * giving a partial entry.
     */
    public static ResourceInfo createListValue(String saveFileKeyName, JSONObject jResourceInfo) throws Exception {

        if (jResourceInfo == null) {
            return null;
        }

        ResourceInfo info = new ResourceInfo(saveFileKeyName, jResourceInfo.getString(SAVE_PATH));

        info.setVersion(jResourceInfo.getLong(VERSION));

        info.setUseDate(sdf.parse(jResourceInfo.getString(USE_DATE)));

        return info;
    }

    /**
     * Stamps the current time as the use date, so the entry counts as freshly used for the 30-day
     * pruning. The list changes only in memory; preferences are written by remove() or
     * removeAll().
     */
    public static void saveInfo(ResourceInfo resourceInfo) throws Exception {

        resourceInfo.setUseDate(new Date());
        ResourceListManager.getInstance().put(resourceInfo.getSaveFileKeyName(), resourceInfo);
    }

    public static JSONObject toJsonObject(ResourceInfo resourceInfo) throws Exception {

        JSONObject jInfo = new JSONObject();
        jInfo.put(VERSION, resourceInfo.getVersion());
        jInfo.put(SAVE_PATH, resourceInfo.getSavePath());
        Date d = resourceInfo.getUseDate();
        jInfo.put(USE_DATE, sdf.format(d));
        return jInfo;
    }

    /**
     * Drops expired or missing entries and unlisted files, then writes the remaining lists to
     * preferences.
     */
    public static void remove() {
        ResourceListManager.getInstance().removeFileIfNeeded();
    }

    public static void removeAll() throws Exception {
        ResourceListManager.getInstance().removeAllFIleAndList();
    }
}
