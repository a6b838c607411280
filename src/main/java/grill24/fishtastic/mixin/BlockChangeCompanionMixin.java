package grill24.fishtastic.mixin;

import grill24.fishtastic.client.companion.ClientCompanions;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the client-side companion tracking when a block changes in the client level, so its
 * feature index and the companions' block caches stay current.
 */
@Mixin(LevelRenderer.class)
public abstract class BlockChangeCompanionMixin {

    @Inject(method = "blockChanged", at = @At("TAIL"))
    private void fishtastic$companionBlockChanged(BlockGetter level, BlockPos pos, BlockState oldState,
                                                  BlockState newState, int flags, CallbackInfo ci) {
        ClientCompanions.onBlockChanged(pos);
    }
}
