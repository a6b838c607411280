/*
 * Packs a value with nine fields into one network stream codec, going past the vanilla composite
 * helpers: each getter pulls a field for its codec to write, and decoding hands the read fields to
 * the factory.
 */
package grill24.fishtastic.util;

import com.mojang.datafixers.util.Function9;

import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;

/** Stream codecs the vanilla helpers stop short of. */
public final class StreamCodecs {
    private StreamCodecs() {
    }

    /** {@link StreamCodec#composite} for nine fields, written and read in argument order. */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            StreamCodec<? super B, T7> c7, Function<C, T7> g7,
            StreamCodec<? super B, T8> c8, Function<C, T8> g8,
            StreamCodec<? super B, T9> c9, Function<C, T9> g9,
            Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> factory) {
        // The encoder writes c1 through c9 in turn, and Java evaluates the factory's decode
        // arguments left to right, so both sides walk the buffer in the same order; the buffer
        // holds fields back to back, so a mismatched order would misread every later field.
        return StreamCodec.of((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
            c8.encode(buf, g8.apply(value));
            c9.encode(buf, g9.apply(value));
        }, buf -> factory.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf), c8.decode(buf), c9.decode(buf)));
    }
}
