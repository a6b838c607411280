/*
 * Shows a short translucent pop where a tank bubble burst. spawn packs the bubble's size into the
 * xSpeed slot of addParticle, and Provider reads it back as the quad size. The particle then stays
 * still for LIFETIME ticks, stepping its sprite frame by age, and removes itself.
 */
package grill24.fishtastic.client.particle;

import grill24.fishtastic.FishtasticParticleTypes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** The pop a tank bubble ends in: a few frames where the bubble was, at the bubble's size. */
public class TankBubblePopParticle extends TextureSheetParticle {
    /** Ticks the pop shows. */
    public static final int LIFETIME = 4;

    private final SpriteSet sprites;

    /**
     * Private, so instances only come from Provider, which turns the particle's xSpeed into size.
     */
    private TankBubblePopParticle(final ClientLevel level, final double x, final double y, final double z,
                                  final float size, final SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // No collision checks, so the pop is not nudged out of nearby blocks.
        this.hasPhysics = false;
        this.quadSize = size;
        this.lifetime = LIFETIME;
        // Picks the first frame at once, so the pop is not drawn with a blank sprite before its
        // first tick.
        this.setSpriteFromAge(sprites);
    }

    /** Pops a bubble of size {@code quadSize} at the given place. */
    public static void spawn(final ClientLevel level, final double x, final double y, final double z, final float quadSize) {
        // The size rides in xSpeed and the other speeds are zero; this tick never moves the
        // particle by speed anyway.
        level.addParticle(FishtasticParticleTypes.TANK_BUBBLE_POP.value(), x, y, z, quadSize, 0, 0);
    }

    @Override
    public void tick() {
        // Previous and current positions are kept equal, so render interpolation draws the pop
        // fixed in place.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Post-increment: with LIFETIME 4, the first four ticks show the frames for ages 1 to 4,
        // and the fifth tick, seeing age 4, removes it.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.setSpriteFromAge(this.sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(final SimpleParticleType options, final ClientLevel level, final double x, final double y,
                                       final double z, final double xSpeed, final double ySpeed, final double zSpeed) {
            // xSpeed carries the size packed by spawn, narrowed to float; the other speeds are
            // ignored.
            return new TankBubblePopParticle(level, x, y, z, (float) xSpeed, this.sprites);
        }
    }
}
