// Stand-in for the game launcher (not served by Maven Central): starts a singleplayer game in one JVM,
// the integrated server and the client, joined over a loopback connection, with the mods loaded.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

public final class GameSession implements AutoCloseable {
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final GameProfile profile;
    private double mouseX;
    private double mouseY;

    private GameSession(MinecraftServer server, Minecraft minecraft, GameProfile profile) {
        this.server = server;
        this.minecraft = minecraft;
        this.profile = profile;
    }

    /** Loads the mods, opens (or creates) the world under {@code gameDir} and joins it as {@code playerName}. */
    public static GameSession start(Path gameDir, String playerName) {
        System.setProperty("fml.gameDir", gameDir.toString());
        ModLoader.load();
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves").resolve("world"), profile);
        Minecraft minecraft = new Minecraft();
        Connection[] link = Connection.connectLocal(server.registryAccess());
        minecraft.setConnection(new ClientPacketListener(minecraft, link[1], server.registryAccess()));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, cookie.clientInformation());
        player.moveTo(0.5, 63, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(link[0], player, cookie);
        GameSession session = new GameSession(server, minecraft, profile);
        session.tick(1);
        return session;
    }

    public MinecraftServer server() { return server; }

    public Minecraft client() { return minecraft; }

    /** The joined player's server-side body (a new one after a respawn). */
    public ServerPlayer player() { return server.getPlayerList().getPlayer(profile.getId()); }

    /** Runs game ticks: the server's, then the client's. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            minecraft.tick();
        }
    }

    /**
     * The player walks to a place and looks a way (yaw, pitch in degrees), crouching or not: the
     * client moves its player and tells the server, then one tick runs.
     */
    public void move(double x, double y, double z, float yRot, float xRot, boolean crouching) {
        var p = minecraft.player;
        p.setPos(x, y, z);
        p.setYRot(yRot);
        p.setXRot(xRot);
        p.setShiftKeyDown(crouching);
        minecraft.getConnection().send(new ServerboundMovePlayerPacket(x, y, z, yRot, xRot, crouching, false));
        tick(1);
    }

    /**
     * Draws one frame at {@code partialTick}: the world (its record is the item renderer's, {@code
     * client().getItemRenderer().drawn()}) and the in-game HUD, whose drawing is returned.
     */
    public GuiGraphics render(float partialTick) {
        minecraft.renderLevel(partialTick);
        return minecraft.renderHud(partialTick);
    }

    /**
     * The player uses the item in the main hand: the client tells the server and runs the item's use on
     * its side, then one tick runs (the server runs its use).
     */
    public void use() {
        LocalPlayer p = minecraft.player;
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
        minecraft.getConnection().send(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
        p.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(minecraft.level, p, InteractionHand.MAIN_HAND);
        tick(1);
    }

    /** The player uses (right-clicks) the block at {@code pos}: the client tells the server, then one tick runs. */
    public void useBlock(BlockPos pos) {
        minecraft.getConnection().send(new ServerboundUseItemOnPacket(pos));
        tick(1);
    }

    /**
     * A level event happens at {@code pos} as the server's world makes them (1010: a jukebox starts the
     * song with registry id {@code data}; 1011: it stops), then one tick runs.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
        server.overworld().levelEvent(null, type, pos, data);
        tick(1);
    }

    /** Types a line into chat and lets the game handle it. */
    public void chat(String line) {
        minecraft.chat(line);
        tick(1);
    }

    /**
     * Clicks a slot of the menu open on the client as the given click type (button 0 left, 1 right, or the
     * hotbar slot for SWAP; slot -999 is outside the window): the server runs the click and sends back what
     * changed, within the one tick that runs.
     */
    public void clickSlot(int slot, int button, ClickType type) {
        minecraft.getConnection().send(new ServerboundContainerClickPacket(minecraft.player.containerMenu.containerId, slot, button, type));
        tick(1);
    }

    /** Closes the menu open on the client (the server is told), then one tick runs. */
    public void closeContainer() {
        minecraft.player.closeContainer();
        tick(1);
    }

    /** Presses a key (GLFW code, modifiers as InputConstants.MOD_*) on the open screen; true if the screen used it. */
    public boolean key(int keyCode, int modifiers) {
        Screen screen = minecraft.screen;
        boolean used = screen != null && screen.keyPressed(keyCode, 0, modifiers);
        tick(1);
        return used;
    }

    public boolean key(int keyCode) { return key(keyCode, 0); }

    /** Holds a key (or mouse button) down, or lets it go, for InputConstants.isKeyDown. */
    public void hold(int keyCode, boolean down) { InputConstants.setKeyDown(keyCode, down); }

    /** Moves the mouse to (x, y) in GUI units (the screenshot's pixels divided by the GUI scale). */
    public void hover(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (minecraft.screen != null) minecraft.screen.mouseMoved(x, y);
    }

    /** Moves the mouse to (x, y) in GUI units and presses and releases a button there; true if the screen used the press. */
    public boolean click(double x, double y, int button) {
        hover(x, y);
        Screen screen = minecraft.screen;
        boolean used = screen != null && screen.mouseClicked(x, y, button);
        if (minecraft.screen != null) minecraft.screen.mouseReleased(x, y, button);
        tick(1);
        return used;
    }

    public boolean click(double x, double y) { return click(x, y, 0); }

    /** Types text into the open screen, one character at a time. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (minecraft.screen != null) minecraft.screen.charTyped(c, 0);
        }
        tick(1);
    }

    /** Resizes the game window (pixels); the open screen is laid out again. */
    public void resize(int width, int height) { minecraft.resizeDisplay(width, height); }

    /** Draws the GUI with the mouse where it last was and saves it as a PNG; the drawing's record is returned. */
    public GuiGraphics screenshot(Path file) {
        GuiGraphics graphics = minecraft.renderGui((int) mouseX, (int) mouseY);
        graphics.save(file);
        return graphics;
    }

    /** Saves the world and leaves. */
    @Override public void close() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stopServer();
    }
}
