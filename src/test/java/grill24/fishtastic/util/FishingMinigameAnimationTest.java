/*
 * Checks how catches use up the minigame's line: every catch drains it unless its target is marked
 * to drain nothing, and the game ends as soon as the line is spent, even while targets are still
 * swimming. All targets come from one helper with a seeded Random, so runs repeat.
 */
package grill24.fishtastic.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class FishingMinigameAnimationTest {
    static FishingTarget target(boolean noCatchDrain) {
        FishingTarget target = new FishingTarget(List.of(new ItemStack(Items.COD)), FishingTarget.TargetCategory.FISH,
                new Random(1), 0.5f, 0.2f, List.of());
        target.setNoCatchDrain(noCatchDrain);
        return target;
    }

    @Test
    void catchesSpendTheLineUnlessTheyDrainNothing() {
        FishingMinigameAnimation game = new FishingMinigameAnimation();
        List<FishingTarget> targets = game.getMinigameState().getTargets();
        // The targets the animation starts with are cleared, so indices 0 to 4 are exactly the
        // five targets added below.
        targets.clear();
        for (boolean free : new boolean[]{false, false, true, false, false}) {
            game.getMinigameState().addTarget(target(free));
        }
        game.devCatchTarget(0);
        game.devCatchTarget(1);
        game.devCatchTarget(2); // drains nothing: 0.2 of the line is left
        assertEquals(FishingTarget.TargetState.CAUGHT, targets.get(2).getState());
        assertTrue(game.isActive());
        // tick() returns true while the game is active and false once the line is spent.
        assertTrue(game.tick());
        game.devCatchTarget(3); // the line is spent though target 4 is still swimming
        assertEquals(FishingTarget.TargetState.ACTIVE, targets.get(4).getState());
        assertFalse(game.isActive());
        assertFalse(game.tick());
    }
}
