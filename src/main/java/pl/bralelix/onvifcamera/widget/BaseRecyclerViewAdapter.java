package pl.bralelix.onvifcamera.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter over a list of items shown by {@link Bindable} views. setList keeps the given list
 * itself, so changes made through the adapter (add, reorder) land in the caller's list.
 */
public abstract class BaseRecyclerViewAdapter<T, V extends View & Bindable<T>>
        extends RecyclerView.Adapter<SingleViewHolder<V>> {

    private List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    public void setList(List<T> list) {
        items = list;
        notifyDataSetChanged();
    }

    public void add(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addAll(Collection<? extends T> collection) {
        int start = items.size();
        items.addAll(collection);
        notifyItemRangeInserted(start, collection.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SingleViewHolder<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleViewHolder<>(onCreateItemView(parent, viewType));
    }

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(SingleViewHolder<V> holder, int position) {
        holder.getView().bind(items.get(position));
    }
}
