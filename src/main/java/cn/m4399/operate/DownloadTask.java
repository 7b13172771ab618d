/*
 * Describes one APK download by its url and a target file in the app's external Downloads
 * directory, and enqueues it with the system DownloadManager. The file name comes from the url's
 * last path segment until setPackageName replaces it with <package>.apk. getState then reports
 * installed whenever the package manager knows that package, ahead of the stored status. start
 * registers the task in DownloadTaskManager's tasks, keyed by url.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * One download of the system DownloadManager. The name of the package the file installs, when set,
 * gives the file its name and the task its installed state.
 */
public class DownloadTask {
    final String url;
    String fileName;
    String filePath;
    /**
     * Stays -1 until start receives an id from DownloadManager.enqueue.
     */
    long downloadId = -1;
    int status = DownloadTaskManager.STATE_WAITING;
    private String packageName;

    public DownloadTask(String url) {
        this.url = url;
        fileName = Uri.parse(url).getLastPathSegment();
        filePath = destination().getAbsolutePath();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // fileName and filePath are recomputed together so they stay in step; call this before
        // start, which writes to the current name.
        fileName = packageName + ".apk";
        filePath = destination().getAbsolutePath();
    }

    private File destination() {
        return new File(OperateSdk.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getState() {
        // An installed package wins over the download status, so any download reads
        // STATE_INSTALLED once the app is on the device; NameNotFoundException falls through to
        // status.
        if (packageName != null) {
            try {
                OperateSdk.getContext().getPackageManager().getPackageInfo(packageName, 0);
                return DownloadTaskManager.STATE_INSTALLED;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return status;
    }

    public void start() {
        Context context = OperateSdk.getContext();
        File file = destination();
        // Any earlier file at the destination is deleted first, so the download is written to that
        // exact path afresh.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(file))
                .setTitle(fileName)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
        // start marks the task running as soon as the request is queued; this class does not track
        // progress or completion.
        status = DownloadTaskManager.STATE_RUNNING;
        DownloadTaskManager.tasks.put(url, this);
    }

    @Override
    public String toString() {
        return "DownloadTask{url=" + url + ", id=" + downloadId + ", status=" + status + ", file=" + filePath + "}";
    }
}
