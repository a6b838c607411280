// Stand-in for Minecraft's AbstractClientPlayer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The player's skin; the stand-in has no skin downloads, so every player wears the default (wide) one. */
    public PlayerSkin getSkin() { return PlayerSkin.DEFAULT; }
}
