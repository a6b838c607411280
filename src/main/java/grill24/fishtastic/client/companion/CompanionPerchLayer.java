/*
 * Draws the companion members that perch on a player, placing each one against the player model's
 * head, its body or a fixed back offset. render returns early when there is no level or the player
 * is invisible, and counts each call that gets past that check. It then walks every companion of
 * the player and every member index, passing each member that draws on the perch to submitMember.
 * submitMember picks a sideways offset and a yaw from the member's slot, builds its transform on a
 * pushed pose, and hands drawing to the companion before popping the pose.
 */
package grill24.fishtastic.client.companion;

import com.mojang.blaze3d.vertex.PoseStack;

import grill24.fishsim.companion.PerchBody;
import grill24.fishsim.core.Locomotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;

/**
 * Player-model render layer that draws companion members perched on the owner's head,
 * shoulders or back, using each member's slot and floor lift.
 */
public final class CompanionPerchLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public CompanionPerchLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource collector, int lightCoords,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || player.isInvisible()) {
            return;
        }
        ClientCompanions.perchLayerCalls++;
        for (ClientCompanion companion : ClientCompanions.companionsOf(player)) {
            if (!ClientCompanions.shouldDrawOnPerch(companion)) {
                continue;
            }
            for (int i = 0; i < companion.memberCount(); i++) {
                if (companion.drawsOnPerch(i)) {
                    submitMember(poseStack, collector, lightCoords, player, companion, i, partialTick);
                }
            }
        }
    }

    private void submitMember(PoseStack poseStack, MultiBufferSource collector, int lightCoords,
                              AbstractClientPlayer player, ClientCompanion companion, int i, float partialTick) {
        PerchBody.Slot slot = companion.perchSlot(i);
        // Sideways offset in blocks: ±0.42 for the shoulders, 0.05 for the back, and 0 for the
        // head and any other slot.
        float side = switch (slot) {
            case LEFT_SHOULDER -> 0.42f;
            case RIGHT_SHOULDER -> -0.42f;
            case BACK -> 0.05f;
            default -> 0.0f;
        };
        float yaw = 180.0f;
        boolean shoulder = slot == PerchBody.Slot.LEFT_SHOULDER || slot == PerchBody.Slot.RIGHT_SHOULDER;
        // Anchored shoulder members use the arm's pixel width instead of the fixed 0.42 and keep
        // its sign. For example, a slim-skin left shoulder gives 5.5/16 ≈ 0.344 and a classic-skin
        // one gives 6/16 = 0.375.
        if (shoulder && companion.locomotion() == Locomotion.ANCHORED) {
            float armPx = player.getSkin().model() == PlayerSkin.Model.SLIM ? 5.5f : 6.0f;
            side = Math.signum(side) * armPx / 16.0f;
            float baseX = companion.perchBaseX(i);
            boolean anchoredRight = slot == PerchBody.Slot.LEFT_SHOULDER;
            // The yaw turns from 180 to 0 when baseX is nonzero and points the matching way:
            // negative for the left shoulder, positive for the right. A baseX of 0 keeps 180.
            if (baseX != 0.0f && anchoredRight == baseX < 0.0f) {
                yaw = 0.0f;
            }
        }
        // The push/pop pair keeps this member's transforms from leaking into later members and
        // other layers.
        poseStack.pushPose();
        if (slot == PerchBody.Slot.HEAD) {
            getParentModel().head.translateAndRotate(poseStack);
            // Moved 8.5 pixels along the head's negative y, after the head part's own translation
            // and rotation.
            poseStack.translate(0, -8.5f / 16.0f, 0);
        } else if (slot == PerchBody.Slot.BACK) {
            // The back slot follows no model part, so it does not turn with the body's pose.
            // Crouching shifts it a further 0.2 along y.
            poseStack.translate(side, -0.12f + (player.isCrouching() ? 0.2f : 0.0f), 0.26f);
        } else {
            getParentModel().body.translateAndRotate(poseStack);
            poseStack.translate(side, -1.0f / 64.0f, 0);
        }
        // Head and shoulder members are flipped in x and y, and the floor lift is then applied in
        // that flipped space. Back members skip both steps.
        if (slot != PerchBody.Slot.BACK) {
            poseStack.scale(-1, -1, 1);
            poseStack.translate(0, companion.perchFloorLift(i), 0);
        }
        ClientCompanions.perchSubmits++;
        companion.submitPerched(i, poseStack, collector, lightCoords, partialTick, yaw);
        poseStack.popPose();
    }
}
