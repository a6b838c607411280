// Stand-in for Minecraft's RenderType (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer;

/** A named way of drawing geometry (block layers: solid, cutout, translucent). */
public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() { return SOLID; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    @Override public String toString() { return name; }
}
