/*
 * Finds the app's channel id and caches it in Preferences, where getChannel reads it back.
 * loadChannel first reads the manifest meta-data on the calling thread. Only if that is empty does
 * it scan the APK on a background thread, and onPostExecute stores the result on the main thread.
 * A stored empty string counts as no channel, so later calls try again.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Load channel identifier from the app's meta-data or from an assets directory name in the APK.
 */
class ChannelLoader {
    private static final String CHANNEL_ID_KEY = "FTNN_CHANNEL_ID";
    private static final String IDENTIFIER_KEY = "CANAL_IDENTIFIER";

    private ChannelLoadTask task;

    /**
     * Returns "" when the package is not found or has no meta-data; getString gives null for a
     * missing key, which TextUtils.isEmpty treats like "".
     */
    private String readChannelFromMetaData() {
        Context context = OperateSdk.getContext();
        try {
            Bundle metadata = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            if (metadata == null)
                return "";
            return metadata.getString(CHANNEL_ID_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Does nothing once a non-empty channel is stored.
     */
    void loadChannel() {
        if (TextUtils.isEmpty(getChannel())) {
            String channelId = readChannelFromMetaData();
            if (!TextUtils.isEmpty(channelId)) {
                Preferences.put(IDENTIFIER_KEY, channelId);
            } else {
                // An AsyncTask runs only once, so each scan gets a new one.
                task = new ChannelLoadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    String getChannel() {
        return Preferences.get(IDENTIFIER_KEY, "");
    }

    private static class ChannelLoadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                ApplicationInfo info = AppContext.getAppInfo();
                if (info != null) {
                    ZipFile zip = new ZipFile(info.sourceDir);
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        // Only zero-size directory entries are checked, and the first one whose
                        // name contains the assets path wins. The text between the first '_' and
                        // the last '/' becomes the channel, e.g. "assets/m4399_abc/" yields "abc".
                        if (entry.isDirectory() && entry.getSize() == 0) {
                            if (entryName.contains("assets/m4399")) {
                                entryName = entryName.substring(entryName.indexOf('_')
                                        + 1, entryName.lastIndexOf("/"));
                                zip.close();
                                return entryName;
                            }
                        }
                    }
                    zip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String channelId) {
            super.onPostExecute(channelId);
            // Storing "" after a failed scan leaves getChannel empty, so the next loadChannel
            // scans again.
            Preferences.put(IDENTIFIER_KEY, channelId);
        }
    }
}
