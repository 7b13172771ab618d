/*
 * Builds the user-center settings dialog: a navigation bar, rows for VIP info, phone binding,
 * password change, ID card, protocol and logout, and a version line. Phone, ID card and protocol
 * rows come from settingData, while VIP visibility comes from the current account; each row gets
 * its own click listener. After a phone or ID card flow ends, the result callbacks refetch the
 * settings, replace settingData and call setupBindPhone or setupIdCard again to redraw only that
 * row. The close button broadcasts close to every user-center view, while the return button
 * dismisses only this dialog.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.support.app.NavigationBar;

public class PersonalSettingDialog extends UserCenterDialog {

    /**
     * Package-visible so the result callbacks can replace it; the setup methods read it each time
     * they run.
     */
    PersonalSettingLoader.PersonalSettingInfo settingData;

    public PersonalSettingDialog(@NonNull Activity activity, PersonalSettingLoader.PersonalSettingInfo settingData) {
        super(activity, new Builder().layout(ResUtils.getLayoutId("m4399_ope_uc_setting_dialog")));

        setOwnerActivity(activity);
        this.settingData = settingData;

    }

    private void setupVipInfo() {
        ViewGroup item = bindTitle(ResUtils.getIdId("m4399_ope_id_ll_vip_info"),
                ResUtils.getStringId("m4399_ope_vip_info_title"));

        // Only accounts with a non-zero vipLevel see the row and get a listener; at level 0 it is
        // hidden with no listener.
        if (0 != currentUser().vipLevel) {
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new VipInfoClickListener(this));
        } else {
            item.setVisibility(View.GONE);
        }

    }

    /**
     * Runs once from initContentView and again after each phone binding flow; each run rebinds the
     * row and swaps in a listener for the current item.
     */
    final void setupBindPhone() {
        ViewGroup item = findViewById(ResUtils.getIdId("m4399_ope_id_ll_bind_phone"));
        PersonalSettingLoader.SettingItem phoneItem = settingData.phone;
        bindItem(item, phoneItem);

        // phoneMissing hides the row entirely; otherwise it shows, even when its action is
        // disable.
        item.setVisibility(
                settingData.phoneMissing ? View.GONE : View.VISIBLE
        );

        item.setOnClickListener(new BindPhoneClickListener(this, phoneItem));
    }

    final void setupIdCard() {
        ViewGroup item = findViewById(ResUtils.getIdId("m4399_ope_id_ll_id_card"));
        PersonalSettingLoader.SettingItem idcardItem = settingData.idcard;
        bindItem(item, idcardItem);

        item.setVisibility(
                settingData.idcardMissing ? View.GONE : View.VISIBLE
        );

        item.setOnClickListener(new IdCardClickListener(this, idcardItem));
    }

    /**
     * Fills a settings row with a label, an HTML status prompt and an arrow; the arrow shows and
     * the row is enabled unless action is disable, so url or toast keep both while disable hides
     * the arrow and disables the row.
     */
    private void bindItem(ViewGroup viewGroup, PersonalSettingLoader.SettingItem settingItem) {
        TextView title = viewGroup.findViewById(ResUtils.getIdId("m4399_ope_id_user_center_setting"));
        title.setText(settingItem.label);

        TextView prompt = viewGroup.findViewById(ResUtils.getIdId("m4399_ope_id_user_setting_prompt"));
        // An empty status label leaves the prompt as it was, so a redraw keeps an earlier prompt's
        // text and visibility.
        if (!TextUtils.isEmpty(settingItem.statusLabel)) {
            prompt.setVisibility(View.VISIBLE);
            prompt.setText(Html.fromHtml(settingItem.statusLabel));
        }

        // Any action other than disable, including unknown ones, counts as having an action.
        boolean hasAction = !"disable".equals(settingItem.action);
        View action = viewGroup.findViewById(ResUtils.getIdId("m4399_ope_id_user_arrow"));
        action.setVisibility(hasAction ? View.VISIBLE : View.GONE);

        viewGroup.setEnabled(hasAction);
    }

    private void setupChangePwd() {
        // Title comes from a fixed string resource, not from settingData.
        bindTitle(ResUtils.getIdId("m4399_ope_id_ll_center_pwd"), ResUtils.getStringId("m4399_ope_uc_action_change_pwd"));
        bindClick(ResUtils.getIdId("m4399_ope_id_ll_center_pwd"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the tap before opening the password dialog.
                EventReporter.report(23);
                ChangePasswordDialog.open(getOwnerActivity());
            }
        });
    }

    private void setupProtocol() {
        ViewGroup item = findViewById(ResUtils.getIdId("m4399_ope_id_ll_protocol"));
        PersonalSettingLoader.SettingItem protocolItem = settingData.protocol;
        bindItem(item, protocolItem);

        item.setVisibility(
                settingData.protocolMissing ? View.GONE : View.VISIBLE
        );

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.report(40);
                // The listener reads the protocolItem captured here, so it follows this call's
                // settings; actions other than url and toast do nothing.
                if ("url".equals(protocolItem.action)) {
                    new UserCenterHtmlDialog(
                            getOwnerActivity(), protocolItem.urlTitle, protocolItem.url
                    ).show();
                } else if ("toast".equals(protocolItem.action)) {
                    ToastUtils.show(protocolItem.toast);
                }
            }
        });
    }

    private void setupLogout() {
        bindTitle(ResUtils.getIdId("m4399_ope_id_ll_logout_account"), ResUtils.getStringId("m4399_ope_uc_action_logout"));
        // The logout row asks for confirmation through LogoutClickListener before any logout
        // happens.
        bindClick(ResUtils.getIdId("m4399_ope_id_ll_logout_account"), new LogoutClickListener(this));
    }

    /**
     * Sets a row's title from a string resource and returns the row so the caller can adjust it
     * further.
     */
    private ViewGroup bindTitle(int itemId, int strId) {
        ViewGroup item = findViewById(itemId);
        TextView title = item.findViewById(ResUtils.getIdId("m4399_ope_id_user_center_setting"));
        title.setText(strId);
        return item;
    }

    /**
     * Read at each call, so the VIP check reflects the account SdkContext holds when the dialog is
     * built.
     */
    private AccountData currentUser() {
        return SdkContext.getInstance().getAccountData();
    }

    /**
     * 初始化布局
     */
    @Override
    protected void initViews() {
    }

    /**
     * 初始化视图事件
     */
    @Override
    protected void initContentView() {
        // The base setup wires the body-area tap and padding before the rows are filled.
        super.initContentView();

        NavigationBar navigationBar = new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")));
        navigationBar.setTitle(ResUtils.getStringById(ResUtils.getStringId("m4399_ope_uc_title")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                })
                .addToolButton(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeOnTap();
                    }
                });

        // Each setup finds its row by id, so this order only decides when listeners attach, not
        // where rows appear.
        setupVipInfo();

        setupBindPhone();

        setupChangePwd();

        setupIdCard();

        setupProtocol();

        setupLogout();

        // Shows the SDK version through a formatted string resource.
        TextView version = findViewById(ResUtils.getIdId("m4399_ope_id_tv_version"));
        version.setText(ResUtils.getFormattedStringById(
                ResUtils.getStringId("m4399_ope_vip_info_version"), SdkContext.getSdkVersion())
        );

    }
}
