/*
 * Keeps three in-memory ResourceLists for bgm, se and voice, loaded once from a private
 * SharedPreferences file when the class initialises, and routes each key to a list by its name
 * prefix. Lookups and puts touch only memory. removeFileIfNeeded prunes each list by file
 * existence and a 30-day use window, deletes stale and unlisted files in the category folder, and
 * writes the survivors back as JSON. removeAllFIleAndList empties the lists, the preference values
 * and the category folders under the app data directory.
 */
package com.renralia.joshige.mirror.download.resource.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.download.resource.ResourceInfo;
import com.renralia.joshige.mirror.download.resource.ResourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class ResourceListManager {

    /**
     * Created in the static block, so App.getInstance() must be ready before this class is first
     * used.
     */
    private static ResourceListManager instance;

    private final static String PREF_BGM_NAME = "bgmList";
    private final static String PREF_SE_NAME = "seList";
    private final static String PREF_VOICE_NAME = "voiceList";

    private final static String BGM_KEY = "bgm";
    private final static String SE_KEY = "se";
    private final static String VOICE_KEY = "voice";

    private final static String RESOURCE_INFO = "ResourceInfo";

    /**
     * removeFileIfNeeded deletes entries whose use date is more than this many days old.
     */
    private final static int STORAGE_PERIOD_DAY = 30; //保存期限

    private SharedPreferences pref;

    /**
     * Each list mirrors one preference value, PREF_BGM_NAME, PREF_SE_NAME or PREF_VOICE_NAME,
     * stored as JSON.
     */
    private ResourceList bgmList, seList, voiceList;

    static {
        instance = new ResourceListManager();
    }

    private ResourceListManager() {
        pref = App.getInstance().getSharedPreferences(RESOURCE_INFO, Context.MODE_PRIVATE);
        try {
            // A missing preference value defaults to "", which ResourceList turns into an empty
            // map.
            bgmList = new ResourceList(pref.getString(PREF_BGM_NAME, ""));
            seList = new ResourceList(pref.getString(PREF_SE_NAME, ""));
            voiceList = new ResourceList(pref.getString(PREF_VOICE_NAME, ""));
        } catch (Exception e) {
            Log.d("Test", e.toString());
        }
    }

    public static ResourceListManager getInstance() {
        
        return instance;
    }

    /**
     * Prefixes are tested in the order bgm, se, voice, so "seaside" goes to seList. A key with
     * none of these prefixes is dropped without notice.
     */
    public void put(String key, ResourceInfo info) {
        if (key.startsWith(BGM_KEY)) {
            bgmList.put(key, info);
        } else if (key.startsWith(SE_KEY)) {
            seList.put(key, info);
        } else if (key.startsWith(VOICE_KEY)) {
            voiceList.put(key, info);
        }
    }

    /**
     * Uses the same prefix routing as put; a key with no matching prefix gives null.
     */
    public ResourceInfo getResourceInfo(String saveFileKeyName) {
        if (saveFileKeyName.startsWith(BGM_KEY)) {
            return bgmList.get(saveFileKeyName);
        } else if (saveFileKeyName.startsWith(SE_KEY)) {
            return seList.get(saveFileKeyName);
        } else if (saveFileKeyName.startsWith(VOICE_KEY)) {
            return voiceList.get(saveFileKeyName);
        }
        return null;
    }

    /**
     * Writes the pruned lists to preferences. An exception in one category stops the categories
     * after it.
     */
    public void removeFileIfNeeded() {

        try {
            bgmList = removeResourceIfNeededAndGetSaveList(bgmList, PREF_BGM_NAME, BGM_KEY);
            seList = removeResourceIfNeededAndGetSaveList(seList, PREF_SE_NAME, SE_KEY);
            voiceList = removeResourceIfNeededAndGetSaveList(voiceList, PREF_VOICE_NAME, VOICE_KEY);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Clears the lists in memory and in the preferences.
     */
    public void removeAllFIleAndList() throws Exception {
        // Each list is replaced before its folder is cleared. The preference values are then set
        // to "", so a later reload also starts empty. apply writes in the background.
        bgmList = new ResourceList("");
        removeAllFile(BGM_KEY);
        seList = new ResourceList("");
        removeAllFile(SE_KEY);
        voiceList = new ResourceList("");
        removeAllFile(VOICE_KEY);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_BGM_NAME, "");
        editor.putString(PREF_SE_NAME, "");
        editor.putString(PREF_VOICE_NAME, "");
        editor.apply();
    }

    /**
     * Returns a pruned copy of list and stores it under prefName. Example: an entry last used 31
     * days ago falls before dateLimit, so its file is deleted; one used 10 days ago is kept and
     * added to internalFileList. The loop walks the original list while removals go to the copy,
     * so the iterator is never disturbed.
     */
    private ResourceList removeResourceIfNeededAndGetSaveList(ResourceList list, String prefName, String rootFileName) throws Exception {

        Date dateLimit = getRemoveDate();
        Date tomorrow = getTomorrow();
        // clone is a shallow copy: the ResourceInfo objects are shared, and only the map is
        // separate.
        ResourceList saveList = (ResourceList) list.clone();

        Iterator<String> it = list.keySet().iterator();
        List<File> internalFileList = new ArrayList<File>();

        for (int i = 0; i < list.size(); i++) {

            String key = it.next();

            try {

                ResourceInfo info = list.get(key);
                Date useDate = info.getUseDate();

                // 存在していない場合、saveListから削除して終わり
                File file = new File(info.getSavePath());
                // An entry whose file is already gone is dropped without touching the disk.
                if (file.exists() == false) {
                    saveList.remove(key);
                    continue;
                }
                //使用してから30日以上経っている、または明日を超えるリソースならファイルを削除して、saveListから削除する。
                if (useDate.before(dateLimit) || useDate.after(tomorrow)) {
                    removeResource(file);
                    saveList.remove(key);
                    continue;
                }

                Log.d("TEST", "internalFileList : " + key + " " + info.getSavePath());
                // 保存期間内のファイルは残すファイルとして記録する。
                internalFileList.add(file);
            } catch (Exception e) {
                // An entry that throws, such as one with no use date, is skipped and stays in
                // saveList.
                continue;
            }
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(prefName, saveList.toJsonString());
        editor.apply();
        Log.d("TEST", "saveFileList : " + saveList.toJsonString());

        // When files are kept, only the files in their folder that are not kept are deleted. When
        // none are kept, the whole category folder under the data directory is emptied.
        if (internalFileList.size() > 0) {
            removeIfExistOnlyActualFile(internalFileList);
        } else {
            removeAllFile(rootFileName);
        }

        return saveList;
    }

    /**
     * Deletes the entries directly inside dataDir/rootFileName, for example dataDir/bgm. A missing
     * folder makes listFiles return null and is ignored.
     */
    private void removeAllFile(String rootFileName) {

        String internalPath = App.getInstance().getApplicationInfo().dataDir + File.separator;
        String filePath = internalPath + rootFileName;
        File deleteDataDirectory = new File(filePath);
        File[] files = deleteDataDirectory.listFiles();
        if (files == null) {
            return;
        }
        removeResource(new ArrayList<File>(Arrays.asList(files)));
    }

    /**
     * Now minus 30 days, at the current time of day.
     */
    private Date getRemoveDate() {

        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -STORAGE_PERIOD_DAY);
        return date.getTime();
    }

    private Date getTomorrow() {

        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 1);
        return date.getTime();
    }

    /**
     * A file that cannot be deleted now is scheduled for deletion when the virtual machine exits.
     */
    private void removeResource(File file) {

        if (file.exists() == true) {
            // 失敗したら消す予約をする。
            if (file.delete() == false) {
                file.deleteOnExit();
            }
        }
        Log.d("TEST", "removeResource : " + file.exists());
    }

    private void removeResource(List<File> list) {

        Iterator<File> it = list.iterator();
        for (int i = 0; i < list.size(); i++) {
            File file = it.next();
            removeResource(file);
        }
    }

    /**
     * Only the parent folder of the first kept file is scanned for unlisted files.
     */
    private void removeIfExistOnlyActualFile(List<File> internalFileList) throws Exception {

        File file1 = internalFileList.get(0);
        String categoryPath = file1.getParent();
        File categoryFile = new File(categoryPath);

        List<File> actualFileList = new ArrayList<File>(Arrays.asList(categoryFile.listFiles()));
        Log.d("TEST", "actualFileList : " + actualFileList.toString());

        // actualFileList.size() <= internalFileList.size() のときは無駄になるため実行しない
        if (actualFileList.size() <= internalFileList.size()) {
            return;
        }

        List<File> removeList = getRemoveList(internalFileList, actualFileList);
        removeResource(removeList);
    }

    /**
     * Matching uses File.equals, which compares paths, so a kept path must be spelled the same way
     * listFiles reports it.
     */
    private List<File> getRemoveList(List<File> internalFileList, List<File> actualFileList) {

        List<File> removeList = new ArrayList<File>();

        Iterator<File> it = actualFileList.iterator();
        for (int i = 0; i < actualFileList.size(); i++) {
            File actualFile = it.next();
            if (internalFileList.contains(actualFile) == false) {
                removeList.add(actualFile);
            }
        }
        return removeList;
    }
}
