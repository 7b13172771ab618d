/*
 * Sends two requests to the open API and hands back the parsed JsonResult. The first is a GET for
 * complaint info, built from the configured game key and the current user's state. The second is a
 * POST for a game URL, carrying state, type and device. Only the complaint request checks the
 * outcome: anything other than a successful 200 reaches the caller as a generic failed result.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

public class ComplaintRequester {

    private static final String COMPLAINT_INFO_URL_FORMAT =
            "https://m.openapi.example/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";
    public static final String GAME_URL = "https://m.openapi.example/openapiv2/game-geturl.html";

    public static final String KEY_COMPLAINT_LIST = "complaintList";

    private SdkContext sdkContext() {
        return SdkContext.getInstance();
    }

    public void requestComplaintInfo(final ResultCallback<JsonResult> callback) {
        // After formatting, any "|" in the game key or state is percent-encoded as %7C, because
        // these values go raw into the query string and the format string has no pipes of its own.
        HttpRequest requester = HttpRequest.get().url(
                String.format(COMPLAINT_INFO_URL_FORMAT,
                        OperateCenter.getInstance().getConfig().getGameKey(),
                        sdkContext().getUser().state).replace("|", "%7C"));

        requester.execute(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                // Both transport success and code 200 are required. Otherwise the caller gets
                // FAILED_RESULT, and the original code and message are dropped.
                if (result.isSuccess() && result.getCode() == 200) {
                    callback.onResult(result);
                } else {
                    callback.onResult(new OperationResult<JsonResult>(
                            OperationResult.FAILED_RESULT));
                }
            }
        });
    }

    public void requestGameUrl(String type, final ResultCallback<JsonResult> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("state", sdkContext().getUser().state);
        params.put("type", type);
        params.put("device", sdkContext().getDevice());
        HttpRequest requester = HttpRequest.post().url(GAME_URL).params(params);
        requester.execute(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                // The result is passed through unchanged, so the caller must check success itself.
                callback.onResult(result);
            }
        });
    }
}
