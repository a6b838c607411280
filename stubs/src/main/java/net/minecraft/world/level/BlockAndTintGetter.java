// Stand-in for Minecraft's BlockAndTintGetter (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
