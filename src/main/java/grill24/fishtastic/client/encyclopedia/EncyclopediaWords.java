package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.data.FishProfile;

import java.util.Locale;

/** The words a page uses for how much a condition moves a fish's bite. */
public final class EncyclopediaWords {
    private EncyclopediaWords() {}

    public enum Effect {
        AVOIDS, DISLIKES, NONE, HELPS, LIKES, LOVES;

        public String langKey() {
            return "screen.fishtastic.encyclopedia.effect." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** A secondary boost merely helps; a primary one is liked, or loved from double. */
    public static Effect effect(float multiplier, FishProfile.ConditionTier tier) {
        if (multiplier > 1f) {
            if (tier == FishProfile.ConditionTier.SECONDARY) return Effect.HELPS;
            return multiplier >= 2f ? Effect.LOVES : Effect.LIKES;
        }
        if (multiplier < 1f) return multiplier <= 0.5f ? Effect.AVOIDS : Effect.DISLIKES;
        return Effect.NONE;
    }
}
