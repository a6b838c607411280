// Stand-in for Mojang's DataFixerUpper (not served by Maven Central): written from this project's callers.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Two-way conversion between values of {@code A} and any serialized format ({@link DynamicOps}). */
public interface Codec<A> {
    Codec<Integer> INT = new PrimitiveCodec<>("Int", DynamicOps::createInt,
            (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
    Codec<Long> LONG = new PrimitiveCodec<>("Long", DynamicOps::createLong,
            (ops, in) -> ops.getNumberValue(in).map(Number::longValue));
    Codec<Float> FLOAT = new PrimitiveCodec<>("Float", DynamicOps::createFloat,
            (ops, in) -> ops.getNumberValue(in).map(Number::floatValue));
    Codec<Boolean> BOOL = new PrimitiveCodec<>("Bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<String> STRING = new PrimitiveCodec<>("String", DynamicOps::createString, DynamicOps::getStringValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec for {@code S} through conversions that may fail either way. */
    default <S> Codec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(to);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        // Encoding and parsing both stop at the first failing element and return only its error,
        // unlike DFU's list codec, which goes on through the rest and keeps the good elements as a
        // partial result beside the error.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>(input.size());
                for (int i = 0; i < input.size(); i++) {
                    int index = i;
                    DataResult<T> r = self.encodeStart(ops, input.get(i));
                    if (r.isError()) return r.mapError(m -> "Element " + index + ": " + m);
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        int index = i;
                        DataResult<A> r = self.parse(ops, items.get(i));
                        if (r.isError()) return DataResult.error(() -> "Element " + index + ": " + r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableList(out));
                });
            }
        };
    }

    /** A string-keyed map whose keys are encoded by {@code keyCodec} as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    // Each key must encode to a string here, or the entry fails; DFU's
                    // unboundedMap passes encoded keys to the ops as they are and collects failing
                    // entries into a partial result instead of stopping at the first.
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (key.isError()) return DataResult.error(() -> "Key " + e.getKey() + ": " + key.error().get().message());
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (value.isError()) return value.mapError(m -> "Value of " + key.getOrThrow() + ": " + m);
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        // Keys are parsed from the map's string keys wrapped back with
                        // createString, so a key codec that does not read strings can never
                        // succeed here.
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        if (key.isError()) return DataResult.error(() -> "Key " + e.getKey() + ": " + key.error().get().message());
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (value.isError()) return DataResult.error(() -> e.getKey() + ": " + value.error().get().message());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    /** This codec as the value of a required field {@code name}. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + ops.createMap(input));
                return self.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input == null) return DataResult.error(() -> name + ": no value to encode");
                return self.encodeStart(ops, input).mapError(m -> name + ": " + m).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** This codec as a field that may be absent; a present but malformed value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).<Optional<A>>map(Optional::ofNullable).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return self.fieldOf(name).encode(input.get(), ops, prefix);
            }
        };
    }

    /** An optional field reading {@code defaultValue} when absent; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.ofNullable(a));
    }
}

/** Codec for a primitive the ops create and read directly. */
final class PrimitiveCodec<A> implements Codec<A> {
    private final String name;
    private final BiFunction<DynamicOps<Object>, A, Object> create;
    private final BiFunction<DynamicOps<Object>, Object, DataResult<A>> read;

    PrimitiveCodec(String name, BiFunction<DynamicOps<Object>, A, Object> create,
                   BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        this.name = name;
        this.create = create;
        this.read = read;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        if (input == null) return DataResult.error(() -> "Cannot encode null as " + name);
        return DataResult.success((T) create.apply((DynamicOps<Object>) ops, input));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read.apply((DynamicOps<Object>) ops, input);
    }

    @Override
    public String toString() {
        return name;
    }
}
