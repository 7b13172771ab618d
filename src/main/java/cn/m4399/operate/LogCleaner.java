/*
 * Picks the newest finished log in a directory, hands its path to a LogUploader as JSON, and
 * deletes older logs. cleanup sorts the file names, and the last one sorted is taken as newest. It
 * skips today's file, uploads, then deletes by index below a cut-off that depends on the upload
 * result. cleanup is synchronized, so overlapping runs on one instance wait for each other.
 * startCleanupAsync runs it on a new thread and logs any exception.
 */
package cn.m4399.operate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class LogCleaner {
    private File logDir = null;
    private LogUploader uploader = null;

    public LogCleaner(String logFilePath, LogUploader uploader) {
        logDir = new File(logFilePath);
        this.uploader = uploader;
    }

    private void startCleanupAsync() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    cleanup();
                } catch (Exception e) {
                    FileLogger.logThrowable(e);
                }
            }
        });
        thread.start();
    }

    private static String buildErrorJson(String logPath) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "");
            json.put("error", logPath);
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs cleanup on the given instance on the calling thread.
     */
    private static void runCleanup(LogCleaner cleaner) {
        cleaner.cleanup();
    }

    final synchronized void cleanup() {
        if (logDir == null) {
            return;
        }

        // An empty directory returns here, so localLogs below always has at least one name.
        if (!logDir.exists() || !logDir.isDirectory() || logDir.list().length == 0) {
            return;
        }

        List<String> localLogs = new ArrayList<String>();
        for (String name : logDir.list()) {
            localLogs.add(name);
        }
        Collections.sort(localLogs);

        String lastLog = localLogs.get(localLogs.size() - 1);

        int i = localLogs.size();
        // The current time is formatted with the given pattern, and ".log" is appended below to
        // match a file name.
        String format = new SimpleDateFormat("").format(Calendar.getInstance().getTime());
        // Today's log is still being written, so fall back to the previous one.
        if (lastLog.equals(format + ".log")) {
            // When today's file is the only log, nothing is uploaded or deleted.
            if (localLogs.size() < 2) {
                return;
            } else {
                lastLog = localLogs.get(localLogs.size() - 2);
                i -= 1;
            }
        }

        // buildErrorJson puts the absolute path under "error" and returns "" if building the JSON
        // fails.
        String uploadJson = buildErrorJson(FileUtil.joinPath(logDir.getAbsolutePath(), lastLog));

        // i is the count of sorted files to delete from the front. Example with a.log, b.log and
        // today's log, where i is 2: a successful upload deletes a and b, and a failed one deletes
        // only a, keeping b for the next run.
        if (!this.uploader.upload(uploadJson)) {
            i -= 1;
        }

        for (int j = 0; j < i; j++) {
            String filename = localLogs.get(j);
            new File(logDir, filename).delete();
        }
    }
}
