package grill24.fishsim.companion;

import java.util.Locale;

/**
 * Temperament — how the fish responds to biome, weather, and time of day.
 *
 * <p>Five eased states: **cold** (a snowy place or snow for a temperate or hot fish), **glum**
 * (too warm, too cool, or disliked rain), **glee** (liked rain, or being warmed on a hot fish's
 * cool day), **sleepy** (disliked hours), and **moon** (a clear full-moon night for a fish that
 * likes full moons). States ease in and out rather than snapping, and fold into a set of movement
 * levers.
 */
final class Mood {
    /** Easing step per 50 ms tick, a ~6 s ramp in and ~4 s out. */
    private static final double DT = 0.05;
    /**
     * Each tick moves a state by 0.05 / 6 ≈ 0.0083 when rising (0 to 1 in 120 ticks) and by 0.0125
     * when falling (80 ticks).
     */
    static final double EASE_IN_SECONDS = 6.0;
    static final double EASE_OUT_SECONDS = 4.0;

    // State thresholds.
    static final float COLD_BELOW = 0.15f;
    static final float HOT_FROM = 1.5f;
    static final float WARM_FROM = 1.0f;
    static final double WARM_NEAR = 2.5;

    /** Basking: distance to a warm spot, and seconds there before the need is dropped. */
    static final double BASK_NEAR = 2.0;
    static final double BASK_SECONDS = 8.0;
    static final double WARM_HOLD_SECONDS = 20.0;
    static final float SHOWS = 0.5f;

    // Eased states, 0..1.
    float cold, glum, glee, sleepy, moon;
    float waterJoy; // joy at being in water with the owner, set each tick by the host
    /** Recently near a warm spot. */
    boolean warmed;
    /** Chilled and looking for warmth. */
    boolean wantsWarmth;
    /** Ticks spent basking while wanting warmth. */
    private int baskTicks;
    /** Ticks of warmth still felt. */
    private int warmHold;

    // Levers, folded each tick — identity at all-zero.
    float pace = 1, rest = 1, dwell = 1, jitter = 1, band = 1, curiosity = 1;
    float stillness, lift;

    float coldTo, glumTo, gleeTo, sleepyTo, moonTo;

    /** Recompute targets, ease the states one step, and refold the levers. */
    void update(Ambient a, Habitat h, Vec chest, Vec self) {
        targets(a, h, chest, self);
        cold = ease(cold, coldTo);
        glum = ease(glum, glumTo);
        glee = ease(glee, gleeTo);
        sleepy = ease(sleepy, sleepyTo);
        moon = ease(moon, moonTo);
        levers();
    }

    /** Any state above zero. */
    boolean any() {
        return cold > 0 || glum > 0 || glee > 0 || sleepy > 0 || moon > 0;
    }

    boolean shivering() {
        return cold > 0.5f;
    }

    boolean moonstruck() {
        return moon > 0.5f;
    }

