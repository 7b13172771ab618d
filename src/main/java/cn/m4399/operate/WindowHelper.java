package cn.m4399.operate;

import cn.m4399.operate.component.ScreenUtils;

/**
 * {@link ScreenUtils} under the name the floating ball uses.
 */
class WindowHelper extends ScreenUtils {
}
