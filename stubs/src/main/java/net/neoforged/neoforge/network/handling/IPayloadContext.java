// Stand-in for NeoForge's IPayloadContext (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

/** Where a payload arrived: the player it concerns, and the main thread to work on. */
public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);
}
