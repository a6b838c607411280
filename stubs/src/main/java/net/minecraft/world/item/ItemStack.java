// Stand-in for Minecraft's ItemStack (not served by Maven Central): written from this project's callers.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** A count of one item with its components (the item's defaults plus this stack's changes). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        // An empty stack throws IllegalStateException here on writing and on reading; vanilla
        // throws an encoder or decoder exception with the same message.
        if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        write(buf, stack);
    }, buf -> {
        ItemStack stack = read(buf);
        if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        return stack;
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(toMap(item.components()));
    }

    private static Map<DataComponentType<?>, Object> toMap(DataComponentMap map) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (DataComponentType<?> type : map.keySet()) out.put(type, map.get(type));
        return out;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.components.clear();
        out.components.putAll(components);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        // Always empty in this stub, whatever the item; vanilla asks the item, so a bundle, for
        // one, gets its contents image.
        return Optional.empty();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() {
        return getCount() + " " + getItem();
    }

    // --- wire and save formats: the components that differ from the item's defaults ---

    private Map<DataComponentType<?>, Object> patch() {
        // Only added or changed components go into the patch, so the wire and save formats carry
        // no removals. If a stack dropped one of its item's defaults, that default comes back
        // after read or parse, because both start from a new stack with the item's defaults.
        // Vanilla's patch also records removed components.
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        DataComponentMap defaults = item.components();
        components.forEach((t, v) -> { if (!Objects.equals(defaults.get(t), v)) out.put(t, v); });
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        FriendlyByteBuf.writeVarInt(buf, stack.getCount());
        if (stack.isEmpty()) return;
        FriendlyByteBuf.writeVarInt(buf, BuiltInRegistries.ITEM.getId(stack.item));
        Map<DataComponentType<?>, Object> patch = stack.patch();
        FriendlyByteBuf.writeVarInt(buf, patch.size());
        patch.forEach((type, value) -> {
            FriendlyByteBuf.writeVarInt(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
            ((StreamCodec) type.streamCodec()).encode(buf, value);
        });
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = FriendlyByteBuf.readVarInt(buf);
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(FriendlyByteBuf.readVarInt(buf)), count);
        int n = FriendlyByteBuf.readVarInt(buf);
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(FriendlyByteBuf.readVarInt(buf));
            stack.components.put(type, type.streamCodec().decode(buf));
        }
        return stack;
    }

    /** {"id": "ns:path", "count": n, "components": {"ns:type": value}}; the empty stack is {} when optional. */
    private record StackCodec(boolean optional) implements Codec<ItemStack> {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return optional ? DataResult.success(ops.createMap(Map.of())) : DataResult.error(() -> "Empty ItemStack not allowed");
            }
            Map<String, T> comps = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.patch().entrySet()) {
                DataResult<T> r = ((Codec) e.getKey().codec()).encodeStart(ops, e.getValue());
                if (r.isError()) return r;
                comps.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), r.getOrThrow());
            }
            Map<String, T> out = new LinkedHashMap<>();
            out.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            out.put("count", ops.createInt(stack.count));
            if (!comps.isEmpty()) out.put("components", ops.createMap(comps));
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (map.isEmpty() && optional) return DataResult.success(EMPTY);
                if (!map.containsKey("id")) return DataResult.error(() -> "No key id in " + input);
                return ops.getStringValue(map.get("id")).flatMap(id -> {
                    ResourceLocation loc = ResourceLocation.tryParse(id);
                    if (loc == null || !BuiltInRegistries.ITEM.containsKey(loc)) return DataResult.error(() -> "Unknown item: " + id);
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(loc), count);
                    if (map.containsKey("components")) {
                        DataResult<Map<String, T>> comps = ops.getMap(map.get("components"));
                        if (comps.isError()) return DataResult.error(() -> "Bad components in " + input);
                        for (Map.Entry<String, T> c : comps.getOrThrow().entrySet()) {
                            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(c.getKey()));
                            if (type == null) return DataResult.error(() -> "Unknown component: " + c.getKey());
                            DataResult<?> value = type.codec().parse(ops, c.getValue());
                            if (value.isError()) return DataResult.error(() -> c.getKey() + ": " + value.error().get().message());
                            stack.components.put(type, value.getOrThrow());
                        }
                    }
                    return DataResult.success(stack);
                });
            });
        }
    }
}
