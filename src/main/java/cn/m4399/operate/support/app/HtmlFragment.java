package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.LoadErrorListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Page that loads its entry url (argument KEY_ENTRY_URL) in the AlWebView of its layout. The
 * navigation bar, when the layout has one, shows the title argument, or with title mode 1 the
 * page's own title, and steps back through the page history. Started through {@link #builder()}.
 */
public class HtmlFragment extends AbsFragment implements LoadErrorListener {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    public static final String KEY_TITLE_MODE = "HtmlFragment.KEY_TITLE_MODE";

    /** The web view, also reached under the name jsBridge. */
    protected AlWebView webView;
    protected AlWebView jsBridge;
    protected View errorView;
    /** The entry url; pageUrl is the same address, reloaded after an error. */
    protected String url;
    protected String pageUrl;

    public static FragmentBuilder builder() {
        return new FragmentBuilder();
    }

    @Override
    protected int getLayoutId() {
        int layout = super.getLayoutId();
        return layout != 0 ? layout : ResUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean initData() {
        return prepareArguments();
    }

    /** Reads the entry url; false when there is none. */
    protected boolean prepareArguments() {
        url = getArguments() == null ? null : getArguments().getString(KEY_ENTRY_URL);
        pageUrl = url;
        return !TextUtils.isEmpty(url);
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtils.getIdId("m4399_ope_id_webview"));
        jsBridge = webView;
        errorView = findViewById(ResUtils.getIdId("m4399_ope_id_error_view"));
        View bar = findViewById(ResUtils.getIdId("m4399_navigation_bar"));
        if (bar != null) {
            NavigationBar navigation = new NavigationBar(contentView);
            navigation.setReturnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!onBackPressed()) {
                        close();
                    }
                }
            });
            if (getArguments().getInt(KEY_TITLE_MODE, 0) == 0) {
                navigation.setTitle(getPageTitle());
            }
        }
        super.initViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.loadUrlWithHandlers(url, this, getInterceptors());
    }

    protected UrlInterceptor[] getInterceptors() {
        return new UrlInterceptor[0];
    }

    @Override
    public void onLoadError(String url, String message) {
        onPageError(message, url);
    }

    /** Hides the page behind the error view, when the layout has one. */
    public void onPageError(String title, String url) {
        if (errorView != null) {
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** Back steps through the page history; at the entry page it is left to the host. */
    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBackInPage(pageUrl)) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void dismissPage() {
        close();
    }

    public void dismissFragment() {
        close();
    }

    /**
     * Arguments and fragment class of an HtmlFragment page, started in an AbsActivity.
     */
    public static class FragmentBuilder {
        /** The page arguments, also reached under the name args. */
        protected final Bundle arguments = new Bundle();
        protected final Bundle args = arguments;
        protected Class<? extends Fragment> fragmentClass = HtmlFragment.class;

        public FragmentBuilder fragment(Class fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public FragmentBuilder setFragmentClass(Class fragmentClass) {
            return fragment(fragmentClass);
        }

        public FragmentBuilder setFragment(Class fragmentClass) {
            return fragment(fragmentClass);
        }

        public FragmentBuilder title(String title) {
            arguments.putString(KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public FragmentBuilder title(int titleId) {
            return title(ResUtils.getStringById(titleId));
        }

        public FragmentBuilder setTitle(String title) {
            return title(title);
        }

        public FragmentBuilder setTitle(int titleId) {
            return title(titleId);
        }

        public FragmentBuilder url(String url) {
            arguments.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public FragmentBuilder put(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        public FragmentBuilder setUrl(String url) {
            return url(url);
        }

        /** 0 shows the title argument in the navigation bar, 1 leaves it to the page. */
        public FragmentBuilder setTitleMode(int mode) {
            arguments.putInt(KEY_TITLE_MODE, mode);
            return this;
        }

        public FragmentBuilder mode(int mode) {
            return setTitleMode(mode);
        }

        public FragmentBuilder style(int mode) {
            return setTitleMode(mode);
        }

        /** Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE for the host activity. */
        public FragmentBuilder orientation(int orientation) {
            arguments.putInt(AbsActivity.KEY_ORIENTATION, orientation);
            return this;
        }

        public FragmentBuilder setOrientation(int orientation) {
            return orientation(orientation);
        }

        public void start(Activity activity, Class<? extends AbsActivity> cls) {
            AbsActivity.with(activity, cls).setFragment(fragmentClass).setArguments(arguments).start();
        }

        public void launch(Activity activity, Class<? extends AbsActivity> cls) {
            start(activity, cls);
        }

        /** Shows the page as a dialog over activity. */
        public void show(FragmentActivity activity) {
            DialogFragment page = (DialogFragment) Fragment.instantiate(activity, fragmentClass.getName(), arguments);
            page.show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }
    }
}
