/*
 * Tracks downloads by URL and reacts to taps on download links. A WebView download event or a
 * direct start call builds a fresh DownloadTask. onTaskClicked then looks up the stored task for
 * the same URL in the shared static map, and uses its state to pick a toast and decide whether to
 * start the new task. The completion receiver walks that map on each DownloadManager completion
 * broadcast. It copies status and local file path from DownloadManager into every stored task that
 * has a row.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTaskManager implements DownloadListener {

    /**
     * Values 1 to 16 equal DownloadManager's STATUS_PENDING, RUNNING, PAUSED, SUCCESSFUL and
     * FAILED, so a status read from its cursor compares directly. 0 has no DownloadManager
     * counterpart.
     */
    public static final int STATE_INSTALLED = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 4; // Be same as `PAUSED` in `DownloadManager`
    public static final int STATE_DOWNLOADED = 8;
    public static final int STATE_FAILED = 16;

    /**
     * Keyed by download URL in insertion order, and read by both the lookup methods and the
     * completion receiver.
     */
    final static Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    public static void registerCompleteReceiver(Context context) {
        // Registered on the application context so it is not tied to one activity. Each call adds
        // another receiver, and each receiver handles every broadcast.
        context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns the stored task for the URL, or else a new task; this method does not put the new
     * task into the map.
     */
    public static DownloadTask obtainTask(String downloadUrl) {
        DownloadTask task = tasks.get(downloadUrl);
        if (null != task) return task;

        return new DownloadTask(downloadUrl);
    }

    /**
     * The package name is set only on a newly built task; a stored task keeps whatever it already
     * has.
     */
    public static DownloadTask obtainTaskWithPath(String downloadUrl, String packageName) {
        DownloadTask task = tasks.get(downloadUrl);
        if (null != task) return task;

        DownloadTask newTask = new DownloadTask(downloadUrl);
        newTask.setPackageName(packageName);
        return newTask;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength) {
        // Only the URL is used; the user agent, content disposition, MIME type and length are
        // ignored.
        startDownload(url);
    }

    public void startDownload(final String downloadUrl) {
        onTaskClicked(new DownloadTask(downloadUrl));
    }

    public void startDownloadTo(final String downloadUrl, String packageName) {
        DownloadTask task = new DownloadTask(downloadUrl);
        task.setPackageName(packageName);
        onTaskClicked(task);
    }

    // Toasts the state of the known task for the same url, starting the download where needed
    protected void onTaskClicked(final DownloadTask newTask) {
        DownloadTask task = obtainTask(newTask.url);
        switch (task.getState()) {
            case STATE_INSTALLED:
                ToastUtils.show(ResUtils.getStringId("m4399_download_toast_install_already"));
                break;
            // Covers WAITING, PAUSED, FAILED and any unlisted value: the new task is started and a
            // pending toast is shown.
            default:
                newTask.start();
                ToastUtils.show(ResUtils.getStringId("m4399_download_toast_pending"));
                break;
            case STATE_RUNNING:
                ToastUtils.show(ResUtils.getStringId("m4399_download_toast_running"));
                break;
            case STATE_DOWNLOADED:
                // If the downloaded file is gone, the download starts again. If it exists, it is
                // opened, and the toast reports whether opening worked.
                if (new File(newTask.filePath).exists()) {
                    if (AppContext.openFile(newTask.filePath)) {
                        ToastUtils.show(ResUtils.getStringId("m4399_download_toast_success"));
                    } else {
                        ToastUtils.show(ResUtils.getStringId("m4399_download_toast_open_file"));
                    }
                } else {
                    ToastUtils.show(ResUtils.getStringId("m4399_download_toast_pending"));
                    newTask.start();
                }
                break;
        }
    }

    private static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Every stored task is re-queried on each broadcast, not just the download whose id
            // arrived in the intent.
            for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
                final DownloadTask entity = entry.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(entity.downloadId);
                Cursor cursor = dm.query(query);
                // A task with no matching DownloadManager row keeps its old status and path.
                if (cursor.moveToFirst()) {
                    entity.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    String localPath = null;
                    // Above API 23, the local URI column is read and its path extracted, because
                    // COLUMN_LOCAL_FILENAME is deprecated from API 24.
                    if (Build.VERSION.SDK_INT > 23) {
                        String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (null != filePath) {
                            localPath = Uri.parse(filePath).getPath();
                        }
                    } else {
                        localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }

                    if (null != localPath) {
                        entity.filePath = localPath;
                        // The file name is the text after the last slash:
                        // "/sdcard/Download/game.apk" gives "game.apk". With no slash, lastIndexOf
                        // returns -1, so the whole path is kept.
                        entity.fileName = localPath.substring(localPath.lastIndexOf('/') + 1);
                    }
                    Logger.e("Receive download completed: %s", entity);
                }
                cursor.close();
            }
        }
    }
}
