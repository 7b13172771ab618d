/*
 * Hosts the recharge pages. It uses the configured orientation, and finishing it cancels the
 * current recharge through RechargeManager.cancel, which does nothing unless a recharge is in
 * progress.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * 显示充值过程相关的页面
 */
public class RechargeActivity extends AbsActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 按配置设置充值过程界面的屏幕方向
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish on every finish, so closing the page during a recharge reports
        // it as cancelled.
        RechargeManager.getInstance().cancel();
    }

}
