package grill24.fishtastic;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's particle types. */
public final class FishtasticParticleTypes {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, Fishtastic.MOD_ID);

    /** A bubble rising in water; its y speed argument is the height at which it pops. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TANK_BUBBLE =
            PARTICLE_TYPES.register("tank_bubble", () -> new SimpleParticleType(false));

    /** The pop a tank bubble ends in; its x speed argument is the bubble's size. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TANK_BUBBLE_POP =
            PARTICLE_TYPES.register("tank_bubble_pop", () -> new SimpleParticleType(false));

    private FishtasticParticleTypes() {
    }
}
