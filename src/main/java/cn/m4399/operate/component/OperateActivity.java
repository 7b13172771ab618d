package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's own activity: hosts the pages (web pages, game box login, customer service...) that
 * the code starts in it.
 */
public class OperateActivity extends AbsActivity {
}
