/*
 * Shows a new VipInfoDialog over the owner activity of the settings dialog that the click listener
 * belongs to.
 */
package cn.m4399.operate.extension.person;

class VipDialogRunnable implements Runnable {
    final VipInfoClickListener clickListener;

    VipDialogRunnable(VipInfoClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void run() {
        new VipInfoDialog(clickListener.dialog.getOwnerActivity()).show();
    }
}
