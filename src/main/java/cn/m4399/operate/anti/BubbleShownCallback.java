package cn.m4399.operate.anti;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

/**
 * Once UrlActions reports back, this opens the router for the bubble's link. openRouter ignores a
 * dead activity or a null link.
 */
class BubbleShownCallback implements ResultCallback<Void> {
    final BubbleLoadCallback loadCallback;

    BubbleShownCallback(BubbleLoadCallback callback) {
        loadCallback = callback;
    }

    @Override
    public void onResult(OperationResult<Void> ret) {
        loadCallback.manager.openRouter(loadCallback.activity, loadCallback.entity.link);
    }
}
