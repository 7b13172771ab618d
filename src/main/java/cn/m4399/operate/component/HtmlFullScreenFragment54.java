/*
 * Starts full-screen web pages and reroutes entry URLs that carry the "sdk_54kf" marker. The
 * builder's start() splits such an entry into a base URL and decoded key/value parameters. On API
 * 23 and above, or when no alternate_link is given, it opens CustomerServiceFragment54 with the
 * parsed URL, navigation and title. Otherwise it opens the configured fragment at the alternate
 * link. The static orientation field is reset on every start and filled only on the
 * CustomerServiceFragment54 path, so readers see the value from the latest launch.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Build;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    private static final String ALT_LINK_KEY = "alternate_link";
    public static String orientation;

    public static FragmentLauncher newBuilder() {
        return new FragmentLauncher();
    }

    public static class FragmentLauncher extends HtmlFragment.FragmentBuilder {
        /**
         * Splits on "?sdk_54kf". For "base?sdk_54kf&title=Help&x" this gives url "base", title
         * "Help" and x "". The leading empty pair adds an empty key. Each key and value is UTF-8
         * decoded, and a pair that fails decoding is skipped. A later duplicate key overwrites an
         * earlier one.
         */
        private Map<String, String> parseUrlParams(String vendorEntry) {
            final Map<String, String> params = new HashMap<>();
            final String[] split = vendorEntry.split("\\?sdk_54kf");
            params.put("url", split[0]);
            if (split.length > 1) {
                for (String pair : split[1].split("&")) {
                    final String[] ent = pair.split("=");
                    try {
                        final String k = URLDecoder.decode(ent[0], "UTF-8");
                        String v = "";
                        if (ent.length > 1) {
                            v = URLDecoder.decode(ent[1], "UTF-8");
                        }
                        params.put(k, v);
                    } catch (Exception ignore) {
                    }
                }

                // 把分隔符之后的剩余部分拼回 alternate_link
                if (vendorEntry.contains(ALT_LINK_KEY) && split.length > 2) {
                    final String url = params.get(ALT_LINK_KEY) + "?" + split[2];
                    params.put(ALT_LINK_KEY, url);
                }
            }
            return params;
        }

        @Override
        public void start(Activity activity, Class<? extends AbsActivity> clz) {
            final String entry = arguments.getString(KEY_ENTRY_URL);
            // Cleared on every launch so a previous launch's orientation does not carry over to
            // this one.
            orientation = "";
            AbsActivity.Builder builder;
            if (entry.contains("sdk_54kf")) {
                Map<String, String> args = parseUrlParams(entry);
                // Parameters that are absent come back as null from the map and are stored as null
                // in the arguments.
                if (AndroidVersion.sdkInt >= Build.VERSION_CODES.M || args.get(ALT_LINK_KEY) == null) {
                    arguments.putString(KEY_ENTRY_URL, args.get("url"));
                    arguments.putString(KEY_NAVIGATION, args.get("navigation"));
                    arguments.putString(KEY_FRAGMENT_TITLE, args.get("title"));
                    orientation = args.get("orientation");
                    builder = AbsActivity.with(activity, clz)
                            .setFragment(CustomerServiceFragment54.class)
                            .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .setArguments(arguments);
                } else {
                    // Only the entry URL is replaced; the title and other arguments set on the
                    // builder are kept.
                    arguments.putString(KEY_ENTRY_URL, args.get(ALT_LINK_KEY));
                    builder = AbsActivity.with(activity, clz)
                            .setFragment(fragmentClass)
                            .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .setArguments(arguments);
                }
                builder.start();
            } else {
                AbsActivity.with(activity, clz)
                        .setFragment(fragmentClass)
                        .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setArguments(arguments)
                        .start();
            }
        }
    }
}
