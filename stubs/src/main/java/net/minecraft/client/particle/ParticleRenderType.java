// Stand-in for Minecraft's ParticleRenderType (not served by Maven Central): written from this project's callers.
package net.minecraft.client.particle;

/** How a particle's quads are drawn. */
public record ParticleRenderType(String name) {
    public static final ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType("PARTICLE_SHEET_OPAQUE");
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");
}
