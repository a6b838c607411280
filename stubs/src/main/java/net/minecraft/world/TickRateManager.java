// Stand-in for Minecraft's TickRateManager (not served by Maven Central): the stand-in never freezes time.
package net.minecraft.world;

public class TickRateManager {
    public boolean runsNormally() { return true; }
}
