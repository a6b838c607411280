// Stand-in for Minecraft's ParticleOptions (not served by Maven Central): written from this project's callers.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
