package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * The host app as the SDK sees it, through the context that OperateSdk holds.
 */
public class AppContext {
    public final String packageName;

    private AppContext(Context context) {
        packageName = context.getPackageName();
    }

    public static AppContext get() {
        return new AppContext(OperateSdk.getContext());
    }

    public static ApplicationInfo getAppInfo() {
        return OperateSdk.getContext().getApplicationInfo();
    }

    /**
     * Opens the file with the app that takes its type (an .apk goes to the installer). False when
     * the file is missing or nothing opens it.
     */
    public static boolean openFile(String path) {
        Context context = OperateSdk.getContext();
        File file = new File(path);
        if (!file.exists()) return false;
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        if (type == null && path.endsWith(".apk")) type = "application/vnd.android.package-archive";
        try {
            Uri uri;
            String authority = OperateSdk.getOptions().authority;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(authority)) {
                uri = FileProvider.getUriForFile(context, authority, file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!ActivityUtils.isResolvable(intent)) return false;
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
