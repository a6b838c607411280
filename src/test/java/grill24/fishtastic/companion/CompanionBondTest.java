/*
 * Tests bonding, giving, unequipping and renaming companions inside a running game session. Some
 * tests send client packets, some type chat commands, and some call Companions directly. Packet
 * cases go through send, which returns the one outcome the server reported. Setup comes from the
 * CompanionGame helpers: species stacks, bond unlocks and counts of loose fish. Each test checks
 * the reported outcome, and also the party slots and loose inventory counts that result from it.
 */
package grill24.fishtastic.companion;

import static grill24.fishtastic.companion.CompanionGame.*;
import static org.junit.jupiter.api.Assertions.*;

import grill24.fishtastic.FishtasticItemData;
import grill24.fishtastic.client.CompanionClientState;
import grill24.fishtastic.network.BondCompanionPacket;
import grill24.fishtastic.network.CompanionFeedbackPacket.Outcome;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.RenameCompanionPacket;
import grill24.fishtastic.util.ItemSizeHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionBondTest {
    @TempDir
    Path dir;

    /**
     * Clearing the client state before sending means the outcome read back can only come from this
     * payload, not one left over from an earlier send. The tests rely on a single tick being
     * enough for the server to handle the packet and for its feedback to reach the client.
     */
    private static Outcome send(GameSession game, CustomPacketPayload payload) {
        CompanionClientState.reset();
        FishtasticTransport.sendToServer(payload);
        game.tick(1);
        return CompanionClientState.consumeRecentFeedback();
    }

    @Test
    void bondPacketBondsAnUnlockedFishAndAnswersWithFeedback() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // Only bluegill is unlocked, so the betta placed in slot 1 is carried but cannot bond
            // and yields LOCKED below.
            unlock(player, "bluegill");
            player.getInventory().setItem(0, fish("bluegill", 3));
            player.getInventory().setItem(1, fish("betta", 1));

            // One bluegill leaves the stack of 3 and goes into party slot 0, so 2 stay loose.
            assertEquals(Outcome.BONDED, send(game, new BondCompanionPacket(fish("bluegill", 1))));
            assertTrue(CompanionStorage.get(player, 0).is(fish("bluegill", 1).getItem()));
            assertEquals(2, carried(player, "bluegill"));

            assertEquals(Outcome.LOCKED, send(game, new BondCompanionPacket(fish("betta", 1))));
            assertEquals(Outcome.NOT_A_FISH, send(game, new BondCompanionPacket(ItemStack.EMPTY)));
            // This is the same bluegill that bonded above, so the refusal comes from the second
            // argument, 5, and not from the fish.
            assertEquals(Outcome.NOT_A_FISH, send(game, new BondCompanionPacket(fish("bluegill", 1), 5)));
            // Discus is unlocked but none is carried, so unlocking is checked apart from carrying.
            unlock(player, "discus");
            assertEquals(Outcome.NOT_CARRIED, send(game, new BondCompanionPacket(fish("discus", 1))));

            // These two bonds fill party slots 1 and 2 and use up the stack (2, then 1, then 0).
            // The bluegill placed next in slot 2 therefore meets a full three-slot party and stays
            // loose.
            assertEquals(Outcome.BONDED, send(game, new BondCompanionPacket(fish("bluegill", 1))));
            assertEquals(Outcome.BONDED, send(game, new BondCompanionPacket(fish("bluegill", 1))));
            player.getInventory().setItem(2, fish("bluegill", 1));
            assertEquals(Outcome.PARTY_FULL, send(game, new BondCompanionPacket(fish("bluegill", 1))));
            assertEquals(1, carried(player, "bluegill"));
        }
    }

    @Test
    void typedCommandsBondGiveAndUnequipOrSayWhyNot() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlock(player, "bluegill");
            // Each "on" reads what inventory slot 0 holds at that moment. Empty gives NOT_A_FISH,
            // the locked betta gives LOCKED, and the unlocked bluegill bonds into party slot 0.
            game.chat("/fishtastic companion on");
            player.getInventory().setItem(0, fish("betta", 1));
            game.chat("/fishtastic companion on");
            player.getInventory().setItem(0, fish("bluegill", 1));
            game.chat("/fishtastic companion on");
            game.chat("/fishtastic companion give Dev minecraft:cod");
            // Command slot numbers count from 1, so "3" is storage index 2, which is where the
            // size 30 is checked below. The discus that follows takes the first free slot,
            // reported as slot 2 (index 1), and the second discus finds the party full.
            game.chat("/fishtastic companion give Dev fishtastic:betta 30 3");
            game.chat("/fishtastic companion give Dev fishtastic:discus");
            game.chat("/fishtastic companion give Dev fishtastic:discus");
            // The first "off 2" unequips the discus at index 1. The second finds that slot empty,
            // which is why index 1 is asserted empty afterwards.
            game.chat("/fishtastic companion off 2");
            game.chat("/fishtastic companion off 2");
            // There is one chat line per command, in the order the commands were typed.
            assertEquals(List.of("Couldn't bond: NOT_A_FISH", "Couldn't bond: LOCKED", "Bonded with Bluegill",
                    "Not a fish: minecraft:cod", "Gave Dev a Betta companion in slot 3", "Gave Dev a Discus companion in slot 2",
                    "That party is full \u2014 name a slot (1-3) to replace", "Companion unequipped", "No companion in that slot"),
                    game.client().getChat().stream().map(c -> c.getString()).toList());
            assertTrue(CompanionStorage.get(player, 1).isEmpty());
            assertEquals(30f, ItemSizeHelper.getSize(CompanionStorage.get(player, 2)));
        }
    }

    @Test
    void featurePlacesItsBlockAheadOfThePlayer() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            // Yaw 0 faces +z, so "ahead" means increasing z from the block at (0, 63, 0). Each
            // feature lands at its own distance: water at z 2, campfire at z 4 and torch at z 5.
            game.move(0.5, 63, 0.5, 0, 0, false);
            for (String kind : List.of("water", "light", "warm", "lava")) game.chat("/fishtastic companion feature " + kind);
            assertEquals(List.of("Placed companion feature: water", "Placed companion feature: light",
                    "Placed companion feature: warm", "Unknown feature: lava"),
                    game.client().getChat().stream().map(c -> c.getString()).toList());
            // Reading the client level confirms the placed blocks also reached the client.
            assertTrue(game.client().level.getBlockState(new BlockPos(0, 63, 2)).is(Blocks.WATER));
            assertTrue(game.client().level.getBlockState(new BlockPos(0, 63, 5)).is(Blocks.TORCH));
            assertTrue(game.client().level.getBlockState(new BlockPos(0, 63, 4)).is(Blocks.CAMPFIRE));
        }
    }

    @Test
    void bondingIntoAnOccupiedSlotNeedsRoomForTheDisplacedFish() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlock(player, "bluegill", "betta");
            Companions.equip(player, 0, fish("betta", 1));
            // Filling every main slot with full 64-discus stacks leaves no room for any other
            // item.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) player.getInventory().setItem(i, fish("discus", 64));
            player.getInventory().setItem(5, fish("bluegill", 2));

            // Taking one bluegill from a stack of 2 leaves the stack in its slot. The betta
            // displaced from party slot 0 therefore has nowhere to go, and the bond is refused as
            // a whole.
            assertEquals(Companions.BondResult.INVENTORY_FULL, Companions.bond(player, fish("bluegill", 1), 0));
            // Taking the last bluegill of a stack frees its slot for the betta.
            player.getInventory().setItem(5, fish("bluegill", 1));
            assertEquals(Companions.BondResult.BONDED, Companions.bond(player, fish("bluegill", 1), 0));
            // The returned betta lands in slot 5, which became free once its last bluegill was
            // taken.
            assertEquals(1, carried(player, "betta"));
            assertTrue(CompanionStorage.get(player, 0).is(fish("bluegill", 1).getItem()));
        }
    }

    @Test
    void bondingTakesFromAPileAndAPileOfOneBecomesThatFish() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            unlock(player, "bluegill");
            // The pile's entries keep this order, so the first entry read back below is the
            // bluegill one.
            player.getInventory().setItem(4, pile(fish("bluegill", 2), fish("betta", 1)));

            // Without a slot argument the bond takes its fish from inside the pile, because no
            // loose bluegill exists.
            assertEquals(Companions.BondResult.BONDED, Companions.bond(player, fish("bluegill", 1)));
            List<ItemStack> left = new ArrayList<>();
            FishtasticItemData.bundleContentsOrEmpty(player.getInventory().getItem(4)).items().forEach(left::add);
            assertEquals(2, left.size());
            assertEquals(1, left.get(0).getCount());

            // Taking the second bluegill leaves the pile with one entry. The pile is then replaced
            // by that entry itself, an exact one-betta stack, which ItemStack.matches checks by
            // item, count and components.
            assertEquals(Companions.BondResult.BONDED, Companions.bond(player, fish("bluegill", 1)));
            assertTrue(ItemStack.matches(fish("betta", 1), player.getInventory().getItem(4)));
        }
    }

    @Test
    void unequipAndEquipHandTheFishBackOrDropIt() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // Direct equip works without an unlock.
            Companions.equip(player, 1, fish("lionfish", 1));
            // An empty slot unequips nothing and reports false.
            assertFalse(Companions.unequip(player, 0));
            assertTrue(Companions.unequip(player, 1));
            assertTrue(CompanionStorage.party(player).isEmpty());
            assertEquals(1, carried(player, "lionfish"));

            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) player.getInventory().setItem(i, fish("discus", 64));
            Companions.equip(player, 2, fish("betta", 1));
            // Equipping over the betta with a full inventory drops the betta as an item entity
            // near the player rather than losing it.
            Companions.equip(player, 2, fish("bluegill", 1));
            assertEquals(0, carried(player, "betta"));
            assertEquals(1, player.level().getEntities(null, player.getBoundingBox().inflate(4),
                    e -> e instanceof ItemEntity item && item.getItem().is(fish("betta", 1).getItem())).size());
        }
    }

    @Test
    void renameTrimsCutsAndClears() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // Renaming an empty party slot is refused before any name handling.
            assertEquals(Outcome.NOTHING_TO_RENAME, send(game, new RenameCompanionPacket(0, "Gill")));
            Companions.equip(player, 0, fish("bluegill", 1));

            assertEquals(Outcome.RENAMED, send(game, new RenameCompanionPacket(0, "  Sir Gill  ")));
            assertEquals("Sir Gill", FishtasticItemData.customName(CompanionStorage.get(player, 0)).getString());
            // A 40-character name is cut to its first 32 characters.
            assertEquals(Outcome.RENAMED, send(game, new RenameCompanionPacket(0, "x".repeat(40))));
            assertEquals(32, FishtasticItemData.customName(CompanionStorage.get(player, 0)).getString().length());
            // A name that is only spaces trims to nothing and removes the custom name rather than
            // storing an empty one.
            assertEquals(Outcome.RENAMED, send(game, new RenameCompanionPacket(0, "   ")));
            assertNull(FishtasticItemData.customName(CompanionStorage.get(player, 0)));
            // Index 3 lies past the last party slot and is treated like an empty slot.
            assertEquals(Outcome.NOTHING_TO_RENAME, send(game, new RenameCompanionPacket(3, "Gill")));
        }
    }
}
