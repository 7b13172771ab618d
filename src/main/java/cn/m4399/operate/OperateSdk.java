/*
 * Holds process-wide SDK state in static fields: the options, the current user info, a lazily
 * created thread pool and the application Context. SdkOptions both configures the SDK and seeds
 * appContext, because its constructor writes that static field. init then stores the options, sets
 * logging, and starts networking, the download receiver and optional crash reporting with that
 * context. The options object therefore has to be constructed with a Context before init runs.
 * getUserInfo and getOptions return fresh default objects when nothing is stored.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkInitializer;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperateSdk {
    private static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * Lower and upper bounds for the pool size chosen in calcThreadCount.
     */
    private static final int MIN_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 12;
    private static SdkOptions options;
    private static UserInfo userInfo;
    private static ExecutorService executor;

    /**
     * Assigned only by the SdkOptions constructor, which lets every static helper here reach it.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    public static void log(String tag, String message) {
        Logger.write(tag, message);
    }

    public static void init(OperateSdk.SdkOptions options) {
        // A repeat call is ignored once both options and context are present. If either is
        // missing, init runs again and overwrites the stored options.
        if (OperateSdk.options != null && appContext != null) {
            return;
        }
        // Logs the incoming options and the current user info before anything is stored.
        // getUserInfo yields an empty UserInfo if none has been set.
        Logger.printf("%s, %s", options, getUserInfo());

        OperateSdk.options = options;

        Logger.setEnabled(options.debuggable);

        // Uses the context installed by the options' constructor, so options built with a null
        // context pass null to these initialisers.
        NetworkInitializer.init(appContext);

        DownloadTaskManager.registerCompleteReceiver(appContext);

        if (options.uploadCrash) CrashReporter.start();
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    public static void setUserInfo(UserInfo userInfo) {
        OperateSdk.userInfo = userInfo;
    }

    public static UserInfo getUserInfo() {
        // While none is set, each call returns a new empty UserInfo, so edits made to that result
        // are not kept.
        if (userInfo == null) return new UserInfo();

        return userInfo;
    }

    public static Context getContext() {
        return appContext;
    }

    public static int getVersionCode() {
        return getOptions().versionCode;
    }

    public static boolean isDebugBuild() {
        // The comparison ignores case, so "Debug" and "DEBUG" also match. It reads the field
        // directly rather than through getOptions.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static SdkOptions getOptions() {
        // Returns a throwaway default while uninitialised. Constructing it also writes null into
        // appContext, because the SdkOptions constructor assigns that static field. Its int
        // fields, such as versionCode, read as 0.
        if (options == null) return new SdkOptions(null);

        return options;
    }

    public static ImageLoader getNetworkManager() {
        return ImageLoader.getInstance();
    }

    public static View inflate(int resourceId) {
        // Inflates with a null parent, so the root element's XML layout params are not applied
        // until the view is attached somewhere.
        return LayoutInflater.from(appContext).inflate(resourceId, null);
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    public static ExecutorService getExecutor() {
        // Created on the first request and kept afterwards; the pool size is fixed at that moment.
        if (executor == null) executor = Executors.newFixedThreadPool(calcThreadCount());

        return executor;
    }

    private static int calcThreadCount() {
        // Four threads per core, clamped to the range 5 to 12. One core gives 4, raised to 5; two
        // cores give 8; four cores give 16, capped at 12.
        int count = Runtime.getRuntime().availableProcessors() * 4;
        if (count < MIN_POOL_SIZE) {
            count = MIN_POOL_SIZE;
        } else {
            count = Math.min(count, MAX_POOL_SIZE);
        }

        return count;
    }

    /**
     * Configuration passed to init. The setters return this for chaining. quickLoginAppId has no
     * setter and is assigned directly.
     */
    public static class SdkOptions {
        public String appId;
        public String authority = "";
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;
        public String sdkCategory;
        public String userAgent;
        public boolean uploadCrash = false;
        public boolean ignoreSslError = false;
        public boolean debuggable;
        public boolean logEnabled;
        public int versionCode;
        public int connectTimeout;
        public int readTimeout;
        public int retryCount;
        public int maxCacheSize;
        public int pageSize;
        public int themeId;
        public String quickLoginAppId;
        private String mainDir;

        /**
         * As a side effect, installs the given context as the SDK-wide appContext, so the most
         * recently constructed SdkOptions decides it.
         */
        public SdkOptions(Context context) {
            appContext = context;
        }

        public SdkOptions setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public SdkOptions setSdkBuildType(String type) {
            this.sdkBuildType = type;
            return this;
        }

        public SdkOptions setSdkCategory(String category) {
            this.sdkCategory = category;
            return this;
        }

        public SdkOptions setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public SdkOptions setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public String getMainDir() {
            // Lazily resolves the directory as sdkName under the external files dir, or under the
            // internal files dir when external storage is unavailable. The path is cached only
            // when FileUtil.ensureDirectory reports success. Otherwise the current value is
            // returned and the lookup repeats on the next call. appContext must be set before this
            // runs.
            if (TextUtils.isEmpty(mainDir)) {
                File dir = appContext.getExternalFilesDir(null);
                if (dir == null) {
                    dir = appContext.getFilesDir();
                }
                if (FileUtil.ensureDirectory(dir, sdkName)) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }

            return mainDir;
        }

        /**
         * Set main directory.
         */
        public SdkOptions setMainDir(String mainDir) {
            // A non-empty value bypasses the lazy lookup in getMainDir, while null or an empty
            // string re-enables it.
            this.mainDir = mainDir;
            return this;
        }

        public SdkOptions setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public SdkOptions setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public SdkOptions setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public SdkOptions setIgnoreSslError(boolean ignore) {
            this.ignoreSslError = ignore;
            return this;
        }

        public SdkOptions setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public SdkOptions setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public SdkOptions setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public SdkOptions setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public SdkOptions setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public SdkOptions setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public SdkOptions setMaxCacheSize(int maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public SdkOptions setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public SdkOptions setThemeId(int themeId) {
            this.themeId = themeId;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            // Lists only some of the options; the timeouts, sizes, versionCode and logEnabled are
            // left out.
            return "Options{"
                    + "appContext=" + appContext
                    + ", appId='" + appId + '\''
                    + ", authority='" + authority + '\''
                    + ", sdkName='" + sdkName + '\''
                    + ", sdkVersion='" + sdkVersion + '\''
                    + ", sdkBuildType='" + sdkBuildType + '\''
                    + ", mainDir='" + mainDir + '\''
                    + ", userAgent='" + userAgent + '\''
                    + ", uploadCrash=" + uploadCrash
                    + ", ignoreSslError=" + ignoreSslError
                    + ", debuggable=" + debuggable
                    + '}';
        }
    }

    /**
     * Holder for the current user, stored through setUserInfo. The fields start as empty strings
     * and become null only if a setter is given null.
     */
    public static class UserInfo {
        /**
         * User name.
         */
        public String name = "";
        /**
         * User id
         */
        public String id = "";
        /**
         * User login state.
         */
        public String state = "";

        public UserInfo setName(String name) {
            this.name = name;
            return this;
        }

        public UserInfo setId(String id) {
            this.id = id;
            return this;
        }

        public UserInfo setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            final StringBuilder sb = new StringBuilder("She{");
            sb.append("name='").append(name).append('\'');
            sb.append(", id='").append(id).append('\'');
            sb.append(", state='").append(state).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
