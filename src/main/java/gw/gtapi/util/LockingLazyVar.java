package gw.gtapi.util;

/**
 * A value built on first use by {@link #init()}, once, under a lock; later calls return the same
 * value without locking.
 *
 * @param <T> the type of the value
 */
public abstract class LockingLazyVar<T> {

    private volatile T _value;
    private volatile boolean _loaded;

    protected abstract T init();

    public T get() {
        if (!_loaded) {
            synchronized (this) {
                if (!_loaded) {
                    _value = init();
                    _loaded = true;
                }
            }
        }
        return _value;
    }

    public boolean isLoaded() {
        return _loaded;
    }
}
