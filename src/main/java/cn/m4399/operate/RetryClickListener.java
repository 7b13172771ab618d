/*
 * Retry button handler for the config failure dialog: it closes the dialog and calls requestConfig
 * again with the same activity and callback, which builds a new ConfigCallback.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ConfigCallback configCallback;

    RetryClickListener(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        configCallback.requester.requestConfig(configCallback.activity, configCallback.callback);
    }
}
