/*
 * List adapter for the quick-login account dialog. The base adapter builds each row, and this
 * adapter then wires that row's login button to an AccountItemClickListener that holds the dialog
 * and the row position.
 */
package cn.m4399.operate.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.BaseListAdapter;
import cn.m4399.operate.ResUtils;

import java.util.List;

class AccountListAdapter extends BaseListAdapter<AccountItem> {
    final AccountListDialog dialog;

    AccountListAdapter(AccountListDialog dialog, AbsListView listView, List items, Class itemClass,
                       int layoutResId) {
        super(listView, items, itemClass, layoutResId);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View view = super.getView(position, contentView, parent);
        // Set again on every getView call, so a recycled row always logs in the account at its
        // current position.
        view.findViewById(ResUtils.getId("m4399_ope_id_tv_login")).setOnClickListener(
                new AccountItemClickListener(this, position));
        return view;
    }
}
