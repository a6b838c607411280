package grill24.fishtastic.data;

/**
 * The encyclopedia milestones of one fish, each unlocked at its catch threshold and claimed once
 * for its coins.
 */
public enum EncyclopediaRewardSection {
    NAME_REVEAL(5),
    STATS(10),
    TYPES(15),
    SPAWN_CONDITIONS(20),
    LORE(30);

    private final int coinReward;

    EncyclopediaRewardSection(int coinReward) {
        this.coinReward = coinReward;
    }

    public int coinReward() {
        return coinReward;
    }

    /** The catches this milestone needs under {@code thresholds}. */
    public int threshold(FishEncyclopediaEntry.UnlockThresholds thresholds) {
        return switch (this) {
            case NAME_REVEAL -> thresholds.nameRevealCatches();
            case STATS -> thresholds.statsCatches();
            case TYPES -> thresholds.typesCatches();
            case SPAWN_CONDITIONS -> thresholds.spawnConditionsCatches();
            case LORE -> thresholds.loreCatches();
        };
    }
}
