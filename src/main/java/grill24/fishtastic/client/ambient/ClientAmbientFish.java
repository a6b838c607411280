package grill24.fishtastic.client.ambient;

import com.mojang.blaze3d.vertex.PoseStack;

import grill24.fishtastic.client.FishtasticClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

/**
 * The client's ambient fish: the one runtime (natural water near the player) and its context exchange
 * with the server, ticked with the client and drawn with the level. The runtime is armed while the
 * settings have ambient fish on at a density above 0 and a level is shown.
 */
public final class ClientAmbientFish {
    private static AmbientFishRuntime NATURAL = new AmbientFishRuntime();

    private ClientAmbientFish() {
    }

    /** The runtime for the water around the player. */
    public static AmbientFishRuntime natural() {
        return NATURAL;
    }

    /** Whether the settings ask for ambient fish. */
    private static boolean wanted() {
        return FishtasticClientConfig.isAmbientFishEnabled() && FishtasticClientConfig.getAmbientFishDensity() > 0;
    }

    /** The settings changed: arm at the new density (or take it on), or drop every fish and the context session. */
    public static void settingsChanged() {
        if (!wanted()) {
            NATURAL.clear();
            AmbientContextClient.resetSession();
            return;
        }
        AmbientBudget budget = AmbientBudget.forDensity(FishtasticClientConfig.getAmbientFishDensity());
        Minecraft mc = Minecraft.getInstance();
        if (NATURAL.armed()) NATURAL.configure(budget);
        else if (mc.level != null) NATURAL.start(mc.level, budget);
    }

    /** Each client tick: arm once a level is shown, then the runtime, then the context exchange. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!NATURAL.armed() && mc.level != null && wanted()) {
            NATURAL.start(mc.level, AmbientBudget.forDensity(FishtasticClientConfig.getAmbientFishDensity()));
        }
        NATURAL.tick(mc);
        AmbientContextClient.tick(mc, NATURAL);
    }

    /** Draws the fish; {@code poses} is relative to the camera, as the level's render stages give it. */
    public static void render(PoseStack poses, MultiBufferSource buffers, Frustum frustum, float partialTick) {
        NATURAL.submitWorld(poses, buffers, frustum, partialTick);
    }

    /** Leaving the world: no fish, no context session; the next world starts a fresh runtime (its own random draws). */
    public static void reset() {
        NATURAL.clear();
        NATURAL = new AmbientFishRuntime();
        AmbientContextClient.resetSession();
    }
}
