/*
 * The handler given at construction both runs onChange and receives the result. Each change
 * queries the observed URI, newest image first by date added, and checks only the top row. A row
 * that passes the checks is posted as a message with a Bundle.
 */
package cn.m4399.operate;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

/**
 * Watches a MediaStore images URI and hands the path of a newly added screenshot to the handler as
 * message 2002, under CAPTURE_SCREEN_PATH_KEY.
 */
class MediaObserver extends ContentObserver {
    private static final String[] COLUMNS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
    /**
     * DATE_ADDED is in seconds, so the age test divides the current millis by 1000; an image added
     * 12 seconds ago is skipped.
     */
    private static final long MAX_AGE_SECONDS = 10;

    private final Uri uri;
    private final Handler handler;
    /**
     * The last path sent; repeated change notifications for the same file post it only once. It is
     * replaced, never cleared.
     */
    private String lastPath;

    MediaObserver(Uri uri, Handler handler) {
        super(handler);
        this.uri = uri;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        ContentResolver resolver = OperateSdk.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, COLUMNS, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Indexes follow COLUMNS: 0 is the file path, 1 the time added.
            String path = cursor.getString(0);
            long added = cursor.getLong(1);
            // Only a fresh image whose path names a screenshot counts, and each path only once.
            if (path == null || path.equals(lastPath) || !path.toLowerCase().contains("screenshot")
                    || System.currentTimeMillis() / 1000 - added > MAX_AGE_SECONDS) {
                return;
            }
            lastPath = path;
            Message msg = handler.obtainMessage(2002);
            Bundle data = new Bundle();
            data.putString("CAPTURE_SCREEN_PATH_KEY", path);
            msg.setData(data);
            handler.sendMessage(msg);
        } catch (RuntimeException e) {
            Logger.warn("Query media failed: %s", e.getMessage());
        } finally {
            // Runs on every path, including the early returns and a failed query.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
