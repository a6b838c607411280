// Stand-in for Mojang's RenderSystem (not served by Maven Central): written from this project's callers.
package com.mojang.blaze3d.systems;

/** The render state the GUI drawing reads: the shader colour (RGBA multipliers); the GUI image always blends. */
public final class RenderSystem {
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};

    private RenderSystem() {}

    public static void enableBlend() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() { return shaderColor.clone(); }
}
