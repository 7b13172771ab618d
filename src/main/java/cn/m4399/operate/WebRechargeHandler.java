package cn.m4399.operate;

/**
 * The web pay channel: shows the order's pay page like WebPayHandler.
 */
class WebRechargeHandler extends WebPayHandler {
}
