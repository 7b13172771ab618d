/*
 * Wraps the navigation bar view group found inside a content view and wires its return, close,
 * title and tool buttons. Setters return this so calls can be chained. Tool buttons come from a
 * layout inflated into a ViewStub inside the bar. The nested no-op subclass builds a bare layout
 * carrying the bar's own id, so construction succeeds without a real bar and the listener setters
 * do nothing.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

public class NavigationBar {

    public static final int ACTION_RETURN = 0;
    public static final int ACTION_CLOSE = 1;
    public static final int ACTION_TITLE = 2;

    private final ViewGroup navBar;

    public NavigationBar(View contentView) {
        // The content view must contain the bar id; otherwise navBar is null and the methods below
        // throw.
        navBar = contentView.findViewById(ResUtils.getIdId("m4399_navigation_bar"));
    }

    private View inflateTools(int id) {
        // A ViewStub inflates only once and then replaces itself with its layout, so a second call
        // on the same bar finds no stub; use addToolButton or addToolButtons a single time.
        ViewStub toolStub = navBar.findViewById(ResUtils.getIdId("m4399_nav_tools_container"));
        toolStub.setLayoutResource(id);
        return toolStub.inflate();
    }

    public void setVisible(boolean visible) {
        navBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public NavigationBar setReturnListener(View.OnClickListener listener) {
        View backView = navBar.findViewById(ResUtils.getIdId("m4399_nav_return"));
        backView.setOnClickListener(listener);
        return this;
    }

    public NavigationBar setCloseListener(View.OnClickListener closeListener) {
        View closeView = navBar.findViewById(ResUtils.getIdId("m4399_nav_close"));
        // Setting a close listener also makes the close button visible, undoing an earlier
        // hideClose.
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(closeListener);
        return this;
    }

    public NavigationBar hideClose() {
        View closeView = navBar.findViewById(ResUtils.getIdId("m4399_nav_close"));
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
        return this;
    }

    public NavigationBar setTitle(Object title) {
        TextView titleView = navBar.findViewById(ResUtils.getIdId("m4399_nav_title"));
        // An Integer is taken as a string resource id and a String as literal text; any other
        // type, including null, leaves the title unchanged.
        if (title instanceof Integer) {
            titleView.setText((Integer) title);
        } else if (title instanceof String) {
            titleView.setText(String.valueOf(title));
        }
        return this;
    }

    public NavigationBar addToolButton(int id, View.OnClickListener listener) {
        inflateTools(id).setOnClickListener(listener);
        return this;
    }

    public NavigationBar addToolButtons(int id, ToolButton... buttons) {

        View tools = inflateTools(id);
        for (ToolButton button : buttons) {
            View buttonView = tools.findViewById(button.viewId);
            // Buttons whose id is not in the inflated tool layout are skipped.
            if (buttonView != null) {
                buttonView.setOnClickListener(button.listener);
            }
        }
        return this;
    }

    /**
     * Pairs a view id inside the tool layout with the click listener that addToolButtons attaches
     * to it.
     */
    public static class ToolButton {

        final int viewId;
        final View.OnClickListener listener;

        public ToolButton(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }

    static class NoopNavigationBar extends NavigationBar {

        // 创建一个假的
        public NoopNavigationBar(Context context) {
            // findViewById on a view matches the view itself, so the super constructor takes this
            // bare layout as navBar.
            super(NoopNavigationBar.createLayout(context));
        }

        private static ViewGroup createLayout(Context context) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setId(ResUtils.getIdId("m4399_navigation_bar"));
            return layout;
        }

        /**
         * The bare layout has no children, so these overrides return without looking up the return
         * or close views.
         */
        @Override
        public NavigationBar setReturnListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setCloseListener(View.OnClickListener closeListener) {
            return this;
        }

        @Override
        public NavigationBar hideClose() {
            return this;
        }
    }
}
