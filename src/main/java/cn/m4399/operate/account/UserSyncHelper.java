/*
 * Shows the account sync dialog and performs the sync request. The dialog's button leads through
 * SyncConfirmListener to syncUser, which posts the account state and a uid-bound device string;
 * SyncResultListener then closes the dialog and forwards the server's AccountData. Closing the
 * dialog instead asks for confirmation, and confirming returns a success carrying the model's
 * existing user without any request.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

class UserSyncHelper {

    private static final String SYNC_USER_URL =
            "https://m.acmeapi.example/openapiv2/oauth-syncGameUser.html";

    /**
     * The result type and callback go straight to HttpRequest, so the caller receives the parsed
     * AccountData or the request's failure as is.
     */
    static void syncUser(AccountData user, final ResultCallback<AccountData> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("state", user.state);
        params.put("device", SdkContext.getInstance().getDeviceWithUid(user.uid));

        HttpRequest.create().url(SYNC_USER_URL).params(params).execute(
                AccountData.class, callback);
    }

    /**
     * Holds the caller's callback and the model whose syncUiModel supplies every text in the
     * dialog.
     */
    static class SyncUserDialog extends ActionDialog {
        private final ResultCallback<AccountData> callback;
        private final OauthModel info;

        SyncUserDialog(Activity activity, OauthModel info,
                       ResultCallback<AccountData> callback) {
            // The sync button's label is the model's button name rendered as HTML, and its click
            // starts the sync through SyncConfirmListener.
            super(activity, new AbsDialog.Builder()
                    .setLayout(ResUtils.getLayoutId("m4399_ope_sync_user_dialog"))
                    .setNegativeButton(Html.fromHtml(info.syncUiModel.buttonName),
                            new SyncConfirmListener(info, callback)));
            // An outside tap leaves the dialog open, so the user has to use the button or the
            // close icon.
            setCanceledOnTouchOutside(false);

            this.info = info;
            this.callback = callback;
            // showConfirmDialog builds its dialog on getOwnerActivity, which relies on this call.
            setOwnerActivity(activity);
        }

        /**
         * Shown when the close icon is tapped. Cancel closes only the confirmation and leaves the
         * sync dialog up. Confirm closes both and reports success with info.user, skipping the
         * sync request.
         */
        private void showConfirmDialog() {
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                    .setNegativeButton(ResUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(ResUtils.getString("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SyncUserDialog.this.dismiss();
                            callback.onResult(new OperationResult<AccountData>(
                                    OperationResult.SUCCESS, info.user));
                        }
                    }).setTitle(ResUtils.getString("m4399_ope_account_sync_user_tip"))
            ).show();
        }


        @Override
        protected void initViews() {
            final OauthModel.SyncUiModel ui = info.syncUiModel;
            ((AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_title")
            )).setAlignText(ui.title, ResUtils.getColorByName("m4399_ope_color_333333"), 6, 16);
            ((AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_content")
            )).setAlignText(ui.content, ResUtils.getColorByName("m4399_ope_color_666666"), 3, 14);
            // Account and nickname are parsed as HTML, while title and content go through
            // AlignTextView.
            setViewText(ResUtils.getId("m4399_ope_id_tv_account"), Html.fromHtml(ui.account));
            setViewText(ResUtils.getId("m4399_ope_id_tv_nick"), Html.fromHtml(ui.nickname));

            // The close icon does not close the dialog directly; it opens the confirmation first.
            setViewClickListener(ResUtils.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog();
                }
            });
        }
    }

    /**
     * Builds a fresh dialog on each call, and the callback hears the result of whichever path the
     * user takes.
     */
    void showSyncDialog(Activity activity, OauthModel info,
                        ResultCallback<AccountData> callback) {
        new SyncUserDialog(activity, info, callback).show();
    }
}
