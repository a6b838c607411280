// Stand-in for Minecraft's Block (not served by Maven Central): written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A kind of block: its states, light, collision and fluid. */
public class Block {
    private final Holder.Reference<Block> builtInRegistryHolder = new Holder.Reference<>(null, this);
    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Properties properties) {
        this(properties, List.of());
    }

    /** @param stateProperties the properties its states carry, each defaulting to its first value */
    protected Block(Properties properties, List<Property<?>> stateProperties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) defaults.put(p, p.getPossibleValues().get(0));
        this.defaultState = intern(defaults);
    }

    private BlockState intern(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    public BlockState stateWith(Map<Property<?>, Comparable<?>> values, Property<?> property, Comparable<?> value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " on " + this);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        // A value outside the property's possible values is stored as given here; Minecraft's
        // setValue throws IllegalArgumentException for it.
        next.put(property, value);
        return intern(next);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public Holder.Reference<Block> builtInRegistryHolder() { return builtInRegistryHolder; }

    public FluidState fluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public int lightEmission(BlockState state) { return properties.lightEmission; }

    public VoxelShape collisionShape(BlockState state) { return properties.solid ? Shapes.block() : Shapes.empty(); }

    /** Whether sky light passes down through the block: a full solid cube keeps it out. */
    public boolean propagatesSkylightDown(BlockState state) { return !properties.solid; }

    /** A player uses (right-clicks) the block; true if the block did something. */
    public boolean use(BlockState state, Level level, BlockPos pos, Player player) { return false; }

    /** A block event, run on the server and then on each client; true if it did something. */
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(this)); }

    public static class Properties {
        int lightEmission;
        boolean solid = true;

        public static Properties of() { return new Properties(); }

        /**
         * Takes a fixed level here; Minecraft's lightLevel takes a function of the block state.
         */
        public Properties lightLevel(int level) {
            this.lightEmission = level;
            return this;
        }

        public Properties noCollission() {
            this.solid = false;
            return this;
        }

        /** Neighbours' faces against the block are drawn; the stand-in draws no block faces, so nothing reads it. */
        public Properties noOcclusion() {
            return this;
        }
    }
}
