// Stand-in for the truenight utils library (not served by any registry): a test on one value.
package xyz.truenight.utils.interfaces;

public interface Filter<T> {
    boolean accept(T item);
}
