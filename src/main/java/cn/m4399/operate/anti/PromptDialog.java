package cn.m4399.operate.anti;

/**
 * The input dialog that real-name verification hides, shows again and closes.
 */
interface PromptDialog {
    void show();

    void hide();

    void dismiss();
}
