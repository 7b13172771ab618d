package cn.m4399.operate;

import android.view.View;

/**
 * View holder to inflate layout.
 */
public abstract class AbsViewHolder<M> {
    /**
     * Create view with layout.
     *
     * @param layoutId id of layout for inflating
     * @return manipulated view
     */
    public View createView(int layoutId) {
        // Binds first, then stores the holder as the view's tag, so getTag on that view returns
        // this holder for later bindData calls.
        View view = OperateSdk.inflate(layoutId);
        bindViews(view);
        view.setTag(this);

        return view;
    }

    /**
     * Bind views with finding.
     *
     * @param view root view of layout for inflating
     */
    protected abstract void bindViews(View view);

    /**
     * Bind data to the views.
     *
     * @param position to get item if necessary, for example to know item's size with {@link java.util.List#size}
     * @param data     to fill the views.
     */
    protected abstract void bindData(int position, M data);
}
