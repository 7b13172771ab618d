/*
 * Runs game-box authorization from a fragment that has no layout or view. onCreate checks that an
 * SDK config exists and that the environment both supports and provides a game box; if so, the
 * relay launches it with the action string from the arguments, and onActivityResult hands every
 * result back to the same relay. Otherwise the SDK is initialized again, a broken-state toast is
 * shown, a failure is sent to LoginManager, and the fragment finishes.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.OperateFragment;

/**
 * 通过游戏盒完成授权登录
 */
public class GameBoxFragment extends OperateFragment {
    /**
     * One relay per fragment: it launches the game box and also receives the result.
     */
    private final OauthRelay loginRelay = new OauthRelay();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        if (config != null && getEnvironment().isGameBoxSupported() && getEnvironment().getGameBox() != null) {
            loginRelay.launchGameBox(
                    GameBoxFragment.this,
                    getArguments().getString(
                            OauthRelay.ACTION_OAUTH_KEY,
                            "com.m4399.gamecenter.action.OAUTH"));
        } else {
            // Without a context the reinit is skipped, but the failure is still reported below; a
            // null config passes a null app id.
            if (getContext() != null) {
                // 状态异常时重新初始化 SDK
                OperateSdk.init(new OperateSdk.SdkOptions(
                        getContext().getApplicationContext())
                        .setAppId(config == null ? null : config.getGameKey())
                        .setVersionCode(SdkContext.versionCode)
                        .setSdkCategory(ResUtils.getStringById(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                        .setSdkVersion(SdkContext.getSdkVersion())
                        .setSdkBuildType("release")
                        .setAuthority("operate")
                        .setThemeId(ResUtils.getStyleId("m4399TranslucentFullscreenActivityTheme"))
                        // 0 keeps the network layer's own timeouts and retry count, as the
                        // game's init does.
                        .setConnectTimeout(0)
                        .setReadTimeout(0)
                        .setRetryCount(0)
                        .setMaxCacheSize(0)
                        .setPageSize(0)
                        .setLogEnabled(config != null && config.compatNotch())
                        .setUploadCrash(true)
                );
            }

            ToastUtils.show(ResUtils.getStringId(
                    "m4399_error_broken_state"));
            // The failure result carries the broken-state string resource id as its message
            // argument.
            LoginManager.getInstance().onOauthResult(
                    new OperationResult<>(
                            -153,
                            false,
                            ResUtils.getStringId("m4399_error_broken_state")
                    ));
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onPreCreate() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request and result codes are not filtered here; the relay receives them all.
        loginRelay.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }
}
