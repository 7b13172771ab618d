/*
 * Gives a 15-character id that is kept in a file under the SDK main directory and checked by a
 * 2-character hash suffix. getUdid returns the in-memory copy if there is one; otherwise it reads
 * the file, and if the content fails the check it creates and writes a new id. Any exception
 * returns "" and leaves the cache empty, so the next call tries again.
 */
package cn.m4399.operate;

import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The manager to get/create unique udid.
 */
class UdidManager {
    private static final String KEY_UDID = "LocalUDID.KEY_UDID";

    private static final String FILE_SUFFIX = ".udid";
    private static final String UUID_PATH = "/proc/sys/kernel/random/uuid";
    private static final int CHECK_LENGTH = 2;
    private static final int UDID_LENGTH = 15;
    private String cachedUdid;

    /**
     * Valid means length 15, with the last 2 characters equal to the first 2 of
     * HashUtil.hash(KEY_UDID + the first 13 characters).
     */
    private boolean isValid(final String udid) {
        if (!TextUtils.isEmpty(udid) && udid.length() == UDID_LENGTH) {
            String signed = udid.substring(0, UDID_LENGTH - CHECK_LENGTH);
            final String checkSign = HashUtil.hash(KEY_UDID + signed);
            return udid.substring(UDID_LENGTH - CHECK_LENGTH).equals(checkSign.substring(0, CHECK_LENGTH));
        }
        return false;
    }

    /*
      timestamp in seconds + uuid hash 3 + sign 2
     */
    private String createAndSaveUdid() {
        final String udidFile = buildFileName();
        // The file is reset before the new id is written.
        FileUtil.resetFile(udidFile);

        String uuid;

        // Below Android O the random value comes from the kernel's uuid file; on O and above it
        // comes from UUID.randomUUID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            uuid = FileUtil.read(UUID_PATH).trim();
        } else {
            uuid = UUID.randomUUID().toString();
        }

        StringBuilder udidBuilder = new StringBuilder();
        // The sign argument is evaluated after the first two appends, so it hashes the timestamp
        // and the 3 hash characters; a 10-digit seconds value plus 3 gives the 13 characters
        // isValid checks.
        udidBuilder.append(System.currentTimeMillis() / 1000).append(HashUtil.hash(uuid).substring(0, 3))
                .append(HashUtil.hash(KEY_UDID + udidBuilder.toString()).substring(0, CHECK_LENGTH));

        final String udid = udidBuilder.toString();
        FileUtil.write(udidFile, udid);
        return udid;
    }

    private String readStoredUdid() {
        String udidFile = buildFileName();
        if (FileUtil.exists(udidFile)) {
            return FileUtil.read(udidFile);
        }
        return "";
    }

    private String buildFileName() {
        return FileUtil.joinPath(OperateSdk.getOptions().getMainDir(), FILE_SUFFIX);
    }

    String getUdid() {
        if (!TextUtils.isEmpty(cachedUdid)) {
            return cachedUdid;
        }
        try {
            final String udid = readStoredUdid();
            if (!isValid(udid)) {
                cachedUdid = createAndSaveUdid();
                return cachedUdid;
            }

            cachedUdid = udid;
            return udid;
        } catch (Exception e) {
            return "";
        }
    }
}
