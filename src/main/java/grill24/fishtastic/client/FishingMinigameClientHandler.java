package grill24.fishtastic.client;

import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.IGameRendererExtension;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** The fishing minigame as the client shows it. */
public final class FishingMinigameClientHandler {
    private FishingMinigameClientHandler() {
    }

    /**
     * An id of the minigame session on screen (the same for as long as it plays), or null when none is
     * playing; opening or closing a session changes it.
     */
    @Nullable
    public static Integer getCurrentSessionId() {
        return ((IGameRendererExtension) Minecraft.getInstance().gameRenderer).fishtastic$getActiveAnimation() instanceof FishingMinigameAnimation minigame
                && minigame.isActive() ? System.identityHashCode(minigame) : null;
    }
}
