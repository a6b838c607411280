package grill24.fishtastic.mixin;

import grill24.fishtastic.client.companion.CompanionMusic;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each note a note block plays on the client to companion music, with its pitch as a
 * fraction of the 24 semitone range.
 */
@Mixin(NoteBlock.class)
public abstract class NoteBlockCompanionMixin {

    /**
     * RETURN, so the result of triggerEvent can be read. Only true results are reported.
     */
    @Inject(method = "triggerEvent", at = @At("RETURN"))
    private void fishtastic$note(BlockState state, Level level, BlockPos pos, int b0, int b1, CallbackInfoReturnable<Boolean> cir) {
        if (level instanceof ClientLevel clientLevel && cir.getReturnValue()) {
            // NOTE runs 0 to 24, giving 0 to 1. For example, note 12 gives 0.5.
            CompanionMusic.note(clientLevel, pos, state.getValue(NoteBlock.NOTE) / 24f);
        }
    }
}
