// Stand-in for Minecraft's ModelPart (not served by Maven Central): written from this project's callers.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

/** One part of an entity model: its pivot (in model pixels, y down) and its rotation (radians). */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;

    /** Moves to the part's pivot and turns as the part is turned (Z, then Y, then X). */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
