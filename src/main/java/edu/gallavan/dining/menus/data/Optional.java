package edu.gallavan.dining.menus.data;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, like java.util.Optional, which needs API 24.
 *
 * @param <T> The type of the value
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Throws NoSuchElementException when the value is absent, so check isPresent first.
     */
    public T get() {
        if (value == null) throw new NoSuchElementException();
        return value;
    }
}
