/*
 * Checks a JSON config reply and splits it into typed views. validate requires code 200 and the
 * operate, popwindow and common sections under result. parseConfig then reads sections of the same
 * names from the object it is given: it builds OperateConfig, PopwindowConfig and SdkConfig, keeps
 * pay_config as raw JSON and starts a fresh SwitchState. The nested classes fill their fields in
 * their constructors with JSONObject's opt methods, so a missing key gives 0, false, an empty
 * string or a stated default rather than an exception. The getters return what the last
 * parseConfig stored, and null before any call.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

/**
 * Response of the config request.
 */
public class ConfigResponse implements JsonResponseHandler {

    private OperateConfig operateConfig;
    private PopwindowConfig popwindowConfig;
    private SdkConfig commonConfig;
    private SwitchState switchState;
    private JSONObject payConfig;

    @Override
    public boolean validate(int rawCode, JSONObject content) {
        // Each requireKey path is result followed by a section name, matching the sections
        // parseConfig reads; pay_config is not required.
        return new JsonChecker()
                .requireValue(200, "code")
                .requireKey(new String[]{"result", "operate_config"})
                .requireKey(new String[]{"result", "popwindow_config"})
                .requireKey(new String[]{"result", "common_config"}).check(content);
    }

    @Override
    public void parseConfig(JSONObject rawConfig) {
        // The three sections must be present in rawConfig, since each constructor calls methods on
        // the object it receives without a null check.
        operateConfig = new OperateConfig(rawConfig.optJSONObject("operate_config"));
        popwindowConfig = new PopwindowConfig(rawConfig.optJSONObject("popwindow_config"));
        commonConfig = new SdkConfig(rawConfig.optJSONObject("common_config"));
        // The new SwitchState starts enabled and replaces the earlier one, so getSwitchState after
        // a parse returns an enabled state.
        switchState = new SwitchState();
        // Optional: null when pay_config is missing or is not a JSON object.
        payConfig = rawConfig.optJSONObject("pay_config");
    }

    public JSONObject getPayConfig() {
        return payConfig;
    }

    public OperateConfig getOperateConfig() {
        return operateConfig;
    }

    public PopwindowConfig getPopwindowConfig() {
        return popwindowConfig;
    }

    public SdkConfig getCommonConfig() {
        return commonConfig;
    }

    public SwitchState getSwitchState() {
        return switchState;
    }

    /**
     * Flat view of operate_config, filled entirely in the constructor; most switches count as on
     * only when their value is exactly 1.
     */
    public static class OperateConfig {

        /**
         * Fallbacks used when heartbeat_time_interval or gamewatcher_time_interval is missing or
         * not numeric.
         */
        private static final int DEFAULT_HEARTBEAT_INTERVAL = 20;
        private static final int DEFAULT_GAMEWATCHER_INTERVAL = 5;
        private static final int DEFAULT_PING_THRESHOLD = 3;

        /**
         * The whole section as received, for keys that have no field here.
         */
        public JSONObject rawConfig;

        public boolean autoUpdateEnabled;

        public int heartbeatInterval;

        public int gamewatcherInterval;

        public boolean captchaEnabled;

        public boolean gameShareEnabled;

        public boolean customerServiceEnabled;

        public boolean guangzhouKeysValid;

        public boolean gameMtState;
        public String gameMtTitle;
        public String gameMtContent;
        public boolean gameMtCancelable;

        public String gameUnion;
        public String gameName;
        public String gameClientId;

        public String gameCircleAction;
        public String gameCircleWap;
        public String giftAction;
        public String giftWap;
        public String raidersAction;
        public String raidersWap;
        public String customerTel;
        public String commonQq;
        public String commonQqUrl;
        public String myCouponUrl;
        public String moreCouponUrl;
        public String customerUrl;
        public boolean gameboxAuthLoginEnabled;
        public String gamePingAddress;
        public int pingThresholdMin, pingThresholdMax;

