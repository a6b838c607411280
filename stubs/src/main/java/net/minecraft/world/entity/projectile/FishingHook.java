// Stand-in for Minecraft's FishingHook (not served by Maven Central): a bobber cast by a player.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner, Level level, double x, double y, double z) {
        super(level);
        this.owner = owner;
        moveTo(x, y, z, 0, 0);
        owner.fishing = this;
    }

    public Entity getOwner() { return owner; }
}
