package cn.m4399.operate.support.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page shown in an AbsActivity, or as a dialog (a DialogFragment outside a container). onCreate
 * runs initData (false closes the page); onCreateView inflates getLayoutId and runs initViews.
 * Subclasses name the layout hook getLayoutId, getLayoutResId, getLayoutRes or layoutId and the
 * view hook initViews or initView: each name is chained to the next.
 */
public abstract class AbsFragment extends DialogFragment {
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /** The inflated layout, also reached under the name rootView. */
    protected View contentView;
    protected View rootView;
    private boolean ready;

    /** A new fragment of cls with args, or null when it cannot be created. */
    public static AbsFragment newInstance(Class<? extends AbsFragment> cls, Bundle args) {
        try {
            AbsFragment fragment = cls.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            return null;
        }
    }

    protected int getLayoutId() {
        return getLayoutResId();
    }

    protected int getLayoutResId() {
        return getLayoutRes();
    }

    protected int getLayoutRes() {
        return layoutId();
    }

    protected int layoutId() {
        return 0;
    }

    /** Reads what the page needs; false closes the host activity instead of showing the page. */
    protected boolean initData() {
        return true;
    }

    protected void initViews() {
        initView();
    }

    protected void initView() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ready = initData();
        if (!ready) {
            close();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout = getLayoutId();
        if (!ready || layout == 0) {
            return null;
        }
        contentView = inflater.inflate(layout, container, false);
        rootView = contentView;
        initViews();
        return contentView;
    }

    public <T extends View> T findViewById(int id) {
        return contentView == null ? null : contentView.<T>findViewById(id);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /** Back pressed in the host: true when the fragment handled it. */
    public boolean onBackPressed() {
        return interceptBack();
    }

    public boolean interceptBack() {
        return false;
    }

    /** Shows fragment in this one's place in the host; with addToBackStack, back returns here. */
    public void start(Fragment fragment, boolean addToBackStack) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AbsActivity) {
            ((AbsActivity) activity).startFragment(fragment, addToBackStack);
        }
    }

    public void openFragment(Fragment fragment, boolean addToBackStack) {
        start(fragment, addToBackStack);
    }

    /** Back to the previous fragment, or closes the host when there is none. */
    public void goBack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    public void onReturnClicked() {
        goBack();
    }

    /** Closes the host activity. */
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Dismisses the page when shown as a dialog, else closes the host activity. */
    public void close() {
        if (getShowsDialog()) {
            dismiss();
        } else {
            finish();
        }
    }

    public String getTitle() {
        return getArguments() == null ? null : getArguments().getString(KEY_FRAGMENT_TITLE);
    }

    public String getPageTitle() {
        return getTitle();
    }
}
