// Stand-in for NeoForge's RenderLevelStageEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

/** Game bus, client: one stage of drawing the level; the pose stack is relative to the camera
 * (the game renderer's main camera). */
public class RenderLevelStageEvent extends Event {
    public enum Stage { AFTER_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES, AFTER_LEVEL }

    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final Frustum frustum;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack,
                                 MultiBufferSource buffers, Frustum frustum, float partialTick) {
        this.stage = stage;
        this.levelRenderer = levelRenderer;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.frustum = frustum;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getBufferSource() { return buffers; }

    public Frustum getFrustum() { return frustum; }

    public float getPartialTick() { return partialTick; }
}
