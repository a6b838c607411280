// Stand-in for Minecraft's SpriteSet (not served by Maven Central): written from this project's callers.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The sprites a particle type's definition lists, in order. */
public interface SpriteSet {
    /** The frame for a particle {@code age} ticks into a life of {@code lifetime} ticks. */
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);
}
