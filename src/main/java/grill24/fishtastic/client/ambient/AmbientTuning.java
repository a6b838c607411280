package grill24.fishtastic.client.ambient;

/** Tuning of the ambient population. */
public final class AmbientTuning {
    /** An ambient fish stays between one and three minutes before it fades away and another may come. */
    public static final int MIN_LIFETIME_TICKS = 1200;
    public static final int MAX_LIFETIME_TICKS = 3600;

    private AmbientTuning() {
    }

    /** A lifetime drawn uniformly from the domain's stream. */
    public static int lifetimeTicks(AmbientRandom random) {
        return MIN_LIFETIME_TICKS + (int) (random.nextDouble() * (MAX_LIFETIME_TICKS - MIN_LIFETIME_TICKS));
    }
}
