// Stand-in for Minecraft's CommandSourceStack (not served by Maven Central): written from this project's callers.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import java.util.function.Supplier;

/** Who runs a command, where, and with what permission; answers go back to that player. */
public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, MinecraftServer server, ServerLevel level, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer getServer() { return server; }

    /**
     * broadcastToAdmins is ignored and only a player source hears anything, whereas vanilla, when
     * it is true, also echoes the message to other operators, and it answers non-player sources
     * such as the console.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    protected void send(Component message) {
        if (entity instanceof Player p) p.sendSystemMessage(message);
    }
}
