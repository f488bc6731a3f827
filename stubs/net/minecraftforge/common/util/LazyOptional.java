// Stand-in for Forge's LazyOptional: a capability value made on first use, which its owner can invalidate.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** A lazily made, invalidatable optional value. */
public final class LazyOptional<T> {

    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;
    private boolean valid = true;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T get() {
        if (!valid || supplier == null) return null;
        if (value == null) value = supplier.get();
        return value;
    }

    public boolean isPresent() {
        return get() != null;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(get());
    }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }

    public T orElseThrow() {
        return resolve().orElseThrow();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        return resolve().orElseThrow(exception);
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) consumer.accept(v);
    }

    /** The owner withdraws the value; holders see an empty optional from now on. */
    public void invalidate() {
        valid = false;
    }
}
