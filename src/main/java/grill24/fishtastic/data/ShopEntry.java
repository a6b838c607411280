package grill24.fishtastic.data;

/** The token shop's prices. */
public final class ShopEntry {
    /** What the first reroll of a day costs; each further reroll that day costs this much more. */
    public static final int BASE_REFRESH_COST = 5;

    private ShopEntry() {
    }

    /** The price of the next reroll after {@code refreshCount} rerolls today. */
    public static int refreshCost(int refreshCount) {
        return BASE_REFRESH_COST * (refreshCount + 1);
    }
}
