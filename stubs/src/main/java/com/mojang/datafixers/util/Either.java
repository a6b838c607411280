// Stand-in for Mojang's DataFixerUpper (not served by Maven Central): written from this project's callers.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/** Exactly one of a left value or a right value. */
public final class Either<L, R> {
    /**
     * DataFixerUpper uses Left and Right subclasses and also offers left(), right() and mapLeft,
     * which this stub lacks.
     */
    private final boolean isLeft;
    private final Object value;

    private Either(boolean isLeft, Object value) {
        this.isLeft = isLeft;
        this.value = value;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(true, value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(false, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T map(Function<? super L, ? extends T> leftFn, Function<? super R, ? extends T> rightFn) {
        return isLeft ? leftFn.apply((L) value) : rightFn.apply((R) value);
    }

    @SuppressWarnings("unchecked")
    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        if (isLeft) consumer.accept((L) value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        if (!isLeft) consumer.accept((R) value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Either<?, ?> e && isLeft == e.isLeft && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isLeft, value);
    }

    @Override
    public String toString() {
        return (isLeft ? "Left[" : "Right[") + value + "]";
    }
}
