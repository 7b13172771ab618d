package cn.m4399.operate.aga.auth;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * Full-screen page where holders of a foreign or non-mainland ID verify their real name.
 */
public class ForeignFragment extends HtmlFullScreenFragment {
}