    private void targets(Ambient a, Habitat h, Vec chest, Vec self) {
        // Targets are rebuilt from zero each tick. With no habitat every state eases back to 0.
        moonTo = glumTo = gleeTo = sleepyTo = coldTo = 0;
        if (h.equals(Habitat.NONE)) {
            wantsWarmth = warmed = false;
            return;
        }
        boolean home = h.atHome(a);
        float temp = a.temperature();
        Ambient.Weather w = a.weather();
        boolean hot = h.climate() == Habitat.Climate.HOT, ownerWarm = false, basking = false;
        for (Vec p : a.warmth()) {
            if (p.distanceTo(chest) <= WARM_NEAR) ownerWarm = true;
            if (p.distanceTo(self) <= BASK_NEAR) basking = true;
        }
        if (!wantsWarmth) baskTicks = 0; // re-arm for the next time warmth is wanted
        else if (basking) baskTicks++;
        // Hold: entering warmth is quick, leaving takes time, so the fish stays warmed for a
        // while after leaving the warm spot.
        if (ownerWarm || basking) warmHold = (int) (WARM_HOLD_SECONDS / DT);
        else if (warmHold > 0) warmHold--;
        warmed = warmHold > 0;
        // At home, or with an unknown (NaN) temperature, there are no climate targets.
        if (!home && !Float.isNaN(temp)) {
            boolean snowy = temp < COLD_BELOW || w == Ambient.Weather.SNOW;
            switch (h.climate()) {
                case TEMPERATE -> {
                    if (snowy) coldTo = w == Ambient.Weather.SNOW ? 1f : 0.8f;
                    else if (temp >= HOT_FROM) glumTo = 0.6f;
                }
                case COLD -> {
                    if (temp >= WARM_FROM) glumTo = 0.6f; // a warm place for a cold fish: glum, but not shivering
                }
                case HOT -> {
                    if (snowy) coldTo = 1f;
                    else if (temp < WARM_FROM) glumTo = 0.5f;
                }
                default -> { }
            }
        }
        // Seek warmth while chilled (or a hot fish is glum from cool weather) and not already
        // warm at the owner, giving up after basking long enough.
        boolean chilly = coldTo > 0 || hot && glumTo > 0, feelsIt = cold > 0.5f || hot && glum > 0.5f;
        // Gives up after BASK_SECONDS / DT = 160 basking ticks.
        if (!chilly || ownerWarm || baskTicks >= BASK_SECONDS / DT) wantsWarmth = false;
        else if (feelsIt) wantsWarmth = true;
        if (warmed) { // cold melts off, and a hot fish on a cool day enjoys the warmth
            coldTo = 0;
            if (hot && glumTo > 0) { glumTo = 0; gleeTo = 0.5f; }
        }

        Ambient.Weather wet = w == Ambient.Weather.SNOW && h.climate() == Habitat.Climate.COLD
                ? Ambient.Weather.RAIN : w; // cold biomes treat snow as rain
        if (wet == Ambient.Weather.RAIN || wet == Ambient.Weather.THUNDER) {
            float like = h.weather(wet);
            // Max keeps any stronger glum already set. Glee is raised only without a cold target:
            // 1 for a liked rain, 0.7 for a neutral one.
            if (hot || like < 1f) glumTo = Math.max(glumTo, 0.5f); // a hot fish or one that dislikes the rain
            else if (coldTo == 0) gleeTo = Math.max(gleeTo, like > 1f ? 1f : 0.7f);
        }

        Ambient.DayPart part = a.dayPart();
        if (part != null) {
            boolean moonNight = part == Ambient.DayPart.NIGHT && a.weather() == Ambient.Weather.CLEAR
                    && !a.place().contains("sky:blocked") && a.fullMoon() && h.fullMoon() > 1f;
            if (moonNight) moonTo = 1f;
            // Sleepy in disliked hours, or in neutral ones when the opposite part is preferred.
            else if (h.hours(part) < 1f || h.hours(part) <= 1f && h.hours(opposite(part)) > 1f)
                sleepyTo = 1f;
        }
    }

    static Ambient.DayPart opposite(Ambient.DayPart p) {
        return switch (p) {
            case DAY -> Ambient.DayPart.NIGHT;
            case NIGHT -> Ambient.DayPart.DAY;
            case DAWN -> Ambient.DayPart.DUSK;
            case DUSK -> Ambient.DayPart.DAWN;
        };
    }

    private static float ease(float v, float to) {
        if (v == to) return v;
        if (v < to) return (float) Math.min(to, v + DT / EASE_IN_SECONDS);
        return (float) Math.max(to, v - DT / EASE_OUT_SECONDS);
    }

    private void levers() {
        // With every state at 0 the levers are reset exactly, not left to float rounding.
        if (!any()) {
            pace = rest = dwell = jitter = band = curiosity = 1;
            stillness = lift = 0;
            return; // exact identity when no mood is present
        }
        float c = cold, g = glum, j = glee, s = sleepy;
        // For example, full cold alone gives pace 0.88, and full sleepy alone gives 0.8.
        pace = (1 - 0.12f * c) * (1 - 0.15f * g) * (1 + 0.12f * j) * (1 - 0.2f * s);
        rest = (1 + 1.0f * s) * (1 - 0.4f * j);
        dwell = 1 - 0.2f * j;
        jitter = (1 + 0.4f * c) * (1 + 0.15f * j);
        band = 1 + 0.1f * j;
        curiosity = 1 + 0.2f * j;
        stillness = 0.15f * g + 0.25f * s;
        // This can go negative, down to -0.3 at full glum with no moon.
        lift = 0.5f * moon - 0.3f * glum;
    }

    /** A member's pose: the lead's mood poses are dropped, and the member's own shiver or moon gaze applies. */
    static PoseHint memberPose(PoseHint lead, Mood own, boolean idleDwelling) {
        // Mood poses belong to the lead's own mood; members fall back to NONE and use their own.
        PoseHint base = lead != PoseHint.SHIVER && lead != PoseHint.MOON_GAZE && lead != PoseHint.DROOP
                && lead != PoseHint.GLEE ? lead : PoseHint.NONE;
        // Only these poses may be replaced by the member's own shiver.
        boolean plain = base == PoseHint.NONE || base == PoseHint.SLEEPY || base == PoseHint.TREMBLE;
        if (own.shivering() && plain) return PoseHint.SHIVER;
        if (own.moonstruck() && idleDwelling && (base == PoseHint.NONE || base == PoseHint.SLEEPY))
            return PoseHint.MOON_GAZE;
        return base;
    }

    /** One-line mood read. */
    String describe() {
        return String.format(Locale.ROOT,
                "mood cold %.2f glum %.2f glee %.2f sleepy %.2f moon %.2f%s",
                cold, glum, glee, sleepy, moon,
                warmed ? " warmed" : wantsWarmth ? " wants-warmth" : "");
    }
}
