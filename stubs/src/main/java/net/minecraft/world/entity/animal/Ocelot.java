// Stand-in for Minecraft's Ocelot (not served by Maven Central): written from this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Ocelot extends Entity {
    public Ocelot(Level level) { super(level); }
}
