// Stand-in for Minecraft's Enemy (not served by Maven Central): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
