// Stand-in for Minecraft's BlockState (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Map;
import java.util.TreeMap;

/** A block with values for its properties. States are interned per block, so identity is equality. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return block.stateWith(values, property, value);
    }

    public FluidState getFluidState() { return block.fluidState(this); }

    public int getLightEmission() { return block.lightEmission(this); }

    /**
     * Ignores the level and position in this stub; vanilla passes both to the block, so any shape
     * that depends on its surroundings comes out differently.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.collisionShape(this); }

    @Override public String toString() {
        Map<String, Object> shown = new TreeMap<>();
        values.forEach((p, v) -> shown.put(p.getName(), v));
        return "Block{" + block + "}" + (shown.isEmpty() ? "" : shown.toString());
    }
}
