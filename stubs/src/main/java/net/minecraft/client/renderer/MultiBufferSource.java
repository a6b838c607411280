// Stand-in for Minecraft's MultiBufferSource (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer;

/** Where a frame's geometry goes; the stand-in draws nothing, so it only names the frame's target. */
public interface MultiBufferSource {
}
