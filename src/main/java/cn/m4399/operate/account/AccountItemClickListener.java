/*
 * Click handler for one row of the account list: logs in the account at its stored position, then
 * dismisses the list dialog without cancelling it.
 */
package cn.m4399.operate.account;

import android.view.View;

class AccountItemClickListener implements View.OnClickListener {
    final AccountListAdapter adapter;
    final int position;

    AccountItemClickListener(AccountListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.dialog.accounts.get(position).login();
        adapter.dialog.dismiss();
    }
}
