/*
 * Receives a banner's load result and passes its data string, the manager's current bubbleView and
 * a new BubbleShownCallback to UrlActions.handleUrlWithCallback. When that reports back, the
 * bubble's link is opened through the manager's openRouter. bubbleView is read when the result
 * arrives, not when this object is built.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.UrlActions;

class BubbleLoadCallback implements ResultCallback<String> {
    final Activity activity;
    final BubbleEntity entity;
    final AntiPopupManager manager;

    BubbleLoadCallback(AntiPopupManager manager, Activity activity, BubbleEntity entity) {
        this.manager = manager;
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public void onResult(OperationResult<String> ret) {
        UrlActions.handleUrlWithCallback(
                activity,
                manager.bubbleView,
                ret.getData(),
                new BubbleShownCallback(this));
    }
}