        OperateConfig(JSONObject config) {
            rawConfig = config;
            // True only if ArrayChecks.allNotEmpty accepts both the client key and the client id.
            guangzhouKeysValid = ArrayChecks.allNotEmpty(new CharSequence[]{config.optString("guangzhou_client_key")
                    , config.optString("guangzhou_client_id")});
            myCouponUrl = config.optString("my_coupon_url");
            moreCouponUrl = config.optString("more_coupon_url");
            // Values other than 1, including 2 or a missing key, leave the switch off.
            customerServiceEnabled = config.optInt("switch_customer_service") == 1;
            customerUrl = config.optString("customer_url");
            gameMtState = config.optInt("game_mt_state") == 1;
            gameboxAuthLoginEnabled = config.optInt("switch_gamebox_auth_login") == 1;
            autoUpdateEnabled = config.optInt("switch_auto_update") == 1;
            gameMtTitle = config.optString("game_mt_title");
            gameMtContent = config.optString("game_mt_content");
            gameMtCancelable = config.optInt("game_mt_cancelable") == 1;
            heartbeatInterval = config.optInt("heartbeat_time_interval", DEFAULT_HEARTBEAT_INTERVAL);
            gamewatcherInterval = config.optInt("gamewatcher_time_interval", DEFAULT_GAMEWATCHER_INTERVAL);
            // Unlike the other switches, captcha is on only for the value 3; a value of 1 leaves
            // it off.
            captchaEnabled = config.optInt("captcha_switch") == 3;
            gameUnion = config.optString("game_union");
            gameName = config.optString("game_name");
            gameClientId = config.optString("game_client_id");
            // The isNull guard keeps out the text "null", which optString returns for a JSON null.
            // The field stays null when the key is missing or null, while the other string fields
            // fall back to an empty string.
            if (!config.isNull("game_circle_action")) {
                gameCircleAction = config.optString("game_circle_action");
            }
            giftAction = config.optString("gift_action");
            raidersAction = config.optString("raiders_action");
            gameCircleWap = config.optString("game_circle_wap");
            giftWap = config.optString("gift_wap");
            raidersWap = config.optString("raiders_wap");
            // Falls back to the built-in number unless ArrayChecks.allNotEmpty accepts
            // customer_tel.
            customerTel = ArrayChecks.allNotEmpty(new CharSequence[]{config.optString("customer_tel")}) ?
                    config.optString("customer_tel") : "400-555-0100,3";
            commonQq = config.optString("common_qq");
            commonQqUrl = config.optString("common_qq_url");
            // Any positive value turns sharing on, so 2 counts as well as 1.
            gameShareEnabled = config.optInt("game_share_switch") > 0;
            gamePingAddress = config.optString("game_ping_address");
            // Expects "min;max", e.g. "30;80" gives 30 and 80, and parts after the second are
            // ignored. Without a part after ";" both stay 0. A non-integer part throws
            // NumberFormatException.
            String threshold = config.optString("game_ping_threshold", "");
            if (threshold.split(";").length > 1) {
                pingThresholdMin = Integer.parseInt(threshold.split(";")[0]);
                pingThresholdMax = Integer.parseInt(threshold.split(";")[1]);
            }
        }
    }

    /**
     * Read-only view of popwindow_config; every field is final and set once here.
     */
    public static class PopwindowConfig {

        public final boolean gameAssistEnabled;
        public final boolean gameCircleType;
        public final boolean hasGameForums;
        public final String gameCircleId;
        public final int gameBoxId;
        public final int gameForumsId;
        public final String userCenterUrl;
        public final String gamestoreDownloadUrl;
        public final String gamestoreApkDownloadUrl;

