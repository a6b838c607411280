package grill24.fishtastic.client.encyclopedia.portrait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Pixel-bubble particle system for the encyclopedia fish plate.
 *
 * <p>Pure simulation: no Minecraft or GelatinUI dependencies. {@link #step(float)} advances the simulation - spawning
 * from the zone's passive streams and periodic plumes, moving, wobbling, popping and expiring bubbles. The wobble is
 * derived from each bubble's age when it is drawn.
 *
 * <p>Coordinates match the plate viewport: (0,0) is its top-left, 156x66 px, water surface just below the top edge.
 */
public final class PortraitBubbles {

    // ------------------------------------------------------------------ layout
    /** Plate width. */
    public static final int W = 156;
    /** Plate height. */
    public static final int H = 66;
    /** Left edge of the 64px fish slot: {@code x = FISH_SLOT_X..FISH_SLOT_X + FISH_SLOT_SIZE}. */
    public static final int FISH_SLOT_X = 46;
    /** Fish slot edge length. */
    public static final int FISH_SLOT_SIZE = 64;
    /** Warm-up duration, in seconds. */
    public static final float WARMUP = 5.0f;
    /** Cap for passive spawns. */
    public static final int MAX_BUBBLES = 32;
    /** Absolute ceiling including click and burst extras. */
    public static final int MAX_WITH_EXTRAS = 56;
    /** Minimum seconds between accepted clicks. */
    public static final float CLICK_COOLDOWN = 0.35f;

    // --------------------------------------------------------------- sim tuning
    /** Largest dt applied per step, so a long frame can never "fast forward" the sim. */
    public static final float MAX_DT = 0.1f;
    /** Seconds a popping bubble renders before it is removed. */
    public static final float POP_DURATION = 0.25f;
    /** Seconds per pop frame (5 frames). */
    public static final float POP_FRAME = 0.05f;

    /** Air/water boundary. Mediums pop here. */
    private static final int SURFACE_Y = 3;
    /** Random sine phase range for the wobble. */
    private static final float PHASE_RANGE = 6.3f;
    /** Step size used by {@link #warmStart} and {@link #advance}. */
    private static final float WARM_STEP = 0.05f;

    /** The particle kinds. */
    public enum Kind {
        MICRO, //   1px flat-colour square (per-bubble colour from the zone palette)
        SMALL, //   2px sprite
        MEDIUM, //  4-7px sprite (pops at the surface)
        SNOW, //    1px slow falling flakes
        EMBER, //   lava ember
        BLOB; //    lava blob mass
    }

    /** Mutable particle. Ages, moves, wobbles and pops. */
    public static final class Bubble {
        public Kind kind;
        public float x, y;
        public float vx, vy;
        public float age, life;
        public float amp, freq, phase;
        public float alpha;
        public int size;
        public int colour = 0xFFFFFF;
        /** False = behind the fish, true = in front. */
        public boolean front;
        public boolean popping;
        public float popAge;

        /** Pixel the renderer blits at. */
        public int drawX() {
            // Wobble applies only when drawing, so x itself follows the straight drift.
            return Math.round(x + wobble());
        }

        public int drawY() {
            return Math.round(y);
        }

        /** Horizontal wobble: a pure function of age. */
        public float wobble() {
            // amp is the peak offset in px and freq is in Hz: freq 0.5 gives one full sway every 2
            // s.
            return (float) (amp * Math.sin(2.0 * Math.PI * freq * age + phase));
        }

        /** Pop frame 0..4 from {@link #popAge} / {@link #POP_FRAME}. */
        public int popFrame() {
            // 5 frames x 0.05 s = POP_DURATION. The min keeps float rounding from indexing a sixth
            // frame.
            return Math.min(4, (int) (popAge / POP_FRAME));
        }
    }

    private final PortraitTheme theme;
    private final Random rng;
    private final List<Bubble> bubbles = new ArrayList<>();
    /** Fractional spawn accruals, one slot per {@link Kind}. */
    private final float[] acc = new float[Kind.values().length];
    private float plumeTimer;
    private float time;
    /**
     * Starts far in the past so a click at time 0 passes the cooldown (0 - -9 = 9 >= 0.35).
     */
    private float lastClick = -9f;
    private int peak;

    private boolean paused;
    private boolean reducedEffects;
    /** Halves the plate opacity when set. */
    private boolean muted;

    public PortraitBubbles(PortraitTheme theme, long seed) {
        this.theme = theme;
        this.rng = new Random(seed);
        this.plumeTimer = uniform(1.5f, 4f); // a first plume within a few seconds
    }

    public PortraitTheme theme() {
        return theme;
    }

    // --------------------------------------------------------------- gates

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean paused() {
        return paused;
    }

    /** Reduced effects suppresses {@link #claimBurst()}; the passive stream still runs. */
    public void setReducedEffects(boolean reduced) {
        this.reducedEffects = reduced;
    }

    public boolean reducedEffects() {
        return reducedEffects;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean muted() {
        return muted;
    }

    /** Plate opacity: 1.0 normally, 0.5 when muted. */
    public float opacity() {
        return muted ? 0.5f : 1f;
    }

    /** Read-only view of the live bubbles. */
    public List<Bubble> bubbles() {
        // A live view: the list cannot be changed through it, but it reflects later steps and its
        // Bubbles stay mutable.
        return Collections.unmodifiableList(bubbles);
    }

    public int alive() {
        return bubbles.size();
    }

    /** High-water mark of {@link #alive()} since the last {@link #resetPeak()}. */
    public int peak() {
        return peak;
    }

    public void resetPeak() {
        peak = bubbles.size();
    }

    /** The simulation clock. */
    public float time() {
        return time;
    }

    // --------------------------------------------------------------- lifecycle

    float plumeTimer() {
        return plumeTimer;
    }

    /**
     * Pre-simulate {@code seconds} in fixed steps, ignoring the pause gate, then reset the peak counter.
     */
    public void warmStart(float seconds) {
        // Rounds to whole fixed steps, e.g. WARMUP 5 s / 0.05 = 100 steps; zero or negative
        // seconds run none. Steps run even while paused.
        int iterations = Math.round(seconds / WARM_STEP);
        for (int i = 0; i < iterations; i++) {
            stepInternal(WARM_STEP, true);
        }
        // The warm-up population should not count as a peak, so the high-water mark restarts from
        // the live count.
        resetPeak();
    }

    /** Screen-open hook: start the next plume soon. */
    public void onOpen() {
        plumeTimer = uniform(0.8f, 1.6f);
    }

    // ------------------------------------------------------------- simulation

    /** Advance the simulation. dt is clamped to {@link #MAX_DT}. While paused only the clock ({@link #time}) moves. */
    public void step(float dt) {
        stepInternal(dt, false);
    }

    /** Advance {@code seconds} in fixed steps. */
    public void advance(float seconds) {
        // Goes through step(), so unlike warmStart it honours the pause gate.
        int iterations = Math.max(0, Math.round(seconds / WARM_STEP));
        for (int i = 0; i < iterations; i++) {
            step(WARM_STEP);
        }
    }

    /**
     * A click blows 5 small + 2 medium + 6 micro bubbles around the pointer; in lava zones it blows 18 embers instead.
     * Returns false when the click is ignored (paused, or within the cooldown), so callers can keep the pop SFX in
     * step.
     */
    public boolean click(float plateX, float plateY) {
        // Cooldown is measured on the sim clock.
        if (paused || time - lastClick < CLICK_COOLDOWN) {
            return false;
        }
        lastClick = time;
        // Only x decides the layer: clicks at 46 <= x < 110 put the group in front of the fish.
        boolean onFish = plateX >= FISH_SLOT_X && plateX < FISH_SLOT_X + FISH_SLOT_SIZE;
        if (theme.isLava()) {
            for (int i = 0; i < 18; i++) {
                Bubble b = spawn(Kind.EMBER, plateX + uniform(-2f, 2f), null, true);
                if (b != null) {
                    // EMBER spawns ignore yArg, so the click height is applied afterwards.
                    b.y = plateY;
                    b.vx = uniform(-12f, 12f);
                    // y grows downward, so negative vy rises.
                    b.vy = -uniform(16f, 32f);
                    b.size = 2;
                    b.front = onFish;
                }
            }
            return true;
        }
        // small, medium and micro groups scattered from the pointer
        spawnClickGroup(Kind.SMALL, 5, plateX, plateY, onFish);
        spawnClickGroup(Kind.MEDIUM, 2, plateX, plateY, onFish);
        spawnClickGroup(Kind.MICRO, 6, plateX, plateY, onFish);
        return true;
    }

    /** Spawn a click group rising 1.3x faster than normal, in front of the fish when the click landed on it. */
    private void spawnClickGroup(Kind kind, int n, float px, float py, boolean onFish) {
        for (int i = 0; i < n; i++) {
            float x = px + uniform(-3f, 3f);
            // Each later group member starts 2 px lower, spreading the group vertically.
            float y = py + uniform(0f, 3f) + i * 2;
            Bubble b = spawn(kind, x, y, true);
            if (b != null) {
                // spawn returns null at the cap; the remaining members of the group are simply
                // skipped.
                b.vy *= 1.3f;
                b.front = onFish;
            }
        }
    }

    /**
     * A one-off burst across the plate. Ignored while paused or with reduced effects.
     */
    public void claimBurst() {
        if (paused || reducedEffects) {
            return;
        }
        if (theme.isLava()) {
            for (int i = 0; i < 28; i++) {
                Bubble b = spawn(Kind.EMBER, null, null, true);
                if (b != null) {
                    b.vy *= 1.6f;
                    b.size = 2;
                    b.front = rng.nextFloat() < 0.30f;
                }
            }
            return;
        }
        // 16 bubbles spread evenly along the bottom from x=4 to x=152
        for (int i = 0; i < 16; i++) {
            Kind kind = (i % 4 == 0) ? Kind.MEDIUM : Kind.SMALL; // every fourth one medium
            // Even spacing: i = 0 gives x = 4, and i = 15 gives x = 152.
            float x = 4f + (i * 148f / 15f) + uniform(-2f, 2f);
            // Starts 1-6 px below the plate (H = 66) and still inside the despawn margin.
            float y = 67f + uniform(0f, 5f);
            Bubble b = spawn(kind, x, y, true);
            if (b != null) {
                b.vy *= 1.7f; // fast burst
                b.front = rng.nextFloat() < 0.30f;
            }
        }
        // plus micro bubbles near the bottom
        for (int i = 0; i < 14; i++) {
            // Micro y range is 57..65.
            Bubble b = spawn(Kind.MICRO, null, 65f - uniform(0f, 8f), true);
            if (b != null) {
                b.vy *= 1.6f;
            }
        }
    }

    private void stepInternal(float dt, boolean ignorePaused) {
        // Rejects zero, negative and NaN dt; NaN fails every comparison, so the negated test
        // catches it.
        if (!(dt > 0f)) {
            return;
        }
        dt = Math.min(dt, MAX_DT);
        // The clock advances before the pause gate, so time() and the click cooldown keep running
        // while paused.
        time += dt;
        if (paused && !ignorePaused) {
            return;
        }

        // ambient stream accruals
        acc[Kind.MICRO.ordinal()] += 2.4f * theme.rate * theme.fizz * dt;
        acc[Kind.SMALL.ordinal()] += 1.2f * theme.rate * dt;
        acc[Kind.MEDIUM.ordinal()] += 0.35f * theme.rate * dt;
        acc[Kind.SNOW.ordinal()] += theme.snow * dt;
        acc[Kind.EMBER.ordinal()] += theme.embers * dt;
        if (theme.isLava()) {
            acc[Kind.BLOB.ordinal()] += 0.25f * dt;
        }
        for (Kind kind : Kind.values()) {
            int i = kind.ordinal();
            // A large dt can owe several spawns at once. A spawn refused at the cap still uses up
            // its unit, so owed bubbles are dropped rather than queued.
            while (acc[i] >= 1f) {
                acc[i] -= 1f;
                spawn(kind, null, null, false);
            }
        }

        // plumes: a vertical cluster rising from a random x along the bottom
        if (theme.rate > 0f) {
            plumeTimer -= dt;
            if (plumeTimer <= 0f) {
                float x = uniform(8f, 147f);
                int n = 4 + rng.nextInt(4); // 4-7 bubbles
                for (int i = 0; i < n; i++) {
                    Kind kind = rng.nextFloat() < 0.3f ? Kind.MEDIUM : Kind.SMALL;
                    // Stacks the plume upward from just below the bottom edge: i = 0..6 gives y =
                    // 67 down to 46.
                    spawn(kind, x + uniform(-1f, 1f), 67f - i * 3.5f, false);
                }
                // 5-8 s cadence, scaled by the zone rate
                plumeTimer = uniform(5f, 8f) / Math.max(theme.rate, 0.3f);
            }
        }

        // advance, pop or despawn; survivors are compacted in place
        int write = 0;
        for (int read = 0; read < bubbles.size(); read++) {
            Bubble b = bubbles.get(read);
            // Popping bubbles stop ageing and moving. They are kept until popAge reaches
            // POP_DURATION, whatever their position.
            if (b.popping) {
                b.popAge += dt;
                if (b.popAge < POP_DURATION) {
                    bubbles.set(write++, b);
                }
                continue;
            }
            b.age += dt;
            b.x += b.vx * dt;
            b.y += b.vy * dt;
            // Only MEDIUM pops at the surface. Other kinds rise past it and leave through the top
            // bound.
            if (b.kind == Kind.MEDIUM && b.y <= SURFACE_Y) {
                b.popping = true;
                bubbles.set(write++, b);
            } else if (!(b.age >= b.life
                    || b.y < -4f
                    || b.y > H + 6f
                    || b.x < -4f
                    || b.x > W + 4f)) {
                bubbles.set(write++, b);
            }
        }
        if (write < bubbles.size()) {
            bubbles.subList(write, bubbles.size()).clear();
        }

        peak = Math.max(peak, bubbles.size());
    }

    /**
     * Spawn one bubble of {@code kind}, or null when the relevant cap is reached (passive {@value #MAX_BUBBLES} /
     * absolute {@value #MAX_WITH_EXTRAS}). A {@code null} x or y means the kind's default position.
     */
    private Bubble spawn(Kind kind, Float xArg, Float yArg, boolean extra) {
        // Passive spawns stop at 32 live bubbles. Clicks and bursts may fill to 56, and while
        // extras keep the count above 32 the passive streams are starved.
        int cap = extra ? MAX_WITH_EXTRAS : MAX_BUBBLES;
        if (bubbles.size() >= cap) {
            return null;
        }
        // The default x range is 3..152; W-4 = 152.
        float x = xArg != null ? xArg : uniform(3f, W - 4f);
        Bubble b = new Bubble();
        b.kind = kind;
        b.x = x;
        switch (kind) {
            case MICRO -> {
                if (theme.microColours.length == 0) {
                    // The palette check comes after the x draw, so an rng value is still used up.
                    // The caller's accrual unit is lost too.
                    return null; // lava has no micro palette
                }
                b.y = yArg != null ? yArg : uniform(H * 0.45f, H);
                b.vx = theme.drift;
                b.vy = -uniform(10f, 18f) * theme.rise;
                b.life = uniform(0.9f, 2.2f);
                b.amp = uniform(0.2f, 0.6f);
                b.freq = uniform(1.5f, 3f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = uniform(0.55f, 0.9f);
                b.size = 1;
                b.colour = theme.microColours[rng.nextInt(theme.microColours.length)];
            }
            case SMALL -> {
                b.y = yArg != null ? yArg : H - 1f;
                b.vx = theme.drift;
                b.vy = -uniform(7f, 12f) * theme.rise;
                b.life = uniform(3f, 6f);
                b.amp = uniform(0.6f, 1.3f);
                b.freq = uniform(1.0f, 1.8f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = uniform(0.65f, 0.95f);
                b.size = 2;
            }
            case MEDIUM -> {
                b.y = yArg != null ? yArg : H + 2f;
                b.vx = theme.drift * 0.6f;
                b.vy = -uniform(5f, 8f) * theme.rise;
                b.life = 30f; // expires at the surface instead
                b.amp = uniform(1.0f, 2.0f);
                b.freq = uniform(0.5f, 0.9f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = 0.9f;
                // sizes 4-7, weighted toward the middle
                b.size = new int[] { 4, 5, 5, 6, 6, 7 }[rng.nextInt(6)];
                b.front = rng.nextFloat() < 0.20f;
            }
            case SNOW -> {
                // SNOW ignores yArg and always enters just above the plate.
                b.y = -1f;
                b.vx = uniform(-1.5f, 1.5f);
                b.vy = uniform(2.0f, 4.5f);
                b.life = 40f; // falls off the plate
                b.amp = uniform(0.5f, 1.5f);
                b.freq = uniform(0.2f, 0.5f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = uniform(0.35f, 0.6f);
                b.size = 1;
                b.colour = 0xCDD7E1;
            }
            case EMBER -> {
                // EMBER ignores yArg; callers that want another start height must set y
                // afterwards.
                b.y = H - 1f;
                b.vx = uniform(-2f, 2f);
                b.vy = -uniform(9f, 17f);
                b.life = uniform(1.5f, 3.5f);
                b.amp = uniform(0.4f, 1.2f);
                b.freq = uniform(1.5f, 3.5f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = 1f;
                b.size = 1;
            }
            // A blob spawns just below the plate and rises slowly.
            case BLOB -> {
                // Starts 3 px below the plate (y = 69), inside the despawn margin.
                b.y = H + 3f;
                b.vx = 0f;
                b.vy = -uniform(3f, 5f);
                b.life = uniform(8f, 14f);
                b.amp = uniform(0.5f, 1.0f);
                b.freq = uniform(0.3f, 0.6f);
                b.phase = uniform(0f, PHASE_RANGE);
                b.alpha = 1f;
                b.size = new int[] { 2, 3, 3 }[rng.nextInt(3)];
            }
        }
        bubbles.add(b);
        return b;
    }

    private float uniform(float lo, float hi) {
        // The range is [lo, hi), since nextFloat() returns values in [0, 1).
        return lo + rng.nextFloat() * (hi - lo);
    }
}
