// Stand-in for Minecraft's Property (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property and its possible values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Equality is identity here; Minecraft's compares class and name.
     */
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract List<T> getPossibleValues();
}