        PopwindowConfig(JSONObject config) {
            gameAssistEnabled = config.optInt("game_assist_enabled") == 1;
            gameBoxId = config.optInt("game_box_id", 0);
            // Defaults to 0, which leaves hasGameForums false; only a positive id counts as having
            // forums.
            gameForumsId = config.optInt("game_forums_id", 0);
            gameCircleId = config.optString("game_circle_id");
            userCenterUrl = config.optString("user_center_url", "");
            // Only 1 sets gameCircleType; 0, any other value and a missing key give false.
            gameCircleType = config.optInt("game_circle_type", 0) == 1;
            gamestoreDownloadUrl = config.optString("gamestore_download_url");
            gamestoreApkDownloadUrl = config.optString("gamestore_apk_download_url");
            // Represents if has game-forums
            hasGameForums = gameForumsId > 0;
        }
    }

    /**
     * View of common_config. Its optional sub-objects for ads, coupons, captcha and health are
     * each checked for null before use.
     */
    public static class SdkConfig {
        public JSONObject sdkConfig;
        public JSONObject captchaConfig;
        public JSONObject couponConfig;
        public Boolean healthEnabled;
        public int failTimes;
        public String healthTitle;
        public String healthContent;
        public ButtonConfig[] buttons;
        /**
         * Default kept when sdk_config_ad is missing or its secret is empty; hasSecret then stays
         * false.
         */
        public String secret = "{AD_SECRET_PLACEHOLDER}";
        public boolean hasSecret;
        public Boolean moreCouponEnabled;
        /**
         * Replaced only by a positive default_interval inside sdk_config_ad.
         */
        public int adInterval = 75;

        SdkConfig(JSONObject config) {
            sdkConfig = config;

            couponConfig = config.optJSONObject("sdk_config_coupon");
            captchaConfig = config.optJSONObject("sdk_config_captcha");
            JSONObject adConfig = config.optJSONObject("sdk_config_ad");
            if (null != adConfig) {
                String secret = adConfig.optString("secret");
                if (!TextUtils.isEmpty(secret)) {
                    // The received secret is wrapped in braces, so abc is stored as {abc}, the
                    // same shape as the default.
                    this.secret = "{" + secret + "}";
                    hasSecret = true;
                }
                int defInterval = adConfig.optInt("default_interval", 0);
                // A zero, negative or missing default_interval keeps 75; a value of 90 replaces
                // it.
                if (defInterval > 0) {
                    this.adInterval = defInterval;
                }
            }

            // Needs a sdk_config_coupon object and more_coupon_enable equal to 1. The flag is read
            // from common_config itself, not from the coupon object.
            moreCouponEnabled = couponConfig != null && 1 == config.optInt("more_coupon_enable", 0);

            JSONObject healthConfig = config.optJSONObject("sdk_config_health");
            // The presence of the sdk_config_health object alone enables health; failTimes is 0
            // when fail_times is missing.
            healthEnabled = healthConfig != null;
            if (healthEnabled) {
                failTimes = healthConfig.optInt("fail_times");
                JSONObject content = healthConfig.optJSONObject("config");
                // Without a config object, healthTitle, healthContent and buttons stay null.
                if (content != null) {
                    healthTitle = content.optString("title");
                    healthContent = content.optString("content");
                    JSONArray buttons = content.optJSONArray("buttons");
                    if (buttons != null) {
                        // One entry per array element, in array order; buttons stays null when the
                        // array is absent and is empty for []. Every element must be a JSON
                        // object, because parse calls methods on what optJSONObject returns.
                        this.buttons = new ButtonConfig[buttons.length()];
                        for (int j = 0; j < this.buttons.length; j++) {
                            this.buttons[j] = new ButtonConfig();
                            this.buttons[j].parse(buttons.optJSONObject(j));
                        }
                    }
                }
            }
        }

        /**
         * Holds a button's func and name, each an empty string when missing. parse is private, but
         * the enclosing SdkConfig can call it because nested classes share private access.
         */
        public static class ButtonConfig {
            public String func;
            public String name;

            private void parse(JSONObject rawConfig) {
                this.func = rawConfig.optString("func");
                this.name = rawConfig.optString("name");
            }
        }
    }

    /**
     * Mutable on/off flag that starts enabled; only setEnabled changes it.
     */
    public static class SwitchState {

        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
