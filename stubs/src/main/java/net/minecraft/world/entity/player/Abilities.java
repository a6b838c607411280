// Stand-in for Minecraft's Abilities (not served by Maven Central): written from this project's callers.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
