/*
 * Stores per-player fishing data as one SavedData on the overworld: a map from player UUID to a
 * record holding the last seen name, catch counts per species, quest state and three tutorial
 * steps. getOrCreate fetches or creates the single instance, and load and save convert the whole
 * map to and from JSON through Codecs. Lookups by ServerPlayer create the record on first use and
 * refresh its name, while lookups by UUID only read. Each setter calls setDirty so the change is
 * written.
 */
package grill24.fishtastic.server;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import grill24.fishtastic.tutorial.CompanionTutorialStep;
import grill24.fishtastic.tutorial.EncyclopediaTutorialStep;
import grill24.fishtastic.tutorial.TutorialStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's per-player fishing record: catch counts per species, quest state and tutorial
 * steps. Kept with the overworld's saved data and written when the world saves.
 */
public final class FishCatchSavedData extends SavedData {
    public static final String NAME = "fishtastic_catches";
    /**
     * Pairs the no-argument constructor, used when no data exists, with load, used for stored
     * data.
     */
    private static final SavedData.Factory<FishCatchSavedData> FACTORY =
            new SavedData.Factory<>(FishCatchSavedData::new, FishCatchSavedData::load);

    /** Most-caught first, then by id. */
    public static final Comparator<PersonalCatchCountEntry> PERSONAL_CATCH_COUNT_DESC =
            Comparator.comparingInt(PersonalCatchCountEntry::totalCatches).reversed()
                    .thenComparing(PersonalCatchCountEntry::fishType);

    /** One species in a player's catch record. */
    public record PersonalCatchCountEntry(ResourceLocation fishType, int totalCatches) {
    }

