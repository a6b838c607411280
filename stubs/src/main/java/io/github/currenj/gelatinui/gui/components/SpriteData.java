// Stand-in for GelatinUI's SpriteData (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

import net.minecraft.resources.ResourceLocation;

/** A region of a texture and how to fit it to a box; the region is the whole texture unless set. */
public class SpriteData {
    private final ResourceLocation texture;
    private int u, v, width = -1, height = -1;
    private int textureWidth = 256, textureHeight = 256;
    private SpriteRenderMode renderMode = SpriteRenderMode.STRETCH;
    private int sliceLeft, sliceTop, sliceRight, sliceBottom;

    public SpriteData(ResourceLocation texture) {
        this.texture = texture;
    }

    public SpriteData uv(int u, int v, int width, int height) {
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
        return this;
    }

    public SpriteData textureSize(int width, int height) {
        this.textureWidth = width;
        this.textureHeight = height;
        return this;
    }

    public SpriteData renderMode(SpriteRenderMode mode) {
        this.renderMode = mode;
        return this;
    }

    /** Border widths (texture pixels) kept unstretched in SLICE mode. */
    public SpriteData slice(int left, int top, int right, int bottom) {
        this.sliceLeft = left;
        this.sliceTop = top;
        this.sliceRight = right;
        this.sliceBottom = bottom;
        return this;
    }

    public ResourceLocation texture() { return texture; }

    public int u() { return u; }

    public int v() { return v; }

    public int width() { return width < 0 ? textureWidth : width; }

    public int height() { return height < 0 ? textureHeight : height; }

    public int textureWidth() { return textureWidth; }

    public int textureHeight() { return textureHeight; }

    public SpriteRenderMode renderMode() { return renderMode; }

    public int[] slice() { return new int[]{sliceLeft, sliceTop, sliceRight, sliceBottom}; }
}
