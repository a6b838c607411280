// Stand-in for Minecraft's LivingEntityRenderer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a living entity: turns to its body yaw, flips into model space (y down, 1.501 blocks above the
 * feet) and runs each render layer there. The model itself has no pixels in the stand-in.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override public M getModel() { return model; }

    /** Poses the model for this frame. */
    protected abstract void setupAnim(T entity, float netHeadYaw, float headPitch);

    /** Draws the entity with the pose stack already at its feet (relative to the camera). */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entityYaw));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float headPitch = entity.getViewXRot(partialTick);
        setupAnim(entity, 0.0F, headPitch);
        float age = entity.level() == null ? 0.0F : entity.level().getGameTime() + partialTick;
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, age, 0.0F, headPitch);
        }
        poseStack.popPose();
    }
}
