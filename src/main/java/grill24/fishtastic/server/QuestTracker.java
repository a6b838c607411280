package grill24.fishtastic.server;

import grill24.fishtastic.data.Quest;
import grill24.fishtastic.data.QuestCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/** Which daily quests run on a game day, and what a daily's claim starts. */
public final class QuestTracker {
    /** How many dailies are offered each day. */
    public static final int DAILIES_PER_DAY = 2;

    private QuestTracker() {
    }

    /** The day's dailies: the same for every player and every call on that day. */
    public static List<ResourceKey<Quest>> getActiveDailies(Registry<Quest> quests, long day) {
        List<ResourceKey<Quest>> dailies = new ArrayList<>();
        for (Map.Entry<ResourceKey<Quest>, Quest> e : quests.entrySet()) {
            if (e.getValue().category() == QuestCategory.DAILY) dailies.add(e.getKey());
        }
        dailies.sort(Comparator.comparing(ResourceKey::location));
        Collections.shuffle(dailies, new Random(day * 0x9E3779B97F4A7C15L));
        return List.copyOf(dailies.subList(0, Math.min(DAILIES_PER_DAY, dailies.size())));
    }

    /** After a daily is claimed, the day's other dailies count from today. */
    public static void onDailyQuestClaimed(RegistryAccess access, PlayerQuestState state, Registry<Quest> quests, long day) {
        for (ResourceKey<Quest> daily : getActiveDailies(quests, day)) {
            state.resetDailyIfNeeded(daily, day);
        }
    }
}
