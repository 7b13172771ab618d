/*
 * Builds an error record through chained setters into an insertion-ordered map and logs the whole
 * map as a warning on report.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what went wrong, then report() writes it to the log.
 */
public class ErrorReporter {
    /**
     * LinkedHashMap keeps the order in which fields were first set, so the log lists them in call
     * order; setting a key again replaces its value but keeps its place.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public ErrorReporter setEvent(String event) {
        return put("event", event);
    }

    public ErrorReporter setCode(int code) {
        return put("code", code);
    }

    public ErrorReporter setMessage(String message) {
        return put("message", message);
    }

    public ErrorReporter setDetail(String detail) {
        return put("detail", detail);
    }

    public ErrorReporter setUrl(String url) {
        return put("url", url);
    }

    public ErrorReporter setUserAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public ErrorReporter setParams(Map<?, ?> params) {
        return put("params", params);
    }

    public ErrorReporter setIntent(Intent intent) {
        // The intent is stored as its URI string form, or as null.
        return put("intent", intent == null ? null : intent.toUri(0));
    }

    public ErrorReporter setException(Throwable e) {
        return put("exception", e);
    }

    public ErrorReporter setPage(String page) {
        return put("page", page);
    }

    public ErrorReporter setActivity(Activity activity) {
        // An activity is recorded under the same page key, so it and setPage overwrite each other.
        return setPage(activity == null ? null : activity.getClass().getSimpleName());
    }

    public void report() {
        // report does not clear the map, so a reused reporter carries earlier fields into later
        // reports.
        Logger.warn("error report: %s", fields);
    }

    private ErrorReporter put(String key, Object value) {
        fields.put(key, value);
        return this;
    }
}
