/*
 * Appends tagged one-line entries to a log file whose directory, name and tag come from configure.
 * log and logThrowable wrap their text in a list for writeLog, which does nothing until a file
 * name and tag are set. It creates the directory and file when they are absent and starts the file
 * over once it would pass 50 KB.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class FileLogger {
    private static String logDir = "";
    private static String logFileName = "";
    private static String logTag = "";

    public static synchronized void configure(String dir, String name, String tag) {
        logDir = dir;
        logFileName = name;
        logTag = tag;
    }

    public static synchronized void log(String message) {
        List<String> logs = new ArrayList<>();
        logs.add(message);
        writeLog(logs);
    }

    public static synchronized void logThrowable(Throwable e) {
        List<String> logs = new ArrayList<>();
        // A null throwable still writes an entry, with an empty message after the tag.
        String stack = "";
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            stack = sw.toString();
        }
        logs.add(stack);
        writeLog(logs);
    }

    private static synchronized void writeLog(List<String> logs) {
        if (StringUtils.isEmpty(logFileName) || StringUtils.isEmpty(logTag)) {
            return;
        }
        // Entry format is the tag, then ", message" for each list item, then a newline, e.g. "TAG,
        // hello\n".
        StringBuffer sb = new StringBuffer();
        sb.append(logTag);
        for (String message : logs) {
            sb.append(", " + message);
        }
        sb.append("\n");

        FileWriter fileWriter = null;
        try {
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(logDir, logFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Append while the file stays within 50 KB, otherwise start it over
            long length = file.length();
            // 50 << 10 is 51200: with a 51000-byte file and a 300-character entry the sum is
            // 51300, so the file is truncated and then holds only the new entry.
            if (length + sb.length() <= 50 << 10) {
                fileWriter = new FileWriter(file, true);
            } else {
                fileWriter = new FileWriter(file);
            }
            fileWriter.write(sb.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            try {
                if (fileWriter != null) fileWriter.close();
            } catch (Exception ignored) {
            }
            return;
        }
    }
}
