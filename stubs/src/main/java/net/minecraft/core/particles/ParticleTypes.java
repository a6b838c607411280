// Stand-in for Minecraft's ParticleTypes (not served by Maven Central): written from this project's callers.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager");
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType SPLASH = register("splash");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType NOTE = register("note");

    private ParticleTypes() {}

    private static SimpleParticleType register(String name) {
        // The flag is dropped by this stub's SimpleParticleType, unlike vanilla, which stores it.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
