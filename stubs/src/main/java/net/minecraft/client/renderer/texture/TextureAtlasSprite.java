// Stand-in for Minecraft's TextureAtlasSprite (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** One image on a texture atlas, by name. */
public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    @Override public String toString() { return name.toString(); }
}
