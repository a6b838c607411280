package grill24.fishtastic.companion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import grill24.fishtastic.FishtasticItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The owner's three companion slots as one immutable value: every mutation returns a
 * replacement party. Slot 0 is the LEAD. Always exactly {@link #SIZE} stacks: stored stacks
 * are unit copies and missing slots are empty.
 */
public record CompanionParty(List<ItemStack> slots) {

    /** The number of companion slots. */
    public static final int SIZE = 3;

    /** The lead slot. */
    public static final int LEAD = 0;

    /**
     * List.of() is canonicalised to three empty slots.
     */
    public static final CompanionParty EMPTY = new CompanionParty(List.of());

    /** Canonicalise: exactly {@link #SIZE} empty-or-unit stacks, extra entries dropped. */
    public CompanionParty {
        List<ItemStack> fixed = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = i < slots.size() ? slots.get(i) : ItemStack.EMPTY;
            // Null and empty become EMPTY. Other stacks are copied at count 1, so the caller's
            // stack is never shared and counts never persist.
            fixed.add(stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
        // The list is unmodifiable; with() copies it before changing a slot.
        slots = Collections.unmodifiableList(fixed);
    }

    public static boolean validSlot(int slot) {
        return slot >= 0 && slot < SIZE;
    }

    public ItemStack get(int slot) {
        // An out-of-range slot reads empty here, while with() throws for one.
        return validSlot(slot) ? slots.get(slot) : ItemStack.EMPTY;
    }

    /** The party with {@code slot} holding {@code stack} (unit copy) — null/empty vacates it. */
    public CompanionParty with(int slot, ItemStack stack) {
        if (!validSlot(slot)) throw new IllegalArgumentException("companion slot " + slot);
        List<ItemStack> next = new ArrayList<>(slots);
        // A null stack is allowed here; the constructor turns it into EMPTY.
        next.set(slot, stack);
        return new CompanionParty(next);
    }

    /** The first empty slot, or -1 when every slot holds a friend. */
    public int firstEmpty() {
        for (int i = 0; i < SIZE; i++) if (slots.get(i).isEmpty()) return i;
        return -1;
    }

    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    public int size() {
        int n = 0;
        for (ItemStack stack : slots) if (!stack.isEmpty()) n++;
        return n;
    }

    /** Slot-wise comparison via {@link FishtasticItemData#matches}. */
    public boolean matches(CompanionParty other) {
        for (int i = 0; i < SIZE; i++) {
            // Both parties always hold exactly SIZE slots, so indexing other.slots cannot go out
            // of range.
            if (!FishtasticItemData.matches(slots.get(i), other.slots.get(i))) return false;
        }
        return true;
    }

    /** Lists of any length decode: missing slots read empty, extras drop. */
    public static final MapCodec<CompanionParty> MAP_CODEC =
            ItemStack.OPTIONAL_CODEC.listOf()
                    .fieldOf("slots")
                    .xmap(CompanionParty::new, CompanionParty::slots);
    /**
     * Extras are dropped and short lists are padded by the constructor.
     */
    public static final Codec<CompanionParty> CODEC = MAP_CODEC.codec();

    /**
     * Network lists are capped at SIZE entries, unlike the map codec, which accepts any length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionParty> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(
                            ByteBufCodecs.list(SIZE))
                    .map(CompanionParty::new, CompanionParty::slots);
}
