package cn.m4399.operate.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * Full-screen page of the contact / user-centre link in the real-name dialogs.
 */
public class UCFragment extends HtmlFullScreenFragment {
}
