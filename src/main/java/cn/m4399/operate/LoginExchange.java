package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

public class LoginExchange {
    /**
     * Exchanges the login token; code 100 reports success to callback,
     * other successful responses report the error fields to errorCallback.
     */
    public static void exchangeLoginToken(String accountServer,
                                    Map<String, String> params,
                                    final LoginCallback callback,
                                    final LoginCallback2 errorCallback) {
        HttpRequest request = HttpRequest.create().url(accountServer).params(params);
        ResultCallback exchangeCall = new ResultCallback<LoginExchangeData>() {
            @Override
            public void onResult(OperationResult<LoginExchangeData> result) {
                Logger.debug("****** 4.0 Login-Exchange token: %s", result);
                Logger.info("====== 4.0 Login-Exchange token: %s", result.isSuccess());

                // Only a successful result has its payload read. For code 100 the account is
                // copied from that payload, and the first argument to onSuccess is always 0L.
                if (result.isSuccess()) {
                    LoginExchangeData exchangeData = result.getData();
                    if (result.getCode() == 100) {
                        callback.onSuccess(0L, result.getMessage(), LoginAccount.copyOf(exchangeData));
                    } else {
                        // A successful response with a code other than 100 goes to errorCallback. It
                        // reports the payload's own error fields, not the result's code and
                        // message.
                        errorCallback.onError(exchangeData.errorCode, exchangeData.errorMessage);
                    }
                } else {
                    // Failures go to callback, never to errorCallback.
                    QuickLoginManager.notifyFailure(callback, result.getCode(), result.getMessage());
                }
            }
        };
        request.send(LoginExchangeData.class, exchangeCall);
    }

    /**
     * Exchanges the login token for the account chosen from the list (its id goes as username);
     * code 100 reports success, anything else a failure.
     */
    public static void exchangeLoginTokenForAccount(String accountServer, Map<String, String> params, final LoginCallback callback) {
        HttpRequest request = HttpRequest.create().url(accountServer).params(params);
        ResultCallback exchangeCall = new ResultCallback<LoginExchangeData>() {
            @Override
            public void onResult(OperationResult<LoginExchangeData> result) {
                Logger.debug("****** 5.0 Login-Exchange token: %s", result);
                Logger.info("====== 5.0 Login-Exchange token: %s", result.isSuccess());

                if (result.isSuccess()) {
                    LoginExchangeData exchangeData = result.getData();
                    if (result.getCode() == 100) {
                        callback.onSuccess(0L, result.getMessage(), LoginAccount.copyOf(exchangeData));
                    } else {
                        // Unlike the 4.0 path, a non-100 success is reported like a failed
                        // request, using the result's code and message.
                        QuickLoginManager.notifyFailure(callback, result.getCode(), result.getMessage());
                    }
                } else {
                    QuickLoginManager.notifyFailure(callback, result.getCode(), result.getMessage());
                }
            }
        };
        request.send(LoginExchangeData.class, exchangeCall);
    }
}
