/*
 * Drives the quest, encyclopedia, companion and tutorial flows through a running game session.
 * Each session test starts a world in a per-test temporary directory as the player Dev. It then
 * sends packets to the server or types chat commands, and checks saved data, client caches, chat
 * lines, backup files or dropped items. The send helper ticks the session twice after each packet,
 * so the assertions that follow see that packet's effects. Quest progress is seeded by writing the
 * world's catch save before the session starts, and quest replies are collected by swapping the
 * static result handler of QuestActionResultPacket; the last two tests build small registries by
 * hand and call the listing and daily-selection code directly, with no session.
 */
package grill24.fishtastic.quest;

import grill24.FishtasticRegistries;
import grill24.fishsim.companion.Temperament;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItemTags;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.client.CompanionTutorialClientHandler;
import grill24.fishtastic.client.FishEncyclopediaClientCache;
import grill24.fishtastic.client.FishEncyclopediaClientHelper;
import grill24.fishtastic.client.QuestClientCache;
import grill24.fishtastic.client.TutorialClientHandler;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.EncyclopediaTiers;
import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.data.Quest;
import grill24.fishtastic.data.QuestCategory;
import grill24.fishtastic.data.QuestReward;
import grill24.fishtastic.network.*;
import grill24.fishtastic.server.FishCatchSavedData;
import grill24.fishtastic.server.PlayerQuestState;
import grill24.fishtastic.server.QuestTracker;
import grill24.fishtastic.tutorial.CompanionTutorialManager;
import grill24.fishtastic.tutorial.CompanionTutorialStep;
import grill24.fishtastic.tutorial.EncyclopediaTutorialStep;
import grill24.fishtastic.tutorial.TutorialStep;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import io.github.currenj.gelatinui.registration.menu.MenuRegistration;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

public class QuestFlowsTest {
    static final ResourceLocation BLUEGILL = Fishtastic.id("bluegill");
    static final ResourceLocation BETTA = Fishtastic.id("betta");
    /**
     * Name-based UUID of the bytes of "OfflinePlayer:Dev", the way Minecraft derives an offline
     * player's id, so it matches the session player named Dev and can key both the seeded save and
     * setCatchCount.
     */
    static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit gives each test a fresh directory, so every session starts on a new world unless a
     * test starts two sessions on the same directory, as the restart test does.
     */
    @TempDir
    Path dir;

    /**
     * The packet goes out through the transport as the client would send it; the two ticks after
     * sending let the server handle it before the caller reads server or client state.
     */
    public static void send(GameSession game, CustomPacketPayload payload) {
        FishtasticTransport.sendToServer(payload);
        game.tick(2);
    }

    static FishCatchSavedData data(GameSession game) {
        return FishCatchSavedData.getOrCreate(game.server());
    }

