// Stand-in for Minecraft's OverlayTexture (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.texture;

/** The hurt/white-flash overlay; packed as (v << 16) | u. */
public final class OverlayTexture {
    /** No flash: u 0, v 10. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    public static int pack(int u, int v) { return u | v << 16; }
}
