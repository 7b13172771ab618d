/*
 * Reports play activity through the shared CountdownTimer from SdkContext. start adds a listener
 * that reports each timer phase by name, plus a heartbeat ticker. When captcha is enabled and the
 * common SDK config exists, it also adds a ticker that periodically asks an abnormal-check
 * endpoint about the current account and may show a countdown alert. It then starts the timer with
 * gamewatcherInterval. Phase and heartbeat reports are sent without acting on the reply.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpRequest;

class PlaytimeReporter {
    private static final String HEARTBEAT_TAG = "APP_HEARTBEAT";
    private static final String COLLECT_URL = "https://stats.example/playtime/collect.html";

    /**
     * Static, so only the first start call on any instance sets up the timer.
     */
    private static boolean reported = false;

    /**
     * Sends a GET with the action name and device id. The callback is empty, so failed reports are
     * neither logged nor retried.
     */
    private static void reportAction(String action) {
        HttpRequest request = HttpRequest.get()
                .url(COLLECT_URL)
                .param("action", action)
                .param("device", SdkContext.getInstance().getDeviceId());
        request.send(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {

            }
        });
    }

    private CountdownTimer.Listener createActionListener() {
        return new CountdownTimer.Listener() {
            @Override
            public void onPhase(CountdownTimer.Phase phase) {
                reportAction(phase.name());
            }
        };
    }

    private CountdownTimer.Ticker createHeartbeatTask(final int threshold) {
        return new CountdownTimer.Ticker(threshold) {
            @Override
            public void onTick(boolean forward, long index, long total, long tick) {
                // Only forward ticks count. Example: threshold 60 with ticks of 25 gives 25, 50,
                // then 75, which reports and keeps 15. Subtracting instead of resetting keeps the
                // overshoot, so reports average one per threshold.
                if (forward) {
                    elapsed += tick;
                    if (elapsed >= this.threshold) {
                        elapsed -= this.threshold;
                        reportAction(HEARTBEAT_TAG);
                    }
                }
            }
        };
    }

    private CountdownTimer.Ticker createAbnormalCheckTask(final int threshold) {
        return new CountdownTimer.Ticker(threshold) {
            private static final String ABNORMAL_CHECK_URL = "https://api.example/openapiv2/oauth-abnormalCheck.html";
            private static final int ABNORMAL_CHECK_CODE = 105;

            @Override
            public void onTick(boolean forward, long index, long total, long tick) {
                // Unlike the heartbeat, this counts ticks in either direction.
                elapsed += tick;
                if (elapsed >= this.threshold) {
                    elapsed -= this.threshold;

                    AccountData data = getContext().getAccountData();
                    // Without valid account data the interval passes with no request, and elapsed
                    // has already been reduced, so no catch-up follows.
                    if (data.isValid()) {
                        sendAbnormalCheck(data.state);
                    }
                }
            }

            private void sendAbnormalCheck(String state) {
                HttpRequest request = HttpRequest.get()
                        .url(ABNORMAL_CHECK_URL)
                        .param("device", getContext().getDeviceId())
                        .param("state", state);

                request.send(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> result) {
                        // Only code 105 shows the alert, and any other code or failed request is
                        // ignored. The button text falls back to the localized confirm string, and
                        // the countdown to 30.
                        if (result.getCode() == ABNORMAL_CHECK_CODE) {
                            JSONObject data = result.getData().getData();
                            if (data != null) {
                                String msg = data.optString("content");
                                String ok = data.optString("btn_ok", ResUtils.getStringById(ResUtils.getStringId("m4399_action_confirm")));
                                CountdownAlert.show(msg, ok, data.optInt("time", 30));
                            }
                        }
                    }
                });
            }
        };
    }

    private SdkContext getContext() {
        return SdkContext.getInstance();
    }

    void start() {
        if (reported) return;
        // Set before setup, so a later call never adds a second set of listeners and tasks.
        reported = true;

        ConfigResponse.OperateConfig config = getContext().getOperateConfig();
        CountdownTimer timer = getContext().getCountdownTimer();
        timer.addListener(createActionListener());
        timer.addTask(createHeartbeatTask(config.heartbeatInterval));

        if (config.captchaEnabled) {
            JSONObject commonConfig = getContext().getConfigResponse().getCommonConfig().sdkConfig;
            if (commonConfig != null) {
                // The check interval defaults to 600 when "every_time" is missing.
                timer.addTask(createAbnormalCheckTask(commonConfig.optInt("every_time", 600)));
            }
        }
        timer.start(config.gamewatcherInterval);
    }


}
