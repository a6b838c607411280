// Stand-in for Minecraft's ItemEntity (not served by Maven Central): a dropped stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        moveTo(x, y, z, 0, 0);
    }

    public ItemStack getItem() { return item; }

    @Override public float getBbWidth() { return 0.25f; }

    @Override public float getBbHeight() { return 0.25f; }
}
