/*
 * Extends the base adapter with one optional row-click callback. On each bind the row view gets a
 * fresh click listener that looks up the item and position when the click happens.
 */
package pl.bralelix.onvifcamera.widget;

import android.view.View;

/**
 * Adapter whose rows report clicks with the item, the row view and its current position.
 */
public abstract class ClickableRecyclerViewAdapter<T, V extends View & Bindable<T>>
        extends BaseRecyclerViewAdapter<T, V> {

    private OnItemClickListener<T> onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(final SingleViewHolder<V> holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the bound position goes stale after inserts or moves;
                // a removed row gives -1, which the check filters out.
                int current = holder.getAdapterPosition();
                if (onItemClickListener != null && current >= 0) {
                    // getItems() is the list passed to setList, so the item is the caller's own
                    // object.
                    onItemClickListener.onItemClick(getItems().get(current), v, current);
                }
            }
        });
    }

    public interface OnItemClickListener<T> {

        void onItemClick(T item, View view, int position);
    }
}
