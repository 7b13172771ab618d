package cn.m4399.operate.account;

public class AccountActions {

    /**
     * Logs the current account out through LogoutHelper, as the SDK's other logouts do.
     */
    public static void logout() {
        LogoutHelper.logout(true);
    }
}
