/*
 * Loads a secondary SDK from a dex stream, starts it by reflection, and then forwards
 * authentication requests through a fresh ShieldRequest per call. The initialized flag links the
 * two phases: request only proceeds after init has succeeded, and otherwise reports code 10021
 * straight to the listener.
 */
package com.unicom.xiaowo.account.shield.core;

import android.content.Context;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.util.ByteUtil;
import com.unicom.xiaowo.account.shield.util.FileUtil;
import com.unicom.xiaowo.account.shield.util.HostReporter;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SdkLoader {
    private static volatile SdkLoader instance;
    /**
     * Set only when both loading and reflective init succeed, and never reset to false afterwards.
     */
    private boolean initialized = false;

    private SdkLoader() {}

    /**
     * Double-checked locking; the volatile instance field makes the constructed object visible to
     * threads that skip the lock.
     */
    public static SdkLoader getInstance() {
        if (instance == null) {
            synchronized (SdkLoader.class) {
                if (instance == null) {
                    instance = new SdkLoader();
                }
            }
        }
        return instance;
    }

    public static String getVersion() {
        return "";
    }

    private boolean loadSdk(Context ctx) {
        InputStream is = null;
        try {
            is = FileUtil.openPrimaryStream(ctx);
            // The fallback source is tried only when the primary stream is null.
            if (is == null) {
                is = FileUtil.openFallbackStream(ctx);
            }
            if (is == null) return false;

            // The dex bytes are written to disk before the loader is built from the same path, and
            // cleanUp runs whether or not a loader was created.
            FileUtil.writeDex(ctx, FileUtil.readBytes(is));
            DexClassLoader loader = FileUtil.loadDex(ctx, FileUtil.getDexPath(ctx));
            FileUtil.cleanUp(ctx);
            if (loader == null) {
                HostReporter.error("sdk load fail");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit after the stream was opened, including the early returns above.
            if (is != null) {
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return false;
    }

    // Calls getInstance() and init(Context, String, String) on the loaded SDK's entry class via reflection
    private void initSdk(Context ctx, String appId, String appKey) throws Exception {
        // init calls this only after loadSdk returned true, so the class loader comes from that
        // load.
        DexClassLoader cl = FileUtil.getClassLoader();
        String className = new String(ByteUtil.decode(""));
        Class<?> clazz = cl.loadClass(className);
        // Passing clazz as the receiver works for a static getInstance because Method.invoke
        // ignores the receiver for static methods.
        Object mainObj = clazz.getMethod("getInstance").invoke(clazz);
        clazz.getMethod("init", Context.class, String.class, String.class)
                .invoke(mainObj, ctx, appId, appKey);
    }

    /**
     * Builds the same JSON shape as ResultCallback.onErrorWithTrace but calls the listener
     * directly, with no once-only guard.
     */
    private void notifyResult(ResultListener listener, int code, String msg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("resultCode", code);
            obj.put("resultMsg", msg);
            obj.put("resultData", "");
            obj.put("traceId", "");
            obj.put("operatorType", "CU");
            listener.onResult(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on a failed load or any reflection error; the cause is only printed, not
     * passed to the caller.
     */
    public boolean init(Context ctx, String appId, String appKey) {
        try {
            if (!loadSdk(ctx)) {
                throw new Exception("初始化失败");
            }
            initSdk(ctx, appId, appKey);
            initialized = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call gets its own ShieldRequest, and the anonymous callback relays its JSON string
     * unchanged to the listener.
     */
    public void request(Context ctx, int timeout, int isCache, final ResultListener listener) {
        if (!initialized) {
            notifyResult(listener, 10021, "初始化失败");
            return;
        }
        ShieldRequest req = new ShieldRequest();
        req.request(ctx, timeout, isCache, new ShieldRequest.AuthCallback() {
            @Override
            public void onResult(String result) {
                listener.onResult(result);
            }
        });
    }

    public void setDebug(boolean enabled) {
        HostReporter.setDebug(enabled);
    }
}
