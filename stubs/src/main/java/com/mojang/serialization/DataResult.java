// Stand-in for Mojang's DataFixerUpper (not served by Maven Central): written from this project's callers.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message. */
public final class DataResult<R> {
    private final boolean success;
    private final R value;
    private final Error<R> error;

    private DataResult(boolean success, R value, Error<R> error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(true, value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(false, null, new Error<>(message));
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    /** The value, or an {@link IllegalStateException} carrying the error message. */
    public R getOrThrow() {
        if (!success) throw new IllegalStateException(error.message());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> fn) {
        return success ? success(fn.apply(value)) : castError();
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> fn) {
        return success ? fn.apply(value) : castError();
    }

    /** The same result with the error message rewritten (e.g. prefixed with a field name). */
    public DataResult<R> mapError(Function<String, String> fn) {
        return success ? this : error(() -> fn.apply(error.message()));
    }

    @SuppressWarnings("unchecked")
    private <T> DataResult<T> castError() {
        return (DataResult<T>) this;
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + error.message() + "]";
    }

    /** The error side of a result. */
    public static final class Error<R> {
        private final Supplier<String> message;

        Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }
    }
}
