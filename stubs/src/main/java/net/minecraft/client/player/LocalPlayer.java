// Stand-in for Minecraft's LocalPlayer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The player at this client's keyboard. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override public void sendSystemMessage(Component message) {
        Minecraft.getInstance().addChat(message);
    }
}
