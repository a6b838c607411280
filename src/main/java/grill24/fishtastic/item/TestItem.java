/*
 * Using the item does different work on each side. On the client it pushes the fishing minigame
 * animation the game renderer is currently playing. On the server it starts a minigame session for
 * the using player through that level's manager. Both sides return the held stack with a sided
 * success result.
 */
package grill24.fishtastic.item;

import grill24.fishtastic.server.FishingMinigameManager;
import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.IGameRendererExtension;
import grill24.fishtastic.util.ItemActivationAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class TestItem extends Item {
    public TestItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        if (level.isClientSide()) {
            // Client: nudge the active fishing minigame animation, if one is playing.
            Minecraft mc = Minecraft.getInstance();
            // The cast only works because the game renderer implements IGameRendererExtension;
            // without it this line throws ClassCastException.
            IGameRendererExtension ext = (IGameRendererExtension) mc.gameRenderer;
            ItemActivationAnimation current = ext.fishtastic$getActiveAnimation();
            // Any other animation, or none at all, fails the instanceof check, so the click does
            // nothing on the client.
            if (current instanceof FishingMinigameAnimation minigame) {
                minigame.applyPlayerImpulse();
            }
        } else {
            // Server: start a fishing minigame session for this player.
            if (player instanceof ServerPlayer sp) {
                FishingMinigameManager manager = FishingMinigameManager.get(sp.serverLevel());
                manager.startSession(sp, 1.0f, false);
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the hand swing
        // plays client-side only.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(usedHand), level.isClientSide());
    }
}
