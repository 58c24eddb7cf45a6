package vip.luckfun.fortune.interfaces;

/**
 * Hands one result back to the caller that asked for it.
 */
public interface Callback<T> {
    void callback(T t);
}
