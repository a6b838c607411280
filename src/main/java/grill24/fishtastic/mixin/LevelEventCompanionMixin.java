package grill24.fishtastic.mixin;

import grill24.fishtastic.client.companion.CompanionMusic;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets companions react to jukebox songs starting and stopping, using the level events the
 * server already sends to clients.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelEventCompanionMixin {

    @Shadow
    private ClientLevel level;

    /**
     * HEAD: runs before vanilla handles the event, and never cancels it.
     */
    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void fishtastic$music(int type, BlockPos pos, int data, CallbackInfo ci) {
        if (type == 1010) { // jukebox starts a song; data is the song's registry id
            // If the id matches no song, getHolder is empty and nothing happens. Length is
            // converted to ticks and rounded up: 5.1 s × 20 gives 102.
            level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                    .getHolder(data)
                    .ifPresent(song -> CompanionMusic.jukebox(level, pos,
                            (long) Math.ceil(song.value().lengthInSeconds() * 20f)));
        } else if (type == 1011) { // jukebox stops
            CompanionMusic.stop(level, pos);
        }
    }
}
