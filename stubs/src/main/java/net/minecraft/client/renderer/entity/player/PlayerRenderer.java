// Stand-in for Minecraft's PlayerRenderer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

/** Draws players, with the wide or the slim (three-pixel arm) model. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Takes only the slim flag; Minecraft's constructor also takes a renderer context.
     */
    public PlayerRenderer(boolean slim) {
        super(new PlayerModel<>(slim));
    }

    @Override
    protected void setupAnim(AbstractClientPlayer player, float netHeadYaw, float headPitch) {
        model.setupAnim(player, netHeadYaw, headPitch);
    }
}
