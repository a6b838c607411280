/*
 * Builds the gamemaster-only "companion" Brigadier command tree and sends each branch either to a
 * server-side handler or through client(). Server handlers check the fish argument against the
 * FISH item tag, then change party slots, saved catch and quest data, or the ghost owner, and
 * answer with sendSuccess or sendFailure. Saved-data edits call
 * FishCatchBackups.beforeDestructiveCommand first, then change the data, then push a sync packet
 * to the affected player. Client branches hand a Supplier<String> to client(), which runs it on
 * the client thread and echoes the text it returns. Slots are typed 1-based and made 0-based by
 * slotOf before they reach Companions or CompanionStorage.
 */
package grill24.fishtastic.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import grill24.fishsim.companion.CompanionTunables;
import grill24.fishsim.companion.Temperament;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.client.FishtasticClientConfig;
import grill24.fishtastic.client.companion.ClientCompanionsDev;
import grill24.fishtastic.client.companion.CompanionFeatureDev;
import grill24.fishtastic.client.renderer.CompanionRender;
import grill24.fishtastic.companion.CompanionParty;
import grill24.fishtastic.companion.CompanionSceneType;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.companion.Companions;
import grill24.fishtastic.env.DevEnvironmentCheck;
import grill24.fishtastic.network.FishEncyclopediaSyncPacket;
import grill24.fishtastic.network.QuestSyncPacket;
import grill24.fishtastic.server.CompanionGhost;
import grill24.fishtastic.server.CompanionSceneManager;
import grill24.fishtastic.server.FishCatchBackups;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.IGameRendererExtension;
import grill24.fishtastic.util.ItemSizeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dev commands for the companion feature: party management, bond and catch-count edits, the ghost owner, and
 * client-side renderer tools ({@link ClientCompanionsDev}).
 */
public class CompanionCommand {
    /** Ambient interest sources — placed server-side a few blocks ahead of the player for the companion to notice. */
    private static int feature(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The argument is a free word, and the suggestion list does not restrict it, so any text
        // reaches the checks below.
        String kind = StringArgumentType.getString(ctx, "kind");
        // These two kinds return here, before any player lookup or block placement, so they need
        // only a local client that client() can find.
        if (kind.equals("jukebox") || kind.equals("notes")) {
            // Music sources are simulated client-side.
            return client(ctx, () -> CompanionFeatureDev.music(kind));
        }
        // Throws a CommandSyntaxException when the source is not a player, for example the server
        // console, so the command fails before anything is placed.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The offset along the player's horizontal facing, from the feet position, is 5 blocks for
        // light, 4 for warm and 2 for anything else. For example, a player at (10, 64, 10) facing
        // east who runs "light" gets (15, 64, 10). Unknown kinds also get a position here but are
        // rejected right after.
        BlockPos pos = player.blockPosition().relative(player.getDirection(), kind.equals("light") ? 5 : kind.equals("warm") ? 4 : 2);
        BlockState state = switch (kind) {
            case "water" -> Blocks.WATER.defaultBlockState();
            case "light" -> Blocks.TORCH.defaultBlockState();
            case "warm" -> Blocks.CAMPFIRE.defaultBlockState();
            // null marks an unrecognised kind, which is checked before any change to the world.
            default -> null;
        };
        if (state == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown feature: " + kind));
            return 0;
        }
        // setBlockAndUpdate overwrites whatever block is at that position and notifies neighbours
        // and clients.
        player.level().setBlockAndUpdate(pos, state);
        // false keeps the feedback out of the operator broadcast, so only the caller sees it.
        ctx.getSource().sendSuccess(() -> Component.literal("Placed companion feature: " + kind), false);
        return 1;
    }

