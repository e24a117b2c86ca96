package pl.bralelix.onvifcamera.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Single view {@link android.support.v7.widget.RecyclerView.ViewHolder}
 * @param <V> type of the held view
 */
public class SingleViewHolder<V extends View> extends RecyclerView.ViewHolder {

    /**
     * Typed reference to the item view, so callers get V without a cast.
     */
    private V view;

    public SingleViewHolder(V itemView) {
        super(itemView);
        this.view = itemView;
    }

    public V getView() {
        return view;
    }
}
