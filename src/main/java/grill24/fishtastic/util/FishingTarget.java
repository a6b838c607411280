package grill24.fishtastic.util;

import java.util.List;
import java.util.Random;

import net.minecraft.world.item.ItemStack;

/**
 * One thing to catch in the fishing minigame: it swims along the minigame's bar and is caught once the
 * hook has stayed on it long enough.
 */
public class FishingTarget {
    public enum TargetCategory { FISH }

    public enum TargetState { ACTIVE, CAUGHT }

    /** How close (in bar lengths) the hook must be to reel the target in. */
    public static final float HOOK_REACH = 0.1f;
    /** Catch progress gained per tick on the hook, and lost per tick off it. */
    public static final float REEL_RATE = 0.05f;
    public static final float SLIP_RATE = 0.02f;

    private final List<ItemStack> rewards;
    private final TargetCategory category;
    private final Random random;
    private final float speed;
    private final List<ItemStack> bonusRewards;
    private float position;
    private float velocity;
    private float progress;
    boolean noCatchDrain;
    private TargetState state = TargetState.ACTIVE;

    /**
     * @param position     where on the bar (0..1) it starts
     * @param speed        how fast it darts about (bar lengths per second at most)
     * @param bonusRewards given with the rewards when it is caught
     */
    public FishingTarget(List<ItemStack> rewards, TargetCategory category, Random random, float position, float speed,
                         List<ItemStack> bonusRewards) {
        this.rewards = rewards;
        this.category = category;
        this.random = random;
        this.position = position;
        this.speed = speed;
        this.bonusRewards = bonusRewards;
    }

    /** When set, catching this target takes nothing from the minigame's line. */
    public void setNoCatchDrain(boolean noCatchDrain) {
        this.noCatchDrain = noCatchDrain;
    }

    public TargetState getState() {
        return state;
    }

    /**
     * One tick: the target swims (turning at random, bouncing off the ends of the bar) and its catch
     * progress grows while the hook is on it and slips back while it is not.
     *
     * @return whether it was caught this tick
     */
    boolean tick(float hook) {
        if (state != TargetState.ACTIVE) return false;
        float top = speed / 20;
        velocity += (random.nextFloat() * 2 - 1) * top * 0.2f;
        velocity = Math.max(-top, Math.min(top, velocity));
        position += velocity;
        if (position < 0 || position > 1) {
            position = Math.max(0, Math.min(1, position));
            velocity = -velocity;
        }
        progress = Math.abs(hook - position) <= HOOK_REACH ? progress + REEL_RATE : Math.max(0, progress - SLIP_RATE);
        if (progress >= 1) {
            catchNow();
            return true;
        }
        return false;
    }

    void catchNow() {
        state = TargetState.CAUGHT;
        progress = 1;
    }
}
