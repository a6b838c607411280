package grill24.fishtastic.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.data.Quest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One player's quests, quest tokens, shop rerolls, claimed encyclopedia milestones and companion
 * bonds. Kept in {@link FishCatchSavedData}; callers mark that dirty after a change.
 */
public final class PlayerQuestState {
    private static final Codec<EncyclopediaRewardSection> SECTION_CODEC =
            Codec.STRING.xmap(EncyclopediaRewardSection::valueOf, Enum::name);

    public static final Codec<PlayerQuestState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(ResourceLocation.CODEC, QuestProgress.CODEC).optionalFieldOf("quests", Map.of())
                    .forGetter(s -> s.quests),
            Codec.INT.optionalFieldOf("quest_tokens", 0).forGetter(s -> s.questTokens),
            Codec.INT.optionalFieldOf("shop_refresh_count", 0).forGetter(s -> s.shopRefreshCount),
            Codec.LONG.optionalFieldOf("shop_day", 0L).forGetter(s -> s.shopDay),
            Codec.unboundedMap(ResourceLocation.CODEC, SECTION_CODEC.listOf()).optionalFieldOf("encyclopedia_claims", Map.of())
                    .forGetter(PlayerQuestState::encyclopediaClaimLists),
            ResourceLocation.CODEC.listOf().optionalFieldOf("companion_bonds", List.of())
                    .forGetter(s -> List.copyOf(s.companionBonds))
    ).apply(i, PlayerQuestState::new));

    private final Map<ResourceLocation, QuestProgress> quests = new LinkedHashMap<>();
    private int questTokens;
    private int shopRefreshCount;
    private long shopDay;
    private final Map<ResourceLocation, Set<EncyclopediaRewardSection>> encyclopediaClaims = new LinkedHashMap<>();
    private final Set<ResourceLocation> companionBonds = new LinkedHashSet<>();

    public PlayerQuestState() {
    }

    private PlayerQuestState(Map<ResourceLocation, QuestProgress> quests, int questTokens, int shopRefreshCount,
                             long shopDay, Map<ResourceLocation, List<EncyclopediaRewardSection>> claims,
                             List<ResourceLocation> bonds) {
        this.quests.putAll(quests);
        this.questTokens = questTokens;
        this.shopRefreshCount = shopRefreshCount;
        this.shopDay = shopDay;
        claims.forEach((fish, sections) -> this.encyclopediaClaims.put(fish, EnumSet.copyOf(sections)));
        this.companionBonds.addAll(bonds);
    }

    /**
     * A quest's progress: the catches counted toward it, whether it reached its target, whether it
     * was claimed, and the game day a daily's progress belongs to.
     */
    public record QuestProgress(int progress, boolean completed, boolean claimed, long lastResetGameDay) {
        public static final QuestProgress NONE = new QuestProgress(0, false, false, 0L);

        public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("progress", 0).forGetter(QuestProgress::progress),
                Codec.BOOL.optionalFieldOf("completed", false).forGetter(QuestProgress::completed),
                Codec.BOOL.optionalFieldOf("claimed", false).forGetter(QuestProgress::claimed),
                Codec.LONG.optionalFieldOf("last_reset_game_day", 0L).forGetter(QuestProgress::lastResetGameDay)
        ).apply(i, QuestProgress::new));
    }

    // --- Quests ---

    public QuestProgress getProgress(ResourceKey<Quest> quest) {
        return quests.getOrDefault(quest.location(), QuestProgress.NONE);
    }

    public Map<ResourceLocation, QuestProgress> getAllProgress() {
        return Map.copyOf(quests);
    }

    /** Starts a daily over when its progress belongs to an earlier day. */
    public void resetDailyIfNeeded(ResourceKey<Quest> quest, long day) {
        if (getProgress(quest).lastResetGameDay() < day) {
            quests.put(quest.location(), new QuestProgress(0, false, false, day));
        }
    }

    /** Whether the quest is unclaimed and has reached {@code target}. */
    public boolean canClaim(ResourceKey<Quest> quest, int target) {
        QuestProgress p = getProgress(quest);
        return !p.claimed() && (p.completed() || p.progress() >= target);
    }

    /** Marks the quest claimed and credits its tokens. */
    public void claim(ResourceKey<Quest> quest, int questTokens) {
        QuestProgress p = getProgress(quest);
        quests.put(quest.location(), new QuestProgress(p.progress(), true, true, p.lastResetGameDay()));
        this.questTokens += questTokens;
    }

    public int getQuestTokens() {
        return questTokens;
    }

    // --- Shop ---

    /** A new day brings back the day's first reroll price. */
    public void resetDailyPurchasesIfNeeded(long day) {
        if (shopDay < day) {
            shopDay = day;
            shopRefreshCount = 0;
        }
    }

    public int getShopRefreshCount() {
        return shopRefreshCount;
    }

    /** Pays {@code cost} tokens for a reroll; false, and nothing spent, when they are short. */
    public boolean refreshShop(int cost) {
        if (questTokens < cost) {
            return false;
        }
        questTokens -= cost;
        shopRefreshCount++;
        return true;
    }

    // --- Encyclopedia ---

    /** Records the milestone claimed and pays its coins (as quest tokens); false when claimed before. */
    public boolean claimEncyclopediaReward(ResourceLocation fishId, EncyclopediaRewardSection section) {
        if (!encyclopediaClaims.computeIfAbsent(fishId, k -> EnumSet.noneOf(EncyclopediaRewardSection.class)).add(section)) {
            return false;
        }
        questTokens += section.coinReward();
        return true;
    }

    public Map<ResourceLocation, List<EncyclopediaRewardSection>> encyclopediaClaimLists() {
        Map<ResourceLocation, List<EncyclopediaRewardSection>> out = new LinkedHashMap<>();
        encyclopediaClaims.forEach((fish, sections) -> {
            if (!sections.isEmpty()) out.put(fish, new ArrayList<>(sections));
        });
        return out;
    }

    // --- Companion bonds ---

    public boolean isCompanionBondUnlocked(ResourceLocation species) {
        return companionBonds.contains(species);
    }

    /** True when the bond is new. */
    public boolean unlockCompanionBond(ResourceLocation species) {
        return companionBonds.add(species);
    }

    public void clearCompanionBonds() {
        companionBonds.clear();
    }

    public Set<ResourceLocation> getUnlockedCompanionSnapshot() {
        return Set.copyOf(companionBonds);
    }
}