    /** Everything kept for one player. */
    private static final class PlayerRecord {
        /**
         * Missing name, catches and tutorial fields decode to an empty string, an empty map or
         * NOT_STARTED. quests has no default, so a record without it fails to parse.
         */
        static final Codec<PlayerRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("name", "").forGetter(r -> r.name),
                Codec.unboundedMap(ResourceLocation.CODEC, Codec.INT).optionalFieldOf("catches", Map.of()).forGetter(r -> r.catches),
                PlayerQuestState.CODEC.fieldOf("quests").forGetter(r -> r.quests),
                TutorialStep.CODEC.optionalFieldOf("tutorial", TutorialStep.NOT_STARTED).forGetter(r -> r.tutorial),
                CompanionTutorialStep.CODEC.optionalFieldOf("companion_tutorial", CompanionTutorialStep.NOT_STARTED)
                        .forGetter(r -> r.companionTutorial),
                EncyclopediaTutorialStep.CODEC.optionalFieldOf("encyclopedia_tutorial", EncyclopediaTutorialStep.NOT_STARTED)
                        .forGetter(r -> r.encyclopediaTutorial)
        ).apply(i, PlayerRecord::new));

        String name;
        /**
         * LinkedHashMap keeps species in insertion order; getPersonalCatchCounts re-sorts them
         * anyway.
         */
        final Map<ResourceLocation, Integer> catches = new LinkedHashMap<>();
        final PlayerQuestState quests;
        TutorialStep tutorial;
        CompanionTutorialStep companionTutorial;
        EncyclopediaTutorialStep encyclopediaTutorial;

        PlayerRecord(String name, Map<ResourceLocation, Integer> catches, PlayerQuestState quests, TutorialStep tutorial,
                     CompanionTutorialStep companionTutorial, EncyclopediaTutorialStep encyclopediaTutorial) {
            this.name = name;
            // Copies into the record's own mutable map, so the record can still change even when
            // it was given Map.of().
            this.catches.putAll(catches);
            this.quests = quests;
            this.tutorial = tutorial;
            this.companionTutorial = companionTutorial;
            this.encyclopediaTutorial = encyclopediaTutorial;
        }
    }

    /**
     * Keys are stored as UUID strings, and a malformed key makes UUID.fromString throw during
     * parsing.
     */
    private static final Codec<Map<UUID, PlayerRecord>> PLAYERS_CODEC = Codec.unboundedMap(
            Codec.STRING.xmap(UUID::fromString, UUID::toString), PlayerRecord.CODEC);

    private final Map<UUID, PlayerRecord> players = new LinkedHashMap<>();

    public static FishCatchSavedData getOrCreate(MinecraftServer server) {
        // The overworld's data storage returns its cached instance, or loads or constructs one on
        // first use, so every dimension shares one copy.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private static FishCatchSavedData load(JsonObject tag, RegistryAccess registries) {
        FishCatchSavedData data = new FishCatchSavedData();
        // getOrThrow turns a parse error into an exception instead of leaving partly loaded data.
        data.players.putAll(PLAYERS_CODEC.parse(JsonOps.INSTANCE, tag.get("players")).getOrThrow());
        return data;
    }

    @Override
    public JsonObject save(JsonObject tag, RegistryAccess registries) {
        // Encodes the whole player map under "players"; an encode error throws.
        tag.add("players", PLAYERS_CODEC.encodeStart(JsonOps.INSTANCE, players).getOrThrow());
        return tag;
    }

    /** The key a player's record is kept under. */
    public UUID resolvePlayerKey(ServerPlayer player) {
        return player.getUUID();
    }

    private PlayerRecord record(UUID key) {
        // A new record starts with an empty name, no catches, a fresh quest state and all three
        // tutorials at NOT_STARTED.
        return players.computeIfAbsent(key, k -> new PlayerRecord("", Map.of(), new PlayerQuestState(),
                TutorialStep.NOT_STARTED, CompanionTutorialStep.NOT_STARTED, EncyclopediaTutorialStep.NOT_STARTED));
    }

    private PlayerRecord record(ServerPlayer player) {
        PlayerRecord record = record(resolvePlayerKey(player));
        // Refreshes the stored name on every ServerPlayer lookup, getters included, without
        // marking the data dirty.
        record.name = player.getGameProfile().getName();
        return record;
    }

    // --- Catches ---

    public int getCatchCount(UUID player, ResourceLocation fish) {
        PlayerRecord record = players.get(player);
        // Read-only: an unknown player yields 0 without creating a record.
        return record == null ? 0 : record.catches.getOrDefault(fish, 0);
    }

    public Map<ResourceLocation, Integer> getCatchCounts(UUID player) {
        PlayerRecord record = players.get(player);
        // Map.copyOf returns an immutable snapshot, so callers cannot change the stored counts
        // through it.
        return record == null ? Map.of() : Map.copyOf(record.catches);
    }

    /** Sets a catch count (0 forgets the species) and marks the data dirty. */
    public void setCatchCount(UUID player, String playerName, ResourceLocation fish, int count) {
        PlayerRecord record = record(player);
        record.name = playerName;
        // For example, a count of 5 stores 5, while 0 or -2 removes the species, after which
        // getCatchCount reports 0.
        if (count > 0) {
            record.catches.put(fish, count);
        } else {
            record.catches.remove(fish);
        }
        setDirty();
    }

    public Iterable<PersonalCatchCountEntry> getPersonalCatchCounts(UUID player, Comparator<PersonalCatchCountEntry> order) {
        // Builds one entry per species from the copied counts, then sorts them. For example,
        // PERSONAL_CATCH_COUNT_DESC orders counts {a=2, b=5} as b, then a.
        List<PersonalCatchCountEntry> entries = new ArrayList<>();
        getCatchCounts(player).forEach((fish, count) -> entries.add(new PersonalCatchCountEntry(fish, count)));
        entries.sort(order);
        return entries;
    }

    // --- Quests ---

    public PlayerQuestState getOrCreateQuestState(ServerPlayer player) {
        // Returns the live PlayerQuestState, so changes made through it are not marked dirty here.
        return record(player).quests;
    }

    // --- Tutorials (each setter marks the data dirty) ---

    public TutorialStep getTutorialStep(ServerPlayer player) {
        // Getters go through record(player), so they can create a record and update its name.
        return record(player).tutorial;
    }

    public void setTutorialStep(ServerPlayer player, TutorialStep step) {
        record(player).tutorial = step;
        setDirty();
    }

    public CompanionTutorialStep getCompanionTutorialStep(ServerPlayer player) {
        return record(player).companionTutorial;
    }

    public void setCompanionTutorialStep(ServerPlayer player, CompanionTutorialStep step) {
        record(player).companionTutorial = step;
        setDirty();
    }

    public EncyclopediaTutorialStep getEncyclopediaTutorialStep(ServerPlayer player) {
        return record(player).encyclopediaTutorial;
    }

    public void setEncyclopediaTutorialStep(ServerPlayer player, EncyclopediaTutorialStep step) {
        record(player).encyclopediaTutorial = step;
        setDirty();
    }
}
