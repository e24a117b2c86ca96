package pl.bralelix.onvifcamera.widget;

/**
 * Item view that shows one list element.
 */
public interface Bindable<T> {

    void bind(T item);
}
