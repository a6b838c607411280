// Stand-in for Minecraft's RenderLayerParent (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.entity;

/** A renderer that carries render layers: they read its model. */
public interface RenderLayerParent<T, M> {
    M getModel();
}
