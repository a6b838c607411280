// Stand-in for Minecraft's SoundEvents (not served by Maven Central): written from this project's callers.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Vanilla's sounds that the mod plays. */
public final class SoundEvents {
    public static final SoundEvent LAVA_POP = of("block.lava.pop");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = of("block.bubble_column.bubble_pop");
    public static final SoundEvent NOTE_BLOCK_BASS = of("block.note_block.bass");
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");

    private SoundEvents() {}

    private static SoundEvent of(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
