package grill24.fishtastic.util;

import grill24.fishtastic.FishtasticItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The fishing minigame shown over the view: a hook on a vertical bar sinks on its own and rises with
 * each impulse the player gives; fish swim along the bar and are caught when the hook stays on them.
 * Each catch takes a share of the line; the game ends when the line is spent, nothing is left to catch,
 * or its time runs out.
 */
public class FishingMinigameAnimation extends ItemActivationAnimation {
    /** Ticks the game lasts at most (30 s). */
    public static final int DURATION_TICKS = 600;
    /** Fish a new game starts with. */
    public static final int STARTING_TARGETS = 3;
    /** Hook speed lost per tick, and gained per impulse (bar lengths per tick). */
    public static final float SINK = 0.004f;
    /**
     * One impulse equals 12.5 ticks of sinking.
     */
    public static final float IMPULSE = 0.05f;
    /** Line taken by each catch. */
    public static final float CATCH_DRAIN = 0.4f;

    private final MinigameState state = new MinigameState();
    private Set<ResourceLocation> undiscoveredSpecies = Set.of();
    private int age;

    /** A game with {@link #STARTING_TARGETS} fish of the mod's species at random. */
    public FishingMinigameAnimation() {
        // An unseeded Random, so every game differs. SPECIES must not be empty, or nextInt throws.
        Random random = new Random();
        List<String> species = FishtasticItems.SPECIES;
        for (int i = 0; i < STARTING_TARGETS; i++) {
            ItemStack fish = new ItemStack(FishtasticItems.FISH.get(species.get(random.nextInt(species.size()))).value());
            state.addTarget(new FishingTarget(List.of(fish), FishingTarget.TargetCategory.FISH, random,
                    random.nextFloat(), 0.3f + random.nextFloat() * 0.3f, List.of()));
        }
    }

    /** The bar, hook and targets. */
    public static final class MinigameState {
        private final List<FishingTarget> targets = new ArrayList<>();
        /**
         * The hook starts mid-bar with a full line.
         */
        private float hook = 0.5f;
        private float hookVelocity;
        private float line = 1;

        public List<FishingTarget> getTargets() {
            return targets;
        }

        public void addTarget(FishingTarget target) {
            targets.add(target);
        }

        /** Where the hook is on the bar, 0 (bottom) to 1 (top). */
        public float getHookPosition() {
            return hook;
        }

        void land(FishingTarget target) {
            // Each draining catch takes 0.4 of the line: 1 → 0.6 → 0.2 → -0.2. The third one ends
            // the game.
            if (!target.noCatchDrain) line -= CATCH_DRAIN;
        }
    }

    public MinigameState getMinigameState() {
        return state;
    }

    /** Species the player has not discovered yet (shown as such when they bite). */
    public void setUndiscoveredSpecies(Set<ResourceLocation> species) {
        this.undiscoveredSpecies = species;
    }

    /** Lifts the hook. */
    public void applyPlayerImpulse() {
        // Impulses after the game ends are ignored.
        if (isActive()) state.hookVelocity += IMPULSE;
    }

    /** Whether the game is still being played. */
    public boolean isActive() {
        // The game ends on timeout, on a spent line, or when no target is still ACTIVE.
        return age < DURATION_TICKS && state.line > 0
                && state.targets.stream().anyMatch(t -> t.getState() == FishingTarget.TargetState.ACTIVE);
    }

    /** Lands target {@code index} at once, as if reeled in. */
    public void devCatchTarget(int index) {
        FishingTarget target = state.targets.get(index);
        // The guard keeps a second landing of the same target from draining the line twice.
        if (target.getState() == FishingTarget.TargetState.CAUGHT) return; // landed already
        target.catchNow();
        state.land(target);
    }

    @Override
    public boolean tick() {
        // Once over, age stops and targets are no longer ticked.
        if (!isActive()) return false;
        age++;
        state.hookVelocity -= SINK;
        state.hook += state.hookVelocity;
        // Clamp at either end and zero the speed, so the hook does not build up speed against the
        // bar's edge.
        if (state.hook < 0 || state.hook > 1) {
            state.hook = Math.max(0, Math.min(1, state.hook));
            state.hookVelocity = 0;
        }
        for (FishingTarget target : state.targets) {
            // target.tick returns true on the tick the hook lands it.
            if (target.tick(state.hook)) state.land(target);
        }
        // This is false on the very tick the game ends.
        return isActive();
    }
}