    /**
     * Returns the root builder without registering it; the caller attaches it, and the requires()
     * on the root gates every branch below with FishtasticPermissions.gamemaster().
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Optional arguments are built by nesting. Each .executes at a shallower depth passes
        // Optional.empty(), and the deeper one passes the parsed value, so "give <player>
        // <species>" uses firstEmpty while adding a size and slot replaces that exact slot. The
        // argument types enforce the numeric bounds: sizes 1 to 2000, slots 1 to
        // CompanionParty.SIZE, walk distance 1 to 6, scene delay 0 to 600, renderer gains 0 to 8.
        // The ghost add chain tells ghostAdd how many species were typed, from 1 to 3.
        return Commands.literal("companion")
            .requires(FishtasticPermissions.gamemaster())
            .then(Commands.literal("on").executes(CompanionCommand::on))
            .then(Commands.literal("off")
                .executes(ctx -> off(ctx, Optional.empty()))
                .then(slotArgument().executes(ctx -> off(ctx, Optional.of(slotOf(ctx))))))
            .then(Commands.literal("give")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("species", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                            BuiltInRegistries.ITEM.stream()
                                .filter(item -> item.builtInRegistryHolder().is(FishtasticItemTags.FISH))
                                .map(item -> BuiltInRegistries.ITEM.getKey(item).toString()),
                            builder))
                        .executes(ctx -> give(ctx, Optional.empty(), Optional.empty()))
                        .then(Commands.argument("size", FloatArgumentType.floatArg(1, 2000))
                            .executes(ctx -> give(ctx, Optional.of(FloatArgumentType.getFloat(ctx, "size")), Optional.empty()))
                            .then(slotArgument()
                                .executes(ctx -> give(ctx, Optional.of(FloatArgumentType.getFloat(ctx, "size")), Optional.of(slotOf(ctx)))))))))
            .then(Commands.literal("debug")
                .then(Commands.literal("slot")
                    .then(slotArgument()
                        .executes(ctx -> client(ctx, () -> ClientCompanionsDev.devSlot(slotOf(ctx))))))
                .then(Commands.argument("value", BoolArgumentType.bool())
                    .executes(ctx -> client(ctx, () -> ClientCompanionsDev.devOverlay(BoolArgumentType.getBool(ctx, "value"))))))
            .then(Commands.literal("switch")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devSwitchList))
                .then(Commands.literal("reset").executes(ctx -> client(ctx, ClientCompanionsDev::devSwitchReset)))
                .then(Commands.argument("name", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(CompanionTunables.DEV_SWITCHES, builder))
                    .then(Commands.argument("value", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                            "anchoredPredatorDuckSeconds".equals(StringArgumentType.getString(ctx, "name"))
                                ? List.of("0", "2") : List.of("on", "off"), builder))
                        .executes(ctx -> client(ctx, () -> ClientCompanionsDev.devSwitch(
                            StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "value")))))))
            .then(Commands.literal("temperament")
                .then(Commands.literal("species")
                    .executes(ctx -> client(ctx, () -> ClientCompanionsDev.devTemperament(null))))
                .then(Commands.argument("id", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        Stream.concat(Stream.of("baseline"),
                            Temperament.ALL.stream().map(Temperament::name)), builder))
                    .executes(ctx -> client(ctx, () -> ClientCompanionsDev.devTemperament(StringArgumentType.getString(ctx, "id"))))))
            .then(Commands.literal("fake")
                .then(Commands.argument("kind", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        List.of("hostile", "cat", "item", "companion", "clear"), builder))
                    .executes(ctx -> {
                        // Suggestions are only hints, so the kind is checked again against the
                        // same five names; the two lists have to be edited together.
                        String kind = StringArgumentType.getString(ctx, "kind");
                        if (!List.of("hostile", "cat", "item", "companion", "clear").contains(kind)) {
                            ctx.getSource().sendFailure(Component.literal("Unknown fake: " + kind));
                            return 0;
                        }
                        // kind is read on the command thread and captured by the supplier that
                        // runs on the client thread.
                        return client(ctx, () -> ClientCompanionsDev.devFake(kind));
                    })))
            .then(Commands.literal("predatorscene")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devPredatorScene)))
            .then(Commands.literal("ghost")
                .then(Commands.literal("add")
                    .then(Commands.argument("species", ResourceLocationArgument.id())
                        .suggests(CompanionCommand::fishSuggestions)
                        .executes(ctx -> ghostAdd(ctx, 1))
                        .then(Commands.argument("species2", ResourceLocationArgument.id())
                            .suggests(CompanionCommand::fishSuggestions)
                            .executes(ctx -> ghostAdd(ctx, 2))
                            .then(Commands.argument("species3", ResourceLocationArgument.id())
                                .suggests(CompanionCommand::fishSuggestions)
                                .executes(ctx -> ghostAdd(ctx, 3))))))
                .then(Commands.literal("walk")
                    .then(Commands.literal("approach")
                        .executes(ctx -> ghostWalk(ctx, CompanionGhost.Mode.APPROACH, CompanionGhost.STAND_OFF))
                        .then(Commands.argument("blocks", FloatArgumentType.floatArg(1f, 6f))
                            .executes(ctx -> ghostWalk(ctx, CompanionGhost.Mode.APPROACH,
                                FloatArgumentType.getFloat(ctx, "blocks")))))
                    .then(Commands.literal("stand")
                        .executes(ctx -> ghostWalk(ctx, CompanionGhost.Mode.STAND, CompanionGhost.STAND_OFF)))
                    .then(Commands.literal("leave")
                        .executes(ctx -> ghostWalk(ctx, CompanionGhost.Mode.LEAVE, CompanionGhost.STAND_OFF))))
                .then(Commands.literal("scene")
                    .then(Commands.literal("g1")
                        .executes(ctx -> ghostScene(ctx, CompanionSceneType.G1_SAME_SPECIES, 0))
                        .then(Commands.argument("late", IntegerArgumentType.integer(0, 600))
                            .executes(ctx -> ghostScene(ctx, CompanionSceneType.G1_SAME_SPECIES, IntegerArgumentType.getInteger(ctx, "late")))))
                    .then(Commands.literal("g2")
                        .executes(ctx -> ghostScene(ctx, CompanionSceneType.G2_FREE_SWIM_EIGHT, 0))
                        .then(Commands.argument("late", IntegerArgumentType.integer(0, 600))
                            .executes(ctx -> ghostScene(ctx, CompanionSceneType.G2_FREE_SWIM_EIGHT, IntegerArgumentType.getInteger(ctx, "late"))))))
                .then(Commands.literal("remove")
                    .executes(ctx -> {
                        // Removes the ghost without ghostAllowed or a player lookup; it needs only
                        // the server from the source.
                        CompanionGhost.remove(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() -> Component.literal("Ghost removed").withStyle(ChatFormatting.GREEN), false);
                        return 1;
                    }))
                .executes(ctx -> {
                    // A bare "ghost" with no subcommand only reports CompanionGhost.describe() and
                    // changes nothing.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal(CompanionGhost.describe()), false);
                    return 1;
                }))
            .then(Commands.literal("hurt")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devHurt)))
            .then(Commands.literal("drowsy")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devDrowsy)))
            .then(Commands.literal("feature")
                .then(Commands.argument("kind", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        List.of("jukebox", "notes", "water", "light", "warm"), b))
                    .executes(CompanionCommand::feature)))
            .then(Commands.literal("mood")
                .then(Commands.argument("mood", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        List.of("cold", "warm", "glum", "glee", "sleepy", "moon", "off"), b))
                    .executes(ctx -> {
                        // Any word is passed on as is; this handler does not hold the value to the
                        // suggested moods.
                        String mood = StringArgumentType.getString(ctx, "mood");
                        return client(ctx, () -> ClientCompanionsDev.devMood(mood));
                    })))
            .then(Commands.literal("ground")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devGround)))
            .then(Commands.literal("climb")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devClimb)))
            .then(Commands.literal("tumble")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devTumble)))
            .then(Commands.literal("swell")
                .executes(ctx -> client(ctx, () -> "Upright benthic swell gain: " + CompanionRender.uprightSwell + " (default 2.5)"))
                .then(Commands.argument("gain", FloatArgumentType.floatArg(0, 8)).executes(ctx -> {
                    // The gain is parsed from the context on the command thread, so the client
                    // lambda captures only the float.
                    float gain = FloatArgumentType.getFloat(ctx, "gain");
                    return client(ctx, () -> {
                        // The static renderer field is written on the client thread, the same
                        // thread the render code reads it from.
                        CompanionRender.uprightSwell = gain;
                        return "Upright benthic swell gain set to " + gain;
                    });
                })))
            .then(Commands.literal("squeeze")
                .executes(ctx -> client(ctx, () -> "Drifter squeeze gain: " + CompanionRender.driftSqueeze + " (default 3.0)"))
                .then(Commands.argument("gain", FloatArgumentType.floatArg(0, 8)).executes(ctx -> {
                    // Same pattern as swell: parse here, then assign inside client().
                    float gain = FloatArgumentType.getFloat(ctx, "gain");
                    return client(ctx, () -> {
                        CompanionRender.driftSqueeze = gain;
                        return "Drifter squeeze gain set to " + gain;
                    });
                })))
            .then(Commands.literal("catchdemo")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devOpenCatchDemo)))
            .then(Commands.literal("catch")
                .executes(ctx -> client(ctx, ClientCompanionsDev::devForceCatch)))
            .then(Commands.literal("phantom")
                .then(Commands.literal("off").executes(ctx -> client(ctx, () -> { ClientCompanionsDev.clearPhantoms(); return "Dev phantoms removed"; })))
                .then(Commands.argument("species", ResourceLocationArgument.id())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        BuiltInRegistries.ITEM.stream().filter(item -> item.builtInRegistryHolder().is(FishtasticItemTags.FISH))
                            .map(item -> BuiltInRegistries.ITEM.getKey(item).toString()), builder))
                    .executes(ctx -> phantom(ctx, Optional.empty()))
                    .then(Commands.argument("size", FloatArgumentType.floatArg(1, 2000))
                        .executes(ctx -> phantom(ctx, Optional.of(FloatArgumentType.getFloat(ctx, "size")))))))
            .then(Commands.literal("minigame")
                .executes(ctx -> client(ctx, () -> { ((IGameRendererExtension)
                    Minecraft.getInstance().gameRenderer)
                    .fishtastic$displayItemActivation(new FishingMinigameAnimation()); return "Demo minigame open"; })))
            .then(Commands.literal("stopgame")
                .executes(ctx -> client(ctx, () -> { ((IGameRendererExtension)
                    Minecraft.getInstance().gameRenderer)
                    .fishtastic$cancelCurrentAnimation(); return "Demo minigame closed"; })))
            .then(Commands.literal("catchcount")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("species", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                            BuiltInRegistries.ITEM.stream().filter(item -> item.builtInRegistryHolder().is(FishtasticItemTags.FISH))
                                .map(item -> BuiltInRegistries.ITEM.getKey(item).toString()), builder))
                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                            .executes(CompanionCommand::catchCount)))))
            .then(Commands.literal("unlock")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("species", ResourceLocationArgument.id())
                        .executes(CompanionCommand::unlock))))
            .then(Commands.literal("resetbonds")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(CompanionCommand::resetBonds)))
            .then(Commands.literal("hideothers")
                .then(Commands.argument("value", BoolArgumentType.bool())
                    .executes(ctx -> {
                        // Unlike the renderer gains, this is set directly on
                        // FishtasticClientConfig rather than through client(); the feedback text
                        // says the value is persisted.
                        boolean value = BoolArgumentType.getBool(ctx, "value");
                        FishtasticClientConfig.setHideOtherCompanions(value);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            "Other players' companions hidden: " + value + " (persisted)"), false);
                        return 1;
                    })))
            .then(Commands.literal("hideown")
                .then(Commands.argument("value", BoolArgumentType.bool())
                    .executes(ctx -> {
                        // Same direct path as hideothers, here for one's own companion in first
                        // person.
                        boolean value = BoolArgumentType.getBool(ctx, "value");
                        FishtasticClientConfig.setHideOwnCompanionFirstPerson(value);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            "Own companion hidden in first person: " + value + " (persisted)"), false);
                        return 1;
                    })));
    }

    /** Adds a client-side dev phantom companion for the given fish. */
    private static int phantom(CommandContext<CommandSourceStack> ctx, Optional<Float> size) throws CommandSyntaxException {
        // Uses the same check as give: the id must name a registered item that carries the FISH
        // tag, or the command fails and nothing is sent to the client.
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "species");
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || !item.get().builtInRegistryHolder().is(FishtasticItemTags.FISH)) {
            ctx.getSource().sendFailure(Component.literal("Not a fish: " + id));
            return 0;
        }
        // The stack is built and sized on the command thread, then handed to devAddPhantom inside
        // client(); without a size argument no size is set on it.
        ItemStack fish = new ItemStack(item.get());
        size.ifPresent(cm -> ItemSizeHelper.setSize(fish, cm));
        return client(ctx, () -> ClientCompanionsDev.devAddPhantom(fish));
    }

    /** Sets one species' catch count exactly for a player. */
    private static int catchCount(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // count is never negative, because the argument type sets a minimum of 0.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "species");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        // Called before any saved data is fetched or changed, and tagged with this command's name.
        FishCatchBackups.beforeDestructiveCommand(
            ctx.getSource().getServer(), "companion_catchcount");
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(ctx.getSource().getServer());
        // The count is stored under the key from resolvePlayerKey, with the player's current name
        // passed alongside.
        data.setCatchCount(data.resolvePlayerKey(player), player.getName().getString(), id, count);
        // The packet goes to the target player, not the command source, so that player's
        // encyclopedia view matches the new count.
        FishEncyclopediaSyncPacket.sendToPlayer(player, data);
        // true also broadcasts the change to other operators, not just the caller.
        ctx.getSource().sendSuccess(() -> Component.literal("Set " + id.getPath() + " catch count to " + count)
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Unlocks the companion bond for one species, then syncs the quest state to the player. */
    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "species");
        // The backup runs before the already-unlocked test, so a backup is made even when the
        // command then fails.
        FishCatchBackups.beforeDestructiveCommand(
            ctx.getSource().getServer(), "companion_unlock");
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(ctx.getSource().getServer());
        // A false result is reported as already unlocked and returns before setDirty, the tutorial
        // hook or any sync. Unlike give, this handler does not check the species id against the
        // item registry or the FISH tag.
        if (!data.getOrCreateQuestState(player).unlockCompanionBond(id)) {
            ctx.getSource().sendFailure(Component.literal(id.getPath() + " is already unlocked"));
            return 0;
        }
        // The change went through the quest-state object rather than a FishCatchSavedData setter,
        // so the saved data is marked dirty explicitly so that it gets written.
        data.setDirty();
        // The tutorial manager is told before the sync packet goes out.
        CompanionTutorialManager.onBondUnlocked(player);
        QuestSyncPacket.sendToPlayer(player, data);
        ctx.getSource().sendSuccess(() -> Component.literal("Unlocked the bond for " + id.getPath())
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Clears every persisted bond for one player and sends the fresh quest payload. */
    private static int resetBonds(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        FishCatchBackups.beforeDestructiveCommand(
            ctx.getSource().getServer(), "companion_resetbonds");
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(ctx.getSource().getServer());
        // Clears the bonds whether or not any exist, and the command reports success either way.
        data.getOrCreateQuestState(player).clearCompanionBonds();
        data.setDirty();
        // Unlike unlock, no tutorial hook is called here; only the quest payload is sent again.
        QuestSyncPacket.sendToPlayer(player, data);
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared every stored companion bond")
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Bonds with the fish held in the main hand, through the normal bonding checks. */
    private static int on(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A one-item copy goes to Companions.bond, so the held stack's count is not what it sees;
        // the same copy also supplies the name in the success message.
        ItemStack held = player.getMainHandItem().copyWithCount(1);
        Companions.BondResult result = Companions.bond(player, held);
        // Every result other than BONDED counts as a failure and is printed by its enum name.
        if (result != Companions.BondResult.BONDED) {
            ctx.getSource().sendFailure(Component.literal("Couldn't bond: " + result));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Bonded with " + held.getHoverName().getString())
            .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Shared by off, give and debug slot, so all of them use the same 1-based range up to
     * CompanionParty.SIZE.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> slotArgument() {
        return Commands.argument("slot", IntegerArgumentType.integer(1, CompanionParty.SIZE));
    }

    /**
     * Turns the typed 1-based slot into a 0-based index; "off 2" becomes index 1.
     */
    private static int slotOf(CommandContext<CommandSourceStack> ctx) {
        return IntegerArgumentType.getInteger(ctx, "slot") - 1;
    }

    /**
     * With no slot every index is tried; with a slot only that index is tried.
     */
    private static int off(CommandContext<CommandSourceStack> ctx, Optional<Integer> slot) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int returned = 0;
        // Counts only the unequips that return true. For example, with companions in slots 1 and 3
        // and no slot argument, returned ends at 2 and the message reads "2 companions
        // unequipped".
        for (int i = 0; i < CompanionParty.SIZE; i++) {
            if (slot.isPresent() && slot.get() != i) continue;
            if (Companions.unequip(player, i)) returned++;
        }
        // Zero means nothing changed, and the message depends on whether a slot was named.
        if (returned == 0) {
            ctx.getSource().sendFailure(Component.literal(slot.isPresent() ? "No companion in that slot" : "No companions in your party"));
            return 0;
        }
        // Copied to a final local because the lambda cannot capture the reassigned counter.
        final int count = returned;
        ctx.getSource().sendSuccess(() -> Component.literal(count == 1 ? "Companion unequipped"
            : count + " companions unequipped").withStyle(ChatFormatting.GREEN), false);
        // Returns 1 however many were unequipped, not the count.
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, Optional<Float> size, Optional<Integer> slot)
        throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "species");
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || !item.get().builtInRegistryHolder().is(FishtasticItemTags.FISH)) {
            ctx.getSource().sendFailure(Component.literal("Not a fish: " + id));
            return 0;
        }
        // An explicit slot is used as is and overwrites that slot; otherwise firstEmpty picks a
        // free index, and a negative value means the party is full.
        int target = slot.orElseGet(() -> CompanionStorage.party(player).firstEmpty());
        if (target < 0) {
            ctx.getSource().sendFailure(Component.literal("That party is full — name a slot (1-3) to replace"));
            return 0;
        }
        // The size is set before equip, so the stack that gets equipped already carries it.
        ItemStack fish = new ItemStack(item.get());
        size.ifPresent(cm -> ItemSizeHelper.setSize(fish, cm));
        Companions.equip(player, target, fish);
        // The message reads the stack back from CompanionStorage after equip, so it names what was
        // actually stored in the slot.
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + player.getName().getString()
            + " a " + CompanionStorage.get(player, target).getHoverName().getString()
            + " companion in slot " + (target + 1)).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Offers the namespaced id of every registered item in the FISH tag. The give, phantom and
     * catchcount arguments repeat the same filter inline.
     */
    private static CompletableFuture<Suggestions> fishSuggestions(CommandContext<CommandSourceStack> ctx,
                                                                  SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(BuiltInRegistries.ITEM.stream()
            .filter(item -> item.builtInRegistryHolder().is(FishtasticItemTags.FISH))
            .map(item -> BuiltInRegistries.ITEM.getKey(item).toString()), builder);
    }

    /**
     * Passes in a development environment or on a single-player server; anywhere else it sends the
     * failure itself, so callers only need to return 0.
     */
    private static boolean ghostAllowed(CommandContext<CommandSourceStack> ctx) {
        if (!DevEnvironmentCheck.isDevelopmentEnvironment()
            && !ctx.getSource().getServer().isSingleplayer()) {
            ctx.getSource().sendFailure(Component.literal(
                "The ghost owner is for dev runs and single-player worlds only"));
            return false;
        }
        return true;
    }

    /** Rejects ghost commands executed as the ghost player itself. */
    private static boolean isGhost(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Compares by UUID against CompanionGhost.ID; true means the caller has already been told
        // and should stop.
        if (player.getUUID().equals(CompanionGhost.ID)) {
            ctx.getSource().sendFailure(Component.literal("Run this as yourself, not as the ghost"));
            return true;
        }
        return false;
    }

    /**
     * count tells how many species arguments exist and matches the nested branches in build(): 1
     * uses only "species", 3 also reads "species2" and "species3".
     */
    private static int ghostAdd(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        if (!ghostAllowed(ctx)) return 0;
        ServerPlayer owner = ctx.getSource().getPlayerOrException();
        if (isGhost(ctx, owner)) return 0;
        List<ItemStack> fish = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // i = 0 reads "species", i = 1 reads "species2" and i = 2 reads "species3".
            ResourceLocation id = ResourceLocationArgument.getId(ctx, i == 0 ? "species" : "species" + (i + 1));
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            // Any invalid id aborts before CompanionGhost.add, so a ghost is never made from only
            // part of the list.
            if (item.isEmpty() || !item.get().builtInRegistryHolder().is(FishtasticItemTags.FISH)) {
                ctx.getSource().sendFailure(Component.literal("Not a fish: " + id));
                return 0;
            }
            fish.add(new ItemStack(item.get()));
        }
        // owner is the player who ran the command, already checked not to be the ghost itself.
        CompanionGhost.add(owner, fish);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Ghost added, walking up: " + CompanionGhost.describe())
            .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int ghostWalk(CommandContext<CommandSourceStack> ctx,
                                 CompanionGhost.Mode mode, double standOff) {
        if (!ghostAllowed(ctx)) return 0;
        // Needs an existing ghost but no calling player, so neither getPlayerOrException nor
        // isGhost is used here.
        if (CompanionGhost.ghost() == null) {
            ctx.getSource().sendFailure(Component.literal("No ghost: /fishtastic companion ghost add <species> first"));
            return 0;
        }
        CompanionGhost.walk(mode, standOff);
        // Echoes the mode in lowercase; APPROACH is shown as "approach".
        ctx.getSource().sendSuccess(() -> Component.literal("Ghost: " + mode.name().toLowerCase())
            .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int ghostScene(CommandContext<CommandSourceStack> ctx, CompanionSceneType type, int late)
        throws CommandSyntaxException {
        if (!ghostAllowed(ctx)) return 0;
        ServerPlayer owner = ctx.getSource().getPlayerOrException();
        if (isGhost(ctx, owner)) return 0;
        ServerPlayer ghost = CompanionGhost.ghost();
        // null is reported as no ghost, with a hint to run ghost add first.
        if (ghost == null) {
            ctx.getSource().sendFailure(Component.literal("No ghost: /fishtastic companion ghost add <species> first"));
            return 0;
        }
        // late is the 0 to 600 argument, or 0 when left out; the returned text is shown as the
        // success message whatever it says.
        String result = CompanionSceneManager.devForceScene(
            owner.serverLevel(), owner, ghost, type, late);
        ctx.getSource().sendSuccess(() -> Component.literal(result).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** Runs a client-side action on the client thread and reports its message; fails when no client world is available. */
    private static int client(CommandContext<CommandSourceStack> ctx, Supplier<String> action) {
        // All three must exist before any dev action runs; a missing local player means no client
        // world is loaded.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.gameRenderer == null) {
            ctx.getSource().sendFailure(Component.literal("Client-side only — run this in single-player."));
            return 0;
        }
        // join blocks the command thread until the client thread has run the action; an exception
        // thrown inside the action comes out here as a CompletionException.
        String message = mc.submit(action).join(); // client state is the client thread's, not the server's
        // The reply is always shown green and counted as success, even when the action's text
        // describes something it could not do.
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }
}
