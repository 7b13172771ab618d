/*
 * Backs an AbsListView with a list of items, one row per item, and leaves row building to a holder
 * class created by reflection. A null item list shows as an empty list.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * List adapter whose rows are built and filled by an {@link AbsViewHolder} class: one holder is
 * created per row view (layoutId) and kept as its tag, then bindData fills it on every getView.
 */
public class BaseListAdapter<T> extends BaseAdapter {
    protected final AbsListView listView;
    protected final List<T> items;
    private final Class<? extends AbsViewHolder> holderClass;
    private final int layoutId;

    public BaseListAdapter(AbsListView listView, List<T> items, Class<? extends AbsViewHolder> holderClass, int layoutId) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items move.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a new row builds a holder. A recycled convertView already carries its holder in its
        // tag, so reflection runs once for each row view.
        if (view == null) {
            view = newHolder().createView(layoutId);
        }
        ((AbsViewHolder<Object>) view.getTag()).bindData(position, getItem(position));
        return view;
    }

    private AbsViewHolder newHolder() {
        try {
            // The holder class needs a no-argument constructor, of any visibility, because
            // setAccessible lifts the access checks. Any failure, such as a non-static inner class
            // that has no such constructor, becomes an IllegalStateException.
            Constructor<? extends AbsViewHolder> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create view holder " + holderClass, e);
        }
    }
}
