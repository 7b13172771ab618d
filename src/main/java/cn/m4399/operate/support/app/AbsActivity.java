/*
 * Hosts a single fragment container and fills it from the starting intent. Builder packs the
 * fragment class name, theme and argument bundle into extras, and onCreate applies the theme, sets
 * the orientation from the arguments and instantiates the fragment with them. Fragments then
 * replace one another in the container through startFragment, which AbsFragment.start calls. Back
 * is offered to the current AbsFragment first and reaches the normal back stack only when it
 * returns false.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import cn.m4399.operate.ResUtils;

/**
 * Activity that hosts one fragment, named with its arguments and theme in the starting intent.
 * Back goes to the fragment first (AbsFragment.onBackPressed), then to the back stack.
 */
public class AbsActivity extends FragmentActivity {
    /**
     * Extra keys shared by Builder.start and onCreate; changing one side breaks the other.
     */
    static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    static final String KEY_THEME = "AbsActivity.KEY_THEME";
    static final String KEY_ARGUMENTS = "AbsActivity.KEY_ARGUMENTS";
    /** Configuration.ORIENTATION_* in the fragment arguments sets the screen orientation. */
    static final String KEY_ORIENTATION = "AbsActivity.KEY_ORIENTATION";

    /**
     * with, start and launch are the same entry point; nothing starts until Builder.start.
     */
    public static Builder with(Activity activity, Class<? extends AbsActivity> cls) {
        return new Builder(activity, cls);
    }

    public static Builder start(Activity activity, Class<? extends AbsActivity> cls) {
        return with(activity, cls);
    }

    public static Builder launch(Activity activity, Class<? extends AbsActivity> cls) {
        return with(activity, cls);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(KEY_THEME, 0);
        // A theme of 0, the Builder default, keeps the manifest theme; setTheme has to run before
        // super.onCreate and setContentView to apply to the views.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(ResUtils.getIdId("m4399_fragment_container"));
        setContentView(container);

        Bundle args = intent.getBundleExtra(KEY_ARGUMENTS);
        // Missing arguments, or any value other than portrait or landscape, leave the orientation
        // unchanged.
        int orientation = args == null ? 0 : args.getInt(KEY_ORIENTATION, 0);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        String name = intent.getStringExtra(KEY_FRAGMENT);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null && name != null) {
            startFragment(Fragment.instantiate(this, name, args), false);
        }
    }

    /**
     * Shows fragment in place of the current one; with addToBackStack, back returns to it.
     */
    public void startFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(ResUtils.getIdId("m4399_fragment_container"), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the switch go through even after the state is saved, at the
        // cost of this transaction being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(ResUtils.getIdId("m4399_fragment_container"));
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // Only AbsFragment pages can consume back; other fragments fall through to the default pop
        // or finish.
        if (current instanceof AbsFragment && ((AbsFragment) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Intent for an AbsActivity: its fragment class, theme and fragment arguments.
     */
    public static class Builder {
        private final Activity activity;
        private final Class<? extends AbsActivity> cls;
        private Class<? extends Fragment> fragment;
        private int theme;
        /**
         * Starts empty, so arguments and put merge into it rather than replace it.
         */
        private Bundle arguments = new Bundle();

        Builder(Activity activity, Class<? extends AbsActivity> cls) {
            this.activity = activity;
            this.cls = cls;
        }

        public Builder fragment(Class<? extends Fragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder setFragment(Class<? extends Fragment> fragment) {
            return fragment(fragment);
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder arguments(Bundle arguments) {
            // Merges with putAll: later keys overwrite earlier ones, and null is ignored.
            if (arguments != null) {
                this.arguments.putAll(arguments);
            }
            return this;
        }

        public Builder setArguments(Bundle arguments) {
            return arguments(arguments);
        }

        public Builder put(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, cls);
            // Without a fragment class no KEY_FRAGMENT is put, and onCreate leaves the container
            // empty.
            if (fragment != null) {
                intent.putExtra(KEY_FRAGMENT, fragment.getName());
            }
            intent.putExtra(KEY_THEME, theme);
            intent.putExtra(KEY_ARGUMENTS, arguments);
            activity.startActivity(intent);
        }
    }
}
