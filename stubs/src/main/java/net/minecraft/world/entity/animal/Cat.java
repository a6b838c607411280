// Stand-in for Minecraft's Cat (not served by Maven Central): written from this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Cat extends Entity {
    public Cat(Level level) { super(level); }
}
