/*
 * Spawns one tank bubble in a dev session and follows it tick by tick, checking that it rises on
 * every tick, stays near its start sideways, and ends at its pop height well before 120 ticks. It
 * then checks that the pop particle takes the bubble's place, with the same height and size, and
 * that the pop is removed after its lifetime.
 */
package grill24.fishtastic.client.particle;

import grill24.fishtastic.FishtasticParticleTypes;

import net.minecraft.client.main.GameSession;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TankBubbleParticleTest {
    @TempDir
    Path dir;

    @Test
    void bubbleRisesDriftsAndPopsAtItsPopHeight() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ParticleEngine engine = game.client().particleEngine;
            // The fifth argument, 64.5, is the height the test later expects the bubble to have
            // reached when it pops.
            game.client().level.addParticle(FishtasticParticleTypes.TANK_BUBBLE.value(), 0.5, 64, 0.5, 0, 64.5, 0);
            // The particle engine's last particle is the one just added.
            TankBubbleParticle bubble = (TankBubbleParticle) engine.getParticles().getLast();
            assertEquals("fishtastic:particle/tank_bubble", bubble.getSprite().toString());

            double lastY = bubble.getY();
            int ticks = 0;
            while (bubble.isAlive()) {
                game.tick(1);
                ticks++;
                // Every live tick must raise y. Only the tick on which the bubble dies is allowed
                // not to.
                assertTrue(bubble.getY() > lastY || !bubble.isAlive());
                lastY = bubble.getY();
            }
            assertTrue(ticks < 120, "popped at its height, not at the end of its life");
            assertTrue(bubble.getY() >= 64.5);
            // The sideways drift slows by a tenth each tick, so it stays within 0.1 of the start.
            assertTrue(Math.abs(bubble.getX() - 0.5) <= 0.1 && Math.abs(bubble.getZ() - 0.5) <= 0.1);

            // The newest particle after the bubble dies is expected to be the pop effect.
            Particle last = engine.getParticles().getLast();
            TankBubblePopParticle pop = assertInstanceOf(TankBubblePopParticle.class, last);
            assertEquals(bubble.getY(), pop.getY());
            assertEquals(bubble.getQuadSize(0), pop.getQuadSize(0));
            assertEquals("fishtastic:particle/tank_bubble_pop_0", pop.getSprite().toString());
            // After one tick past LIFETIME, the pop is dead and gone from the engine's list.
            game.tick(TankBubblePopParticle.LIFETIME + 1);
            assertFalse(pop.isAlive());
            assertFalse(engine.getParticles().contains(pop));
        }
    }
}
