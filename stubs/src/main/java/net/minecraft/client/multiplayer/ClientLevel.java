// Stand-in for Minecraft's ClientLevel (not served by Maven Central): written from this project's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** The client's copy of the dimension it is in. */
public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension, registryAccess);
    }

    @Override public MinecraftServer getServer() { return null; }

    @Override public List<AbstractClientPlayer> players() { return players; }

    public void tick() {
        gameTime++;
        dayTime++;
    }
}
