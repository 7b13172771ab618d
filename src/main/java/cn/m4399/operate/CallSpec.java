/*
 * Turns the "name" field of a JSON object, a semicolon-separated list of call strings, into
 * CallSpec entries. Each entry keeps the string, the UrlScheme it maps to, and the arguments
 * written between its brackets, and strings that map to UrlScheme.None are dropped. handleTid acts
 * only on a spec with three arguments whose first is "tid": it copies the other two into TidConfig
 * and saves them in the database.
 */
package cn.m4399.operate;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CallSpec {
    public String[] args;
    public UrlScheme type;
    private String name;

    private CallSpec(String name) {
        this.name = name;
    }

    private CallSpec(String name, UrlScheme type) {
        this.name = name;
        this.type = type;
    }

    private static void handleTid(CallSpec spec) {
        if (spec.args.length != 3) {
            return;
        }

        if (TextUtils.equals("tid", spec.args[0])) {
            Context ctx = ContextHolder.getInstance().context;
            TidConfig tid = TidConfig.getInstance();
            // Both values must be non-empty, or neither TidConfig nor the database changes.
            if (!TextUtils.isEmpty(spec.args[1]) && !TextUtils.isEmpty(spec.args[2])) {
                tid.id = spec.args[1];
                tid.value = spec.args[2];

                TidDbHelper dbHelper = new TidDbHelper(ctx);

                try {
                    // A failed save is ignored, and TidConfig keeps the new values; the helper is
                    // closed in either case.
                    dbHelper.save(AppInfoProvider.getInstance(ctx).getAppId(),
                            AppInfoProvider.getInstance(ctx).getPackageName(), tid.id, tid.value);
                } catch (Exception ignore) {
                } finally {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Never returns null: a null object or an empty "name" gives an empty list, and the kept specs
     * follow the order of the names.
     */
    public static List<CallSpec> parseAll(JSONObject object) {
        List<CallSpec> specs = new ArrayList<>();

        if (object == null) {
            return specs;
        }

        String[] names = splitNames(object.optString("name", ""));
        if (names == null) {
            return specs;
        }
        for (int i = 0; i < names.length; i++) {
            final UrlScheme scheme = UrlScheme.fromUrl(names[i]);
            if (scheme != UrlScheme.None) {
                CallSpec callSpec = new CallSpec(names[i], scheme);
                callSpec.args = parseArgs(names[i]);
                specs.add(callSpec);
            }
        }

        return specs;
    }

    /**
     * Example: "call('tid', 'a1', \"b2\")" gives ["tid", "a1", "b2"] and "call()" gives an empty
     * array. The result is null when either bracket is missing or ')' comes before '('.
     */
    private static String[] parseArgs(String url) {
        List<String> result = new ArrayList<>();

        int begin = url.indexOf('(');
        int end = url.lastIndexOf(')');
        if (begin != -1 && end != -1 && end > begin) {
            String paramWrapped = url.substring(begin + 1, end);
            String[] params = paramWrapped.split(",");
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (!TextUtils.isEmpty(params[i])) {
                        // Quotes are stripped anywhere in a piece, not only at its ends, and a
                        // piece of only spaces is kept as an empty string.
                        result.add(params[i].trim().replaceAll("'", "").replaceAll("\"", ""));
                    }
                }
            }
        } else {
            return null;
        }

        return result.toArray(new String[0]);
    }

    private static String[] splitNames(String names) {
        // String.split drops trailing empty pieces, so "a;b;" yields two names.
        return TextUtils.isEmpty(names) ? null : names.split(";");
    }

    private String getName() {
        return name;
    }

    private UrlScheme getType() {
        return type;
    }

    private String[] getArgs() {
        return args;
    }
}
