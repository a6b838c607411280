/*
 * A small rising bubble that wanders sideways with damping, speeds up upward every tick, and pops
 * on reaching a set height or when its lifetime runs out. Popping spawns a TankBubblePopParticle
 * at the bubble's position and size, then removes the bubble. The provider passes the spawn call's
 * ySpeed argument through as that pop height, not as a velocity, and gives each bubble a random
 * sprite from its set.
 */
package grill24.fishtastic.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;

public class TankBubbleParticle extends TextureSheetParticle {
    private final double popY;

    private TankBubbleParticle(final ClientLevel level, final double x, final double y, final double z,
                               final double popY, final TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.setSprite(sprite);
        this.popY = popY;
        this.hasPhysics = false;
        this.setSize(0.02F, 0.02F);
        // The random factor lies in [0.12, 0.80), and times 0.45 that scales the default quad size
        // by about 0.054 to 0.36.
        this.quadSize *= (this.random.nextFloat() * 0.68F + 0.12F) * 0.45F;
        this.xd = (this.random.nextFloat() * 2.0F - 1.0F) * 0.01F;
        this.yd = 0.01F + this.random.nextFloat() * 0.01F;
        this.zd = (this.random.nextFloat() * 2.0F - 1.0F) * 0.01F;
        this.lifetime = 120;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Because the decrement comes after the comparison, a lifetime of 120 pops on the 121st
        // tick if the height is not reached first.
        if (this.lifetime-- <= 0 || this.y >= this.popY) {
            TankBubblePopParticle.spawn(this.level, this.x, this.y, this.z, this.quadSize);
            this.remove();
            return;
        }

        // The upward speed has no cap and grows by 0.0015 each tick, while sideways speed decays
        // by 10% per tick.
        this.yd += 0.0015D;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= 0.9F;
        this.zd *= 0.9F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(final SimpleParticleType options, final ClientLevel level, final double x, final double y,
                                       final double z, final double xSpeed, final double ySpeed, final double zSpeed) {
            // ySpeed is deliberately reused as the absolute Y where the bubble pops.
            return new TankBubbleParticle(level, x, y, z, ySpeed, this.sprites.get(level.getRandom()));
        }
    }
}
