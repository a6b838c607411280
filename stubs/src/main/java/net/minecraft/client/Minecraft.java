// Stand-in for Minecraft's client (not served by Maven Central): the level and player this client
// shows, its chat, its own command tree, and its connection to the integrated server.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer;
    private ClientPacketListener connection;
    private final List<Component> chat = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Where new chat lines are shown (the example prints them). */
    public Consumer<Component> chatListener = c -> {};

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer(this);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** Work for the client thread; the stand-in has one thread, so it runs now. */
    public void execute(Runnable work) { work.run(); }

    public boolean isPaused() { return false; }

    public List<Component> getChat() { return chat; }

    public void addChat(Component line) {
        chat.add(line);
        chatListener.accept(line);
    }

    /**
     * A line typed into chat: a command is run by the client's own tree when that tree knows its first
     * word, otherwise it goes to the server; other text is sent as a chat message.
     */
    public void chat(String line) {
        if (!line.startsWith("/")) {
            connection.send(new ServerboundChatPacket(line));
            return;
        }
        String command = line.substring(1);
        String first = command.split(" ", 2)[0];
        if (clientCommands.getRoot().getChild(first) != null) {
            Commands.performCommand(clientCommands, new ClientCommandSource(this), command);
        } else {
            connection.send(new ServerboundChatCommandPacket(command));
        }
    }

    public void tick() {
        if (connection != null) connection.getConnection().tick();
        if (level != null) level.tick();
        if (player != null) player.tick();
        gameRenderer.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client's command source: answers go to this client's chat. */
    static final class ClientCommandSource extends CommandSourceStack {
        private final Minecraft minecraft;

        ClientCommandSource(Minecraft minecraft) {
            super(minecraft.player, null, null, 4);
            this.minecraft = minecraft;
        }

        @Override protected void send(Component message) { minecraft.addChat(message); }
    }
}
