// Stand-in for Minecraft's client (not served by Maven Central): the level and player this client
// shows, its chat, its own command tree, and its connection to the integrated server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine;
    private ClientPacketListener connection;
    private final List<Component> chat = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Where new chat lines are shown (the example prints them). */
    public Consumer<Component> chatListener = c -> {};
    /** The open screen, or null. */
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window(854, 480);
    public final Options options = new Options();
    /** The key mappings the game knows (vanilla's are not modelled; mods add theirs). */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final GameNarrator narrator = new GameNarrator();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer(this);
        particleEngine = new ParticleEngine();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        ModLoader.postEvent(new RegisterKeyMappingsEvent(keyMappings));
        ModLoader.postEvent(new RegisterMenuScreensEvent());
        ModLoader.postEvent(new EntityRenderersEvent.AddLayers(levelRenderer.playerRenderers()));
    }

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** Work for the client thread; the stand-in has one thread, so it runs now. */
    public void execute(Runnable work) { work.run(); }

    /** Work for the client thread, with its result; the stand-in has one thread, so it runs now. */
    public <V> CompletableFuture<V> submit(Supplier<V> work) { return CompletableFuture.completedFuture(work.get()); }

    /**
     * This is never paused, unlike vanilla, where a pausing screen in singleplayer pauses the
     * game.
     */
    public boolean isPaused() { return false; }

    public Window getWindow() { return window; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public SoundManager getSoundManager() { return soundManager; }

    public GameNarrator getNarrator() { return narrator; }

    /** Draws one frame of the world at {@code partialTick}; what was drawn is in the item renderer's record. */
    public void renderLevel(float partialTick) {
        levelRenderer.setLevel(level);
        levelRenderer.renderLevel(partialTick);
    }

    /** Draws one frame of the in-game HUD (what mods add after vanilla's layers); the drawing's record is returned. */
    public GuiGraphics renderHud(float partialTick) {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight(), (int) window.getGuiScale());
        if (level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
        return graphics;
    }

    /** Closes the open screen (if any) and opens {@code next} at the window's GUI size; null leaves none open. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // A null screen stays null here even with no level, unlike vanilla, which then opens the
        // title screen.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Resizes the window; the open screen is laid out again at the new GUI size. */
    public void resizeDisplay(int width, int height) {
        window.setSize(width, height);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Draws a frame's GUI (the world behind as a flat colour, then the open screen) at the window's pixel size. */
    public GuiGraphics renderGui(int mouseX, int mouseY) {
        int scale = (int) window.getGuiScale();
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight(), scale);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF5A7FA8);
        if (screen != null) screen.renderWithTooltip(graphics, mouseX, mouseY, 0f);
        return graphics;
    }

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
        if (screen != null) screen.tick();
        if (player != null) player.tick();
        gameRenderer.tick();
        particleEngine.tick();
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
