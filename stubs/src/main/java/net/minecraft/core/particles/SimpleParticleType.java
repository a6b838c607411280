// Stand-in for Minecraft's SimpleParticleType (not served by Maven Central): written from this project's callers.
package net.minecraft.core.particles;

/** A particle with no options of its own. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
    }

    @Override public SimpleParticleType getType() { return this; }
}
