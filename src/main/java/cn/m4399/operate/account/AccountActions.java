package cn.m4399.operate.account;

public class AccountActions {

    /**
     * Delegates entirely to LoginManager. No state is cleared here.
     */
    public static void logout() {
        LoginManager.getInstance().onLoginSuccess();
    }
}