    /**
     * Sums stack sizes over the main inventory list only, so armor and offhand slots are not
     * counted; two cod stacks of 64 and 1 give 65.
     */
    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    @Test
    void speciesProfilesLoadWithTheirClimateData() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            var access = game.server().registryAccess();
            Registry<FishProfile> profiles = access.registryOrThrow(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
            // Compares as sets, so a species without a profile or a profile without a species
            // fails the test, while order does not matter.
            assertEquals(Set.copyOf(FishtasticItems.SPECIES.stream().map(Fishtastic::id).toList()), profiles.keySet());
            Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
            // Looks up the vanilla nether_wastes holder so it can be tested for membership in the
            // holder set of discus's first biome weight.
            Holder<Biome> nether = biomes.getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("nether_wastes"))).orElseThrow();
            FishProfile discus = profiles.get(Fishtastic.id("discus"));
            assertTrue(discus.biomeWeights().get(0).biome().contains(nether));
            // For the arguments 64 and 63, Zone.resolve must place nether_wastes in the NETHER
            // zone and in no other zone.
            assertEquals(Set.of(FishProfile.Zone.NETHER), FishProfile.Zone.resolve(nether, 64, 63));
            FishProfile charProfile = profiles.get(Fishtastic.id("arctic_char"));
            // Only the first biome of the first weight is checked, and its base temperature must
            // be below 0.15.
            assertTrue(charProfile.biomeWeights().get(0).biome().iterator().next().value().getBaseTemperature() < 0.15f);
            // Every profile must name a temperament present in the temperament registry, and
            // Temperament.named on that id's path must not return the BASELINE object; the path is
            // the failure message.
            for (FishProfile p : profiles) {
                String name = p.temperament().orElseThrow().location().getPath();
                assertTrue(access.registryOrThrow(FishtasticRegistries.TEMPERAMENT_REGISTRY_KEY).containsKey(p.temperament().get().location()));
                assertNotSame(Temperament.BASELINE, Temperament.named(name), name);
            }
        }
    }

    /** catchcount, unlock and resetbonds typed as commands: each backs up, changes and syncs. */
    @Test
    void companionCommandBranchesBackUpChangeAndSync() throws Exception {
        // Each command runs through the client chat, and its replies are read back from the client
        // chat list in order.
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            game.chat("/fishtastic companion catchcount Dev fishtastic:bluegill 7");
            assertEquals(7, FishEncyclopediaClientCache.getCatchCount(BLUEGILL));

            game.chat("/fishtastic companion unlock Dev fishtastic:betta");
            // The second unlock of the same fish must change nothing: its reply differs, only one
            // Fishopedia ends up in the inventory, and the companion tutorial is still at INTRO.
            game.chat("/fishtastic companion unlock Dev fishtastic:betta");
            assertTrue(QuestClientCache.isBondUnlocked(BETTA));
            assertEquals(1, count(player, FishtasticItems.FISHOPEDIA.value()));
            assertEquals(CompanionTutorialStep.INTRO, CompanionTutorialManager.getStep(player));

            game.chat("/fishtastic companion resetbonds Dev");
            assertFalse(QuestClientCache.isBondUnlocked(BETTA));
            // The first unlock answers with two lines, the bond notice and then the unlock
            // confirmation, so four commands give five lines.
            assertEquals(List.of("Set bluegill catch count to 7",
                            "You bonded with a fish! Open your Fishopedia to meet your new companion.",
                            "Unlocked the bond for betta", "betta is already unlocked", "Cleared every stored companion bond"),
                    game.client().getChat().stream().map(Component::getString).toList());
            // Four backup files for four commands shows that every command run writes one,
            // including the repeated unlock that changed nothing.
            try (var files = Files.list(game.server().getWorldPath().resolve("fishtastic_backups"))) {
                List<Path> backups = files.toList();
                assertEquals(4, backups.size());
                Path last = backups.stream().filter(f -> f.toString().endsWith("_companion_resetbonds.json")).findFirst().orElseThrow();
                // The resetbonds backup still lists the betta bond, so it holds the state from
                // before the bonds were cleared.
                assertTrue(Files.readString(last).contains("\"companion_bonds\":[\"fishtastic:betta\"]"));
            }
        }
    }

    @Test
    void encyclopediaMilestonesAreClaimedOnceAtTheirThreshold() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            FishCatchSavedData data = data(game);
            PlayerQuestState state = data.getOrCreateQuestState(player);
            // The STATS threshold for bluegill comes from its tier thresholds in the server
            // registries; the catch count is then set one below it, and later exactly at it.
            int stats = EncyclopediaRewardSection.STATS.threshold(EncyclopediaTiers.thresholdsFor(game.server().registryAccess(), BLUEGILL));
            data.setCatchCount(DEV, "Dev", BLUEGILL, stats - 1);
            send(game, new ClaimEncyclopediaRewardPacket(BLUEGILL, EncyclopediaRewardSection.STATS));
            // One catch short, the claim is refused: nothing is marked claimed and no tokens are
            // paid.
            assertFalse(FishEncyclopediaClientCache.isRewardClaimed(BLUEGILL, EncyclopediaRewardSection.STATS));
            assertEquals(0, state.getQuestTokens());

            data.setCatchCount(DEV, "Dev", BLUEGILL, stats);
            send(game, new ClaimEncyclopediaRewardPacket(BLUEGILL, EncyclopediaRewardSection.STATS));
            // Two claims at the threshold pay exactly one coinReward, so a repeated claim earns
            // nothing.
            send(game, new ClaimEncyclopediaRewardPacket(BLUEGILL, EncyclopediaRewardSection.STATS));
            assertTrue(FishEncyclopediaClientCache.isRewardClaimed(BLUEGILL, EncyclopediaRewardSection.STATS));
            assertEquals(EncyclopediaRewardSection.STATS.coinReward(), state.getQuestTokens());

            // Claim-all for bluegill alone, at the STATS count, also claims NAME_REVEAL but not
            // LORE, so it claims only the sections that this count reaches.
            send(game, new ClaimAllEncyclopediaRewardsPacket(Optional.of(BLUEGILL)));
            assertTrue(FishEncyclopediaClientCache.isRewardClaimed(BLUEGILL, EncyclopediaRewardSection.NAME_REVEAL));
            assertFalse(FishEncyclopediaClientCache.isRewardClaimed(BLUEGILL, EncyclopediaRewardSection.LORE));
            data.setCatchCount(DEV, "Dev", BETTA, 1000);
            // With an empty species and betta at 1000 catches, claim-all reaches betta too and
            // claims every section, so an empty optional is not tied to one fish.
            send(game, new ClaimAllEncyclopediaRewardsPacket(Optional.empty()));
            for (EncyclopediaRewardSection s : EncyclopediaRewardSection.values()) {
                assertTrue(FishEncyclopediaClientCache.isRewardClaimed(BETTA, s), s.name());
            }
        }
    }

    /** Quest progress comes with the catch path, not in this fragment: the world is written with some. */
    public static void writeProgress(Path dir, String quests) throws Exception {
        // Callers run this before starting a session on the same directory. The quests argument is
        // pasted raw between braces, so it must be comma-separated JSON members:
        // "fishtastic:first_catch":{"progress":1} gives
        // {"data":{"players":{"<DEV>":{"quests":{"quests":{"fishtastic:first_catch":{"progress":1}}}}}}}.
        Path data = dir.resolve("saves/world/data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("fishtastic_catches.json"), "{\"data\":{\"players\":{\"" + DEV
                + "\":{\"quests\":{\"quests\":{" + quests + "}}}}}}");
    }

    static List<String> results() {
        List<String> results = new ArrayList<>();
        // Replaces the static client handler, so only the list from the latest call collects
        // results, each appended in arrival order.
        QuestActionResultPacket.clientHandler = r -> results.add(r.result());
        return results;
    }

    @Test
    void questClaimsPayOnceAnswerEachRequestAndExpireWithTheirDay() throws Exception {
        writeProgress(dir, "\"fishtastic:first_catch\":{\"progress\":1},\"fishtastic:daily_haul\":{\"progress\":5}");
        List<String> results = results();
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            // Fills all 36 main slots with full cod stacks, so reward items cannot enter the
            // inventory and turn up as item entities next to the player.
            for (int i = 0; i < 36; i++) player.getInventory().add(new ItemStack(Items.COD, 64));
            // char_expedition has no seeded progress and is answered not_ready.
            send(game, new CompleteQuestPacket(Fishtastic.id("char_expedition"), 2));
            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch"), 3));
            // first_catch sent again with a different number is answered already_claimed.
            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch"), 4));
            // The shop refresh reuses the number 3 from the first claim and is answered duplicate
            // rather than insufficient_tokens.
            send(game, new RefreshShopPacket(3));
            // Resending the first claim with its same number 3 is answered success again, as the
            // first time.
            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch"), 3));
            send(game, new CompleteQuestPacket(Fishtastic.id("daily_haul"), 5));
            assertEquals(List.of("not_ready", "success", "already_claimed", "duplicate", "success", "success"), results);
            List<ItemStack> dropped = game.server().overworld().getEntities(null, player.getBoundingBox().inflate(3), e -> e instanceof ItemEntity)
                    .stream().map(e -> ((ItemEntity) e).getItem()).toList();
            // Three stacks lie within 3 blocks of the player, with sizes 1, 64 and 2 in that
            // order.
            assertEquals(List.of(1, 64, 2), dropped.stream().map(ItemStack::getCount).toList());
            assertEquals(15, data(game).getOrCreateQuestState(player).getQuestTokens());

            results.clear();
            // 24000 ticks is one Minecraft day, so daily_haul's day has passed: the first claim
            // after it is answered expired, and a second claim right after is answered not_ready.
            game.tick(24000);
            send(game, new CompleteQuestPacket(Fishtastic.id("daily_haul")));
            send(game, new CompleteQuestPacket(Fishtastic.id("daily_haul")));
            assertEquals(List.of("expired", "not_ready"), results);
        }
    }

    @Test
    void shopRefreshesCostMoreEachTimeUntilTheTokensRunOut() throws Exception {
        // Only daily_haul is seeded, so the player starts with no tokens and the first refresh is
        // refused.
        writeProgress(dir, "\"fishtastic:daily_haul\":{\"progress\":5}");
        List<String> results = results();
        try (GameSession game = GameSession.start(dir, "Dev")) {
            PlayerQuestState state = data(game).getOrCreateQuestState(game.player());
            send(game, new RefreshShopPacket());
            send(game, new CompleteQuestPacket(Fishtastic.id("daily_haul")));
            // After the daily_haul reward is paid, one refresh succeeds and leaves 5 tokens.
            send(game, new RefreshShopPacket());
            assertEquals(5, state.getQuestTokens());
            // The next refresh costs more than the 5 tokens left, so it is refused and the balance
            // stays at 5.
            send(game, new RefreshShopPacket());
            assertEquals(List.of("insufficient_tokens", "success", "success", "insufficient_tokens"), results);
            assertEquals(5, state.getQuestTokens());
        }
    }

    @Test
    void leaderboardRequestOpensTheFishtasticMenu() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            send(game, new RequestLeaderboardScreenPacket());
            // openMenu reports the id of the menu opened for the player, and the request packet
            // must open fishtastic.
            assertEquals("fishtastic", MenuRegistration.openMenu(game.player()));
        }
    }

    @Test
    void tutorialDismissalsAndReplaysReachTheClient() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            // Unlocking a bond starts the companion tutorial at INTRO, the step the advance
            // packets below begin from.
            game.chat("/fishtastic companion unlock Dev fishtastic:betta");
            // Advancing with false leaves the client at INTRO, and advancing with true jumps to
            // COMPLETE.
            send(game, new CompanionTutorialAdvancePacket(CompanionTutorialStep.INTRO, false));
            assertEquals(CompanionTutorialStep.INTRO, CompanionTutorialClientHandler.currentStep());
            send(game, new CompanionTutorialAdvancePacket(CompanionTutorialStep.INTRO, true));
            assertEquals(CompanionTutorialStep.COMPLETE, CompanionTutorialClientHandler.currentStep());
            send(game, new TutorialActionPacket(TutorialActionPacket.Action.REPLAY_COMPANIONS));
            assertEquals(CompanionTutorialStep.INTRO, CompanionTutorialClientHandler.currentStep());

            // Replaying the encyclopedia tutorial resets only its own step; the fishing tutorial
            // stays COMPLETE until its own replay.
            send(game, new TutorialActionPacket(TutorialActionPacket.Action.REPLAY_ENCYCLOPEDIA));
            assertEquals(EncyclopediaTutorialStep.INTRO, TutorialClientHandler.getEncyclopediaStep());
            assertEquals(TutorialStep.COMPLETE, TutorialClientHandler.getCurrentStep());
            send(game, new TutorialActionPacket(TutorialActionPacket.Action.REPLAY_FISHING));
            assertEquals(TutorialStep.INTRO, TutorialClientHandler.getCurrentStep());
            // DISMISS_ALL sets both the encyclopedia and the fishing steps to COMPLETE.
            send(game, new TutorialActionPacket(TutorialActionPacket.Action.DISMISS_ALL));
            assertEquals(EncyclopediaTutorialStep.COMPLETE, TutorialClientHandler.getEncyclopediaStep());
            assertEquals(TutorialStep.COMPLETE, TutorialClientHandler.getCurrentStep());
        }
    }

    @Test
    void questsBondsCatchesAndTutorialsSurviveARestart() throws Exception {
        // The first session changes quests, bonds, catch counts and both tutorials, then closes;
        // the second opens the same world directory and checks that each change was saved.
        writeProgress(dir, "\"fishtastic:first_catch\":{\"progress\":1}");
        try (GameSession game = GameSession.start(dir, "Dev")) {
            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch")));
            game.chat("/fishtastic companion unlock Dev fishtastic:betta");
            game.chat("/fishtastic companion catchcount Dev fishtastic:bluegill 3");
            send(game, new CompanionTutorialAdvancePacket(CompanionTutorialStep.INTRO, true));
            send(game, new TutorialActionPacket(TutorialActionPacket.Action.REPLAY_ENCYCLOPEDIA));
        }
        // Clears the client quest cache between sessions, so the bond check below cannot pass on a
        // value left over from the first session.
        QuestClientCache.reset();
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            ResourceKey<Quest> first = ResourceKey.create(FishtasticRegistries.QUEST_REGISTRY_KEY, Fishtastic.id("first_catch"));
            assertTrue(data(game).getOrCreateQuestState(player).getProgress(first).claimed());
            assertEquals(3, FishEncyclopediaClientCache.getCatchCount(BLUEGILL));
            assertTrue(QuestClientCache.isBondUnlocked(BETTA));
            // The encyclopedia step read from saved data is still INTRO, where the replay left it,
            // while the companion tutorial is still COMPLETE.
            assertEquals(EncyclopediaTutorialStep.INTRO, data(game).getEncyclopediaTutorialStep(player));
            assertEquals(CompanionTutorialStep.COMPLETE, CompanionTutorialManager.getStep(player));
        }
    }

    @Test
    void encyclopediaListsFishById() {
        // Registers discus, bluegill and lionfish in that order with identical profiles, so only
        // their ids can decide the order.
        var registry = new MappedRegistry<FishProfile>(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY);
        for (String id : List.of("discus", "bluegill", "lionfish")) {
            registry.register(ResourceKey.create(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY, Fishtastic.id(id)), new FishProfile(
                    1, List.of(), null, Optional.empty(), List.of(), List.of(), List.of(), List.of(), Optional.empty(), 0.8f,
                    FishProfile.CompanionGait.CRAWL, FishProfile.CompanionDrift.BELL, Optional.empty()));
        }
        var sorted = FishEncyclopediaClientHelper.getAllFishProfilesSorted(
                new RegistryAccess.ImmutableRegistryAccess(List.of(registry)));
        // The result is sorted by id path, giving bluegill, discus, lionfish rather than the
        // insertion order.
        assertEquals(List.of("bluegill", "discus", "lionfish"), sorted.stream().map(e -> e.getKey().location().getPath()).toList());
    }

    @Test
    void dailiesAreFixedPerDayAndExpireWithTheDay() {
        var registry = new MappedRegistry<Quest>(FishtasticRegistries.QUEST_REGISTRY_KEY);
        var reward = new QuestReward(List.of(), 0);
        // Four daily quests and one story quest, all with the same objective and an empty reward.
        for (String id : List.of("a", "b", "c", "d", "story")) {
            registry.register(ResourceKey.create(FishtasticRegistries.QUEST_REGISTRY_KEY, Fishtastic.id(id)), new Quest(
                    id.equals("story") ? QuestCategory.STORY : QuestCategory.DAILY,
                    new Quest.Objective(Quest.Objective.Type.CATCH, FishtasticItemTags.FISH, 2), reward, Optional.empty()));
        }
        Set<List<ResourceKey<Quest>>> seen = new HashSet<>();
        // For each day from 0 to 19, the same day must give the same dailies, always
        // DAILIES_PER_DAY of them, and never the story quest.
        for (long day = 0; day < 20; day++) {
            List<ResourceKey<Quest>> dailies = QuestTracker.getActiveDailies(registry, day);
            assertEquals(dailies, QuestTracker.getActiveDailies(registry, day));
            assertEquals(QuestTracker.DAILIES_PER_DAY, dailies.size());
            assertFalse(dailies.stream().anyMatch(k -> k.location().getPath().equals("story")));
            seen.add(dailies);
        }
        // More than one distinct list across the 20 days shows that the choice changes with the
        // day.
        assertTrue(seen.size() > 1);

        PlayerQuestState state = new PlayerQuestState();
        ResourceKey<Quest> a = ResourceKey.create(FishtasticRegistries.QUEST_REGISTRY_KEY, Fishtastic.id("a"));
        // Day 3 starts a's progress, and with nothing done canClaim(a, 2) is false.
        state.resetDailyIfNeeded(a, 3);
        assertFalse(state.canClaim(a, 2));
        state.claim(a, 4);
        // Once claimed, a cannot be claimed again, even with 0 as the second argument.
        assertFalse(state.canClaim(a, 0));
        // A reset for the same day 3 keeps the claim.
        state.resetDailyIfNeeded(a, 3);
        assertTrue(state.getProgress(a).claimed());
        // A reset for day 4 replaces a's progress with a new record and clears the claim, while
        // the 4 tokens from the claim remain.
        state.resetDailyIfNeeded(a, 4);
        assertEquals(new PlayerQuestState.QuestProgress(0, false, false, 4), state.getProgress(a));
        assertEquals(4, state.getQuestTokens());
    }
}
