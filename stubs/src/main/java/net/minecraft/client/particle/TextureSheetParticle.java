// Stand-in for Minecraft's TextureSheetParticle (not served by Maven Central): written from this project's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A square particle showing one sprite of the particle atlas. */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    /** Shows the frame of {@code sprites} that matches how far through its lifetime the particle is. */
    public void setSpriteFromAge(SpriteSet sprites) {
        if (isAlive()) setSprite(sprites.get(age, lifetime));
    }

    public TextureAtlasSprite getSprite() { return sprite; }
}
