// Stand-in for Minecraft's BlockEntity (not served by Maven Central): data kept at a block position,
// saved with its level. The stand-in keeps a block entity's tag as JSON where the game keeps NBT.
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    private BlockState state;
    protected Level level;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return pos; }

    public void setLevel(Level level) { this.level = level; }

    /**
     * A no-op here; Minecraft's marks the chunk as needing a save.
     */
    public void setChanged() {}

    /** Writes this block entity's own data into {@code tag}. */
    protected void saveAdditional(JsonObject tag, RegistryAccess registries) {}

    /** Reads back what {@link #saveAdditional} wrote. */
    protected void loadAdditional(JsonObject tag, RegistryAccess registries) {}

    /** Its data with its type's id and its position, as its level saves it. */
    public final JsonObject saveWithFullMetadata(RegistryAccess registries) {
        JsonObject tag = new JsonObject();
        saveAdditional(tag, registries);
        tag.addProperty("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        tag.addProperty("x", pos.getX());
        tag.addProperty("y", pos.getY());
        tag.addProperty("z", pos.getZ());
        return tag;
    }

    /** The block entity a saved tag describes, or null when its type is not registered. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, JsonObject tag, RegistryAccess registries) {
        // A missing or malformed id throws here; Minecraft's logs it and returns null.
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(tag.get("id").getAsString()));
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        entity.loadAdditional(tag, registries);
        return entity;
    }
}
