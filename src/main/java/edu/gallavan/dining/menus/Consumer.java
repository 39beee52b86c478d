package edu.gallavan.dining.menus;

/**
 * A functional interface similar to {@link java.util.function.Consumer}
 *
 * @param <T> The type accepted by the Consumer
 */
public interface Consumer<T> {
    /**
     * Receives one value and returns nothing, so any effect is a side effect.
     */
    void accept(T input);
}
