// Stand-in for Minecraft's RandomSource (not served by Maven Central): written from this project's callers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public float nextFloat() { return random.nextFloat(); }

            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
    }

    float nextFloat();

    int nextInt(int bound);
}
