/*
 * Shows the real-name verification web page as a fragment inside OperateActivity and, once the
 * page reports success, confirms it against the account when the fragment is destroyed. The static
 * open and openAfterCheck entry points store the layout flag and the caller's callback in static
 * fields, then launch the activity with the fragment class, title and address; openAfterCheck
 * first asks UrlHelper for the address. The page talks back through send, which sets realNameDone
 * and may close the fragment. On destroy, a set flag triggers bindIdCard: an account refresh, then
 * a session request, then the stored callback. A close broadcast shared with the other user-center
 * views dismisses the fragment.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends HtmlFragment {
    /**
     * Page type passed to UrlHelper.fetch to look up the real-name page address.
     */
    private static final String REALNAME_TYPE = "REALNAME";

    /**
     * Shared by every instance: each open or openAfterCheck call replaces it, and bindIdCard reads
     * it only when the verification passes.
     */
    private static ResultCallback<Void> sResultCallback;
    /**
     * Shared layout flag read by initViews for applyPadding; as with the callback, the latest open
     * call wins.
     */
    private static boolean sShowBack;

    /**
     * Set by send when the page reports success; read only in onDestroy to decide whether to
     * confirm the verification.
     */
    private boolean realNameDone;

    // 显示对话框之后，用于关闭的广播接收器，对话框消失之后请及时注销
    private BroadcastReceiver receiver;

    /**
     * Body area of the layout; a tap on it closes all user-center views, and applyPadding adjusts
     * it.
     */
    protected RelativeLayout parentLayout;

    public BindIdCardFragment() {
        super();
    }

    /**
     * A new launcher per call, so no builder state carries over between launches.
     */
    public static FragmentLauncher createLauncher() {
        return new FragmentLauncher();
    }

    /**
     * 补充实名信息
     *
     * @param showBack 传给 applyPadding 的布局参数
     * @param title    UI 的标题
     * @param url      绑定连接
     * @param callback 完成后，是否成功的回调
     */
    public static void open(@NonNull Activity activity, boolean showBack,
                            @NonNull String title, String url, ResultCallback<Void> callback) {
        // The values go into static fields because the launcher only carries the fragment class
        // and arguments; the fragment created later reads them in initViews and bindIdCard.
        BindIdCardFragment.sShowBack = showBack;
        BindIdCardFragment.sResultCallback = callback;

        BindIdCardFragment.createLauncher()
                .fragment(BindIdCardFragment.class).url(url)
                .title(title)
                .launch(activity, OperateActivity.class);
    }

    /**
     * 先通过 UrlHelper 获取实名页面地址，成功后打开该页面，失败时提示无网络
     *
     * @param showBack 传给 applyPadding 的布局参数
     * @param callback 完成实名验证之后的回调结果
     */
    public static void openAfterCheck(final Activity activity, final boolean showBack,
                                      final ResultCallback<Void> callback) {
        // Set before the address fetch, so they are replaced even when the fetch fails and nothing
        // opens.
        BindIdCardFragment.sShowBack = showBack;
        BindIdCardFragment.sResultCallback = callback;

        UrlHelper.fetch(activity, REALNAME_TYPE, new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> result) {
                if (result.isSuccess()) {
                    createLauncher()
                            .fragment(BindIdCardFragment.class).url(result.getData())
                            .title(ResUtils.getStringId("m4399_ope_setting_id_bind"))
                            .launch(activity, OperateActivity.class);
                } else {
                    // On failure no page opens and the stored callback is never called.
                    ToastUtils.show(ResUtils.getStringId("m4399_ope_provider_no_network"));
                }
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    private void initNavBar() {
        // 初始化导航栏
        NavigationBar navigationBar = new NavigationBar(findView(ResUtils.getIdId("m4399_ope_id_ll_container")));
        // This tool button closes every user-center view through closeDialog, not only this
        // fragment.
        navigationBar.addToolButton(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    // 实名完成后，调用 API 确认实名并刷新帐号信息
    private void bindIdCard() {
        // Two-step confirmation: refresh the account first, then request a session with the fresh
        // data; a failure at either step only shows its message.
        SdkContext.getInstance().refreshAccount(new ResultCallback<AccountData>() {
            @Override
            public void onResult(OperationResult<AccountData> result) {
                if (result.isSuccess()) {
                    SdkContext.getInstance().getSession().requestSession(
                            getActivity(),
                            result.getData(), true, new ResultCallback<ActionStatus>() {

                                @Override
                                public void onResult(OperationResult<ActionStatus> result) {
                                    int code = result.getCode();
                                    // A success result carrying code 401, 402 or 403 is still
                                    // handled as a failure, so the message is shown and the
                                    // caller's callback is skipped; for example isSuccess true
                                    // with code 402 returns here.
                                    if (!result.isSuccess() || code == 401 || code == 402 || code == 403) {
                                        ToastUtils.show(result.getMessage());
                                        return;
                                    }

                                    // 刷新帐号信息
                                    SdkContext.getInstance().refreshAccount(null);

                                    // The caller's callback is told SUCCESS once the verification
                                    // passes. It is not called when the load or the verification fails.
                                    if (sResultCallback != null) {
                                        sResultCallback.onResult(OperationResult.SUCCESS);
                                    }
                                }
                            });

                } else {
                    ToastUtils.show(result.getMessage());
                }
            }
        });
    }

    /**
     * Dismisses this fragment whenever any user-center view sends the close broadcast, including
     * closeDialog here.
     */
    private void registerReceiver(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors during dismissal are caught and printed so they don't escape
                    // onReceive.
                    dismissFragment();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, UserCenterUtils.createCloseFilter());
    }

    /**
     * 初始化页面 UI 布局与事件处理
     */
    @Override
    protected void initViews() {
        super.initViews();

        // 注册关闭广播接收器
        if (null != getActivity()) {
            // Registered only when attached to an activity; onDestroy unregisters under the same
            // check.
            registerReceiver(getActivity());
        }

        // 对话框主体区域，提供点击关闭的额外处理
        parentLayout = (RelativeLayout) findView(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Uses the showBack value from the latest open call, not a per-instance argument.
        UserCenterUtils.applyPadding(parentLayout, sShowBack);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bound before the base class's setup runs, registering this object, whose send method the
        // page calls, under the name AppBridge.
        jsBridge.bind(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);

        initNavBar();
    }

    /**
     * 脚本事件接收器，回调通知，名称同 <code>send()</code> 方法名称，没有返回值
     *
     * @param param 参数
     */
    @JavascriptInterface
    @Keep
    public void send(String param) {
        try {
            // Expects an object with a name and an optional params object; malformed JSON is
            // printed and leaves the state unchanged.
            JSONObject jobj = new JSONObject(param);
            JSONObject params = jobj.optJSONObject("params");
            String name = jobj.optString("name", "");
            // The success event only marks the flag and leaves the page open, so confirmation
            // waits for onDestroy; for example a name of sec:abroad/realname/success sets
            // realNameDone and nothing else.
            if ("sec:abroad/realname/success".equals(name)) {
                // 实名完成
                realNameDone = true;
            } else if (null != params) {
                // Any other message whose params.ok reads as the string 1 also marks success and
                // closes at once, which leads to onDestroy and bindIdCard; optString turns a
                // numeric 1 into the same string.
                if ("1".equals(params.optString("ok"))) {
                    // 确保提交状态
                    realNameDone = true;
                    dismissFragment();
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts close so every user-center view shuts, then dismisses this fragment directly,
     * which still closes it when no activity is attached.
     */
    protected void closeDialog() {
        // 关闭相关视图页面
        if (null != getActivity()) {
            UserCenterUtils.sendCloseBroadcast(getActivity());
        }
        dismissFragment();
    }

    /**
     * 对话框即将消失，最后回调，并取消注册广播接收器。
     */
    @Override
    public void onDestroy() {
        // Confirmation runs at teardown whichever path closed the page, as long as the flag was
        // set.
        if (realNameDone) {
            bindIdCard();
        }

        // Unregistered once and nulled, so a later call does not try to unregister it again.
        if (null != receiver && null != getActivity()) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();
    }

    /**
     * Launches cls through AbsActivity, handing over the builder's args and fragmentClass.
     */
    private static class FragmentLauncher extends FragmentBuilder {
        @Override
        public void launch(Activity activity, Class<? extends AbsActivity> cls) {
            AbsActivity.start(activity, cls).arguments(args).fragment(fragmentClass).start();
        }
    }
}
