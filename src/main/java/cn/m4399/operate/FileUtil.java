/*
 * Small blocking helpers that work on file paths: directory creation, path joining, and whole-file
 * text reads and writes as UTF-8. A failed read returns an empty string, and a failed write or
 * create logs a warning, so callers cannot tell a missing file from an empty one.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * Makes dir/name a directory; true when it is one afterwards.
     */
    public static boolean ensureDirectory(File dir, String name) {
        File target = new File(dir, name);
        // isDirectory is checked first so an existing directory succeeds, since mkdirs returns
        // false when it creates nothing.
        return target.isDirectory() || target.mkdirs();
    }

    public static String joinPath(String base, String... parts) {
        // joinPath("/a", "b", "c") gives "/a/b/c" on Android. Parts are not normalized, so a part
        // that already ends in a separator gets it doubled.
        StringBuilder path = new StringBuilder(base);
        for (String part : parts) {
            path.append(File.separator).append(part);
        }
        return path.toString();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Leaves an empty file at path, creating its directories.
     */
    public static void resetFile(String path) {
        File file = new File(path);
        // Deleting first empties any old file, since createNewFile alone leaves an existing file's
        // content.
        file.delete();
        File parent = file.getParentFile();
        // Parent directories are made so createNewFile works for a fresh path.
        if (parent != null) parent.mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.warn("reset %s: %s", path, e);
        }
    }

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // buffer reads still decodes correctly.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean write(String path, String text) {
        // FileOutputStream creates or truncates the file but not its directories, so a missing
        // parent logs a warning and returns false.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.warn("write %s: %s", path, e);
            return false;
        }
    }
}
