// Stand-in for Minecraft's PlayerModel (not served by Maven Central): written from this project's callers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player's body model: the parts the render layers attach to, posed for each frame. */
public class PlayerModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    /** Poses the head to the look and bends the body when crouching (pixels, y down). */
    public void setupAnim(T entity, float netHeadYaw, float headPitch) {
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        boolean crouching = entity.isCrouching();
        body.xRot = crouching ? 0.5F : 0.0F;
        body.y = crouching ? 3.2F : 0.0F;
        head.y = crouching ? 4.2F : 0.0F;
    }
}
