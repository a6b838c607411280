/*
 * Both hooks run at TAIL, after the vanilla chunk handling has finished. Each passes on only a
 * chunk position, so ClientCompanions sees every change after vanilla state is already updated.
 */
package grill24.fishtastic.mixin;

import grill24.fishtastic.client.companion.ClientCompanions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the client-side companion tracking when chunks unload and load.
 */
@Mixin(ClientLevel.class)
public class ClientLevelCompanionMixin {

    @Inject(method = "unload", at = @At("TAIL"))
    private void fishtastic$companionChunkUnloaded(LevelChunk chunk, CallbackInfo ci) {
        // The chunk is reduced to its position, matching what the load hook receives.
        ClientCompanions.onChunkUnloaded(chunk.getPos());
    }

    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void fishtastic$companionChunkLoaded(ChunkPos pos, CallbackInfo ci) {
        ClientCompanions.onChunkLoaded(pos);
    }
}
