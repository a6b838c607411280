package grill24.fishtastic.fishtank;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.menu.FishTankAssemblyMenu;
import grill24.fishtastic.network.CompleteQuestPacket;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.SetAssemblyShapePacket;

import net.minecraft.client.main.GameSession;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class AssemblyShapeTest {
    @TempDir
    Path dir;

    static void send(GameSession game, CustomPacketPayload payload) {
        FishtasticTransport.sendToServer(payload);
        game.tick(2);
    }

    /** WIDE waits for first_catch to be claimed; the world is written with that quest ready to claim. */
    @Test
    void lockedShapeIsRefusedUntilItsQuestIsClaimed() throws Exception {
        UUID dev = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        Path data = dir.resolve("saves/world/data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("fishtastic_catches.json"), "{\"data\":{\"players\":{\"" + dev
                + "\":{\"quests\":{\"quests\":{\"fishtastic:first_catch\":{\"progress\":1}}}}}}}");
        try (GameSession game = GameSession.start(dir, "Dev")) {
            ServerPlayer player = game.player();
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new FishTankAssemblyMenu(id, inventory),
                    Component.literal("Tank")));
            game.tick(1);
            FishTankAssemblyMenu menu = assertInstanceOf(FishTankAssemblyMenu.class, player.containerMenu);
            FishTankAssemblyMenu clientMenu = assertInstanceOf(FishTankAssemblyMenu.class, game.client().player.containerMenu);

            send(game, new SetAssemblyShapePacket(FishTankShape.WIDE));
            assertEquals(FishTankShape.CUBE, menu.getShape());

            send(game, new CompleteQuestPacket(Fishtastic.id("first_catch")));
            send(game, new SetAssemblyShapePacket(FishTankShape.WIDE));
            assertEquals(FishTankShape.WIDE, menu.getShape());
            assertEquals(FishTankShape.WIDE, clientMenu.getShape());
        }
    }
}
