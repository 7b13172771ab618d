package cn.m4399.operate.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * Page of OperateActivity. onPreCreate runs before the page is created; getEnvironment tells
 * whether the game box app can serve the page.
 */
public abstract class OperateFragment extends AbsFragment {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    protected void onPreCreate() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        onPreCreate();
        super.onCreate(savedInstanceState);
    }

    protected Environment getEnvironment() {
        return new Environment(getContext());
    }

    /**
     * What the device offers the page.
     */
    public static class Environment {
        private final Context context;

        Environment(Context context) {
            this.context = context;
        }

        /** The game box app is installed. */
        public boolean isGameBoxSupported() {
            return getGameBox() != null;
        }

        /** Launch intent of the installed game box, or null. */
        public Intent getGameBox() {
            return context == null ? null
                    : context.getPackageManager().getLaunchIntentForPackage(GAME_BOX_PACKAGE);
        }
    }
}
