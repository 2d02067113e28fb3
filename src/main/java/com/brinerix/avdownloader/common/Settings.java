/*
 * Single shared store of user preferences, backed by a private preferences file named settings.
 * init must run with a context before any getter or setter, since they all use the preferences
 * object it creates. Each setter writes one key and applies it in the background. Each getter
 * returns a fixed default when its key is absent.
 */
package com.brinerix.avdownloader.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Settings {
    // SINGLETON

    private static Settings ourInstance = new Settings();

    public static Settings getInstance() {
        return ourInstance;
    }

    private Settings() {

    }

    private SharedPreferences sharedPreferences;

    private static final String FIRST_START_APP_KEY = "FIRST_START_APP_FLAG";
    private static final String M3U8_MSG_SHOW_NUM_KEY = "m3u8_msg_show_num_key";
    private static final String DOWNLOAD_MEDIA_COUNT_KEY = "DOWNLOAD_MEDIA_COUNT_KEY";
    private static final String DOWNLOAD_FOLDER_KEY = "download_folder";
    private static final String REVIEW_ADDED_KEY = "REVIEW_ADDED_KEY";

    private static final String PREFS_NAME = "settings";

    public void init(Context context)
    {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstStartApp()
    {
        // True until unsetFirstStartApp is called, so a fresh install reads as a first start.
        return sharedPreferences.getBoolean(FIRST_START_APP_KEY, true);
    }

    public void unsetFirstStartApp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FIRST_START_APP_KEY, false);
        // apply updates the in-memory values at once, so an immediate read sees false, while the
        // file write happens in the background.
        editor.apply();
    }

    public void setDownloadFolder(String downloadFolder) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DOWNLOAD_FOLDER_KEY, downloadFolder);
        editor.apply();
    }

    public String getDownloadFolder() {
        // The default path is computed on every call, even when a saved folder exists, and is
        // returned only if none was saved.
        return sharedPreferences.getString(DOWNLOAD_FOLDER_KEY, defaultDownloadFolder());
    }

    public void setPlayDownloadedStreamVideoAlertNum(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(M3U8_MSG_SHOW_NUM_KEY, count);
        editor.apply();
    }

    public int getPlayDownloadedStreamVideoAlertNum() {
        // Zero when the key was never stored.
        return sharedPreferences.getInt(M3U8_MSG_SHOW_NUM_KEY, 0);
    }

    public void setDownloadMediaCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DOWNLOAD_MEDIA_COUNT_KEY, count);
        editor.apply();
    }

    public int getDownloadMediaCount() {
        return sharedPreferences.getInt(DOWNLOAD_MEDIA_COUNT_KEY, 0);
    }

    public void setReviewAdded()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(REVIEW_ADDED_KEY, true);
        editor.apply();
    }

    public boolean getReviewAdded()
    {
        // False until setReviewAdded is called; this class offers no way to clear it.
        return sharedPreferences.getBoolean(REVIEW_ADDED_KEY, false);
    }

    //HELPER

    private String defaultDownloadFolder() {
        // Uses the device's shared public Downloads directory as the absolute path.
        File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return dirFile.getAbsolutePath();
    }
}
